/*
 * Checks MSPTaskUtils against a fresh in-memory store for each test. seed signs in user 1, writes
 * an account, its site and two technicians, and adds two general tasks: one naming the account,
 * one owned by user 5. Tests then switch the signed-in user or turn the account-mandatory setting
 * on, and check account links, owner choices, access and error codes. Task ids keep rising across
 * tests, so tests use the ids seed returned.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.Assert.*;

import com.adventnet.persistence.*;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.*;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;
import java.util.*;
import org.junit.*;

public class MSPTaskUtilsTest
{
	MSPTaskUtils tasks = MSPTaskUtils.getInstance();
	Long acme, plain;

	/**
	 * Each call appends a new row and never updates an existing one.
	 */
	void add(Object... values)
	{
		DataObject data = new DataObject();
		Row row = new Row((String) values[0]);
		for(int i = 1; i < values.length; i += 2)
			row.set((String) values[i], values[i + 1]);
		data.addRow(row);
		DataAccessUtil.getInstance().update(data);
	}

	SDRequestWrapper request(Object... parameters)
	{
		Map<String, String> map = new HashMap<>();
		for(int i = 0; i < parameters.length; i += 2)
			map.put((String) parameters[i], "" + parameters[i + 1]);
		return new SDRequestWrapper(map);
	}

	void mandatory()
	{
		add("Settings", "NAME", "GeneralTaskAccountMandatory", "VALUE", true);
	}

	// Account 1 has site 10; technician 4 works at site 10, 5 at site 20; user 1 has no site restriction
	@Before
	public void seed() throws Exception
	{
		// The store is static, so rows from an earlier test are dropped first.
		DataStore.clear();
		MSPThreadLocal.get().put("USERID", 1L);
		add("SDOrganization", "ORG_ID", 1L, "NAME", "Acme");
		add("SiteDefinition", "SITEID", 10L, "ACCOUNTID", 1L);
		add("Users", "USERID", 4L, "NAME", "Ann");
		add("UserSites", "USERID", 4L, "SITEID", 10L);
		add("Users", "USERID", 5L, "NAME", "Bob");
		add("UserSites", "USERID", 5L, "SITEID", 20L);
		acme = tasks.addTask(request("module", "general", "AccountName", "aCmE"));
		plain = tasks.addTask(request("module", "general", "ownerId", 5));
	}

	@Test
	public void addTask() throws Exception
	{
		// The mixed-case aCmE is expected to find the account stored as Acme.
		assertEquals((Long) 1L, tasks.getAccountIDForTask(acme));
		add("RequestAccount", "REQUESTID", 7L, "ACCOUNTID", 2L);
		// With no account named, a request task is expected to take its request's account, 2.
		Long task = tasks.addTask(request("module", "request", "requestId", 7));
		assertEquals((Long) 2L, tasks.getAccountIDForTask(task));
		mandatory();
		assertEquals(4000, assertThrows(ServiceDeskException.class, () -> tasks.addTask(request("module", "general"))).getErrorCode());
		assertThrows(ServiceDeskException.class, () -> tasks.getTaskDetails(task + 1)); // nothing stored under the next id
	}

	@Test
	public void editAccount() throws Exception
	{
		tasks.updateTask(request("TASKID", acme, "AccountName", "NONE"));
		assertNull(tasks.getAccountIDForTask(acme));
		tasks.updateTask(request("TASKID", acme, "ACCOUNTID", 2));
		mandatory();
		// With the setting on, clearing is rejected with 4000 and the stored account 2 stays.
		assertEquals(4000, assertThrows(ServiceDeskException.class, () -> tasks.updateTask(request("TASKID", acme, "AccountName", "none"))).getErrorCode());
		assertEquals((Long) 2L, tasks.getAccountIDForTask(acme));
	}

	@Test
	public void readTask() throws Exception
	{
		assertEquals((Long) 1L, tasks.getTaskDetails(acme).getAccountId());
		// Expects a TaskAccountMapping row even for a task with no account; without the row this
		// would throw NullPointerException.
		assertNull(tasks.getTaskDetailsDO(plain, true).getFirstRow("TaskAccountMapping").get("ACCOUNTID"));
		// Ids start at 1, so task 0 never exists.
		assertThrows(ServiceDeskException.class, () -> tasks.getTaskDetails(0L));
	}

	@Test
	public void listTasksOfAccount() throws Exception
	{
		assertEquals(List.of(acme), tasks.getTasksForAccount(1L));
	}

	@Test
	public void mapAccountByHand() throws Exception
	{
		DataAccessUtil.getInstance().update(tasks.addTaskAccountMappingRowToDO(plain, 2L, new DataObject()));
		assertEquals((Long) 2L, tasks.getAccountIDForTask(plain));
		tasks.deleteTaskAccountMapping(plain);
		assertNull(tasks.getAccountIDForTask(plain));
	}

	@Test
	public void ownerChoices() throws Exception
	{
		// Only Ann, at site 10 in acme's account, is offered; Bob at site 20 is not.
		assertEquals("<option value=\"4\">Ann</option>", tasks.getTaskEditOwnerListHTML(acme));
	}

	@Test
	public void accountOrOwnerAdmits() throws Exception
	{
		// User 4 passes through the account's site; user 5 fails on acme but passes on plain,
		// which user 5 owns.
		assertTrue(tasks.preAccConditionSatisfied(acme, 4L));
		assertFalse(tasks.preAccConditionSatisfied(acme, 5L));
		assertTrue(tasks.preAccConditionSatisfied(plain, 5L));
	}

	@Test
	public void viewTask() throws Exception
	{
		MSPThreadLocal.get().put("USERID", 5L);
		// These errors come back as view names, not exceptions.
		assertEquals("AuthError", tasks.viewTask(request("TASKID", acme)));
		assertEquals("TaskError", tasks.viewTask(request("TASKID", "x")));
	}

	@Test
	public void closeUnderAccountCheck() throws Exception
	{
		MSPThreadLocal.get().put("USERID", 5L);
		assertEquals(4002, assertThrows(ServiceDeskException.class, () -> tasks.closeTask(acme, null)).getErrorCode());
		assertNull(tasks.getTaskDetails(acme).getStatus());
	}

	@Test
	public void permittedSites() throws Exception
	{
		// Unrestricted user 1 gets a list containing -1; restricted user 5 gets only site 20.
		assertTrue(tasks.getPermittedUserSites(null, null).contains(-1L));
		MSPThreadLocal.get().put("USERID", 5L);
		assertEquals(List.of(20L), tasks.getPermittedUserSites(null, null));
	}
}
