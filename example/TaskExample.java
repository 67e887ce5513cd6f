/*
 * Runs MSPTaskUtils end to end against the in-memory store. It writes seed rows, signs a user in
 * through MSPThreadLocal, then prints what each task call returns, or the error code it fails
 * with. All calls share the store, so their order matters: tasks added first are read, triggered,
 * closed and deleted later, and the setting turned on at the end only affects the last add.
 */
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.tasks.MSPTaskUtils;
import com.adventnet.servicedesk.utils.*;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;
import java.util.Map;
import java.util.concurrent.Callable;

// Seeds two accounts, signs users in and shows what each job gives
public class TaskExample
{
	/**
	 * Prints the job's result after the label; a failure prints the ServiceDeskException's error
	 * code instead, so one failing call does not stop main.
	 */
	static void show(String what, Callable job)
	{
		try
		{
			System.out.println(what + ": " + job.call());
		}
		catch(Exception e)
		{
			System.out.println(what + ": error " + ((ServiceDeskException) e).getErrorCode());
		}
	}

	public static void main(String[] args) throws Exception
	{
		DataObject data = new DataObject();
		// Each array is a table name followed by column and value pairs. The Settings row has no
		// VALUE, so getGeneralTaskAccountMandatory reads the setting as off until it is set below.
		for(Object[] values : new Object[][]{{"SDOrganization", "ORG_ID", 1L, "NAME", "Acme"}, {"SDOrganization", "ORG_ID", 2L, "NAME", "Globex"},
			{"SiteDefinition", "SITEID", 10L, "ACCOUNTID", 1L}, {"SiteDefinition", "SITEID", 20L, "ACCOUNTID", 2L}, {"Users", "USERID", 4L, "NAME", "Ann"},
			{"UserSites", "USERID", 4L, "SITEID", 10L}, {"UserSites", "USERID", 5L, "SITEID", 20L},
			{"RequestAccount", "REQUESTID", 7L, "ACCOUNTID", 2L}, {"Settings", "NAME", "GeneralTaskAccountMandatory"}})
		{
			Row row = new Row((String) values[0]);
			for(int i = 1; i < values.length; i += 2)
				row.set((String) values[i], values[i + 1]);
			data.addRow(row);
		}
		DataAccessUtil.getInstance().update(data);
		MSPThreadLocal.get().put("USERID", 1L); // signs in user 1, who has no site restriction
		MSPTaskUtils tasks = MSPTaskUtils.getInstance();
		for(String[] task : new String[][]{{"general", "AccountName", "aCmE"}, {"general", "AccountName", "none"}, {"request", "requestId", "7"}})
			show(String.join(" ", task) + ", account", () -> tasks.getAccountIDForTask(tasks.addTask(new SDRequestWrapper(Map.of("module", task[0], task[1], task[2])))));
		show("tasks of account 1", () -> tasks.getTasksForAccount(1L));
		show("task 1 read back, account", () -> tasks.getTaskDetails(1L).getAccountId());
		show("its owner choices", () -> tasks.getTaskEditOwnerListHTML(1L));
		SDRequestWrapper view = new SDRequestWrapper(Map.of("TASKID", "1"));
		// User 5 goes first; if its delete succeeds, user 1 then finds no task 1.
		for(Long user : new Long[]{5L, 1L})
		{
			MSPThreadLocal.get().put("USERID", user);
			show("user " + user + " views it", () -> tasks.viewTask(view));
			// The three calls run in order, and the first one that throws skips the rest.
			show("triggers, closes, deletes it", () -> tasks.triggerTask(1L, 0L, true) + ", " + tasks.closeTask(1L, view).getStatus() + ", " + tasks.deleteTask(1L).getTaskID());
		}
		// The first update tied each row of data to its stored copy, so this second update changes
		// the stored Settings row instead of adding another.
		data.getFirstRow("Settings").set("VALUE", true);
		DataAccessUtil.getInstance().update(data);
		show("setting on, general task without account", () -> tasks.addTask(new SDRequestWrapper(Map.of("module", "general"))));
	}
}
