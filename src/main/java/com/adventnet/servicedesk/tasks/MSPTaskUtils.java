/*
 * Extends the task utilities so that each task can be tied to an account through
 * TaskAccountMapping rows. Form loading fills the account from the AccountName parameter or
 * derives it from the request, site or project the task belongs to, and the query builders
 * left-join TaskAccountMapping and SDOrganization so the account comes back with task data. View,
 * trigger, delete and close first run preAccConditionSatisfied. That check passes for SCP
 * licences, for users who can view all and for tasks whose module is set and not "general";
 * otherwise the task's account must be one of the user's accounts, or the user must own the task.
 * Callers share the single instance from getInstance.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.manageengine.servicedesk.framework.util.MessageUtil;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;
import com.manageengine.servicedesk.project.config.ProjectConfigUtil;
import com.manageengine.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPTaskUtils extends TaskUtils
{
	/**
	 * Created on the first getInstance call; the synchronized getter keeps concurrent first calls
	 * from each building an instance.
	 */
	private static MSPTaskUtils util=null;
	private static Logger logger = Logger.getLogger(MSPTaskUtils.class.getName());
	public static synchronized MSPTaskUtils getInstance()
	{
		if(util==null)
		{
			util=new MSPTaskUtils();
		}
		return util;
	}
	
	public TaskDetailsForm getTaskDetailsForm() throws Exception
	{
		return new MSPTaskDetailsForm();
	}
	
	@Override
	protected void loadHTMLTOJForm(TaskDetailsForm form, SDRequestWrapper request) throws Exception
	{
		super.loadHTMLTOJForm(form, request);
		// The account is changed only when AccountName is sent. "none" in any case sets 0, which
		// the save path treats as no account; any other name is lowercased before the lookup.
		if(request.getParameter("AccountName") != null)
		{
			String accName=request.getParameter("AccountName");
			if(accName.equalsIgnoreCase("none"))
			{
				form.setAccountId(0L);
			}
			else
			{
				form.setAccountId(AccountUtil.getInstance().getMSPAccountIdLowerCase(accName.toLowerCase()));
			}
		}
	}

	@Override
	protected DataObject loadTaskFormToDO(TaskDetailsForm taskForm)	throws Exception
	{
		String module=taskForm.getModule();
		// The mandatory check runs before derivation, so it sees only the submitted account;
		// "general" tasks never reach the derivation branches anyway.
		checkIsAccountMandatoryForGeneralTasks(taskForm); 
		// If module is available and account is not set, derive the account from the associated entity
		if(module!=null && (taskForm.getAccountId() == null || taskForm.getAccountId() == 0l)) { 
			if ("request".equals(module) || "problem".equals(module) || "change".equals(module))
			{
				if ("request".equals(module))
				{
					taskForm.setAccountId(MSPDeskUtil.getInstance().getWOAccountId(taskForm.getRequestid()));
				}
				else
				{
					taskForm.setAccountId(AccountUtil.getInstance().getAccountForSite(taskForm.getSiteid()));
				}
			}
			else if ("milestone".equals(module) || "project".equals(module))
			{
				taskForm.setAccountId(AccountUtil.getInstance().getAccountForSite(ProjectUtil.getInstance().getProjectSiteID(taskForm.getProjectid())));
			}
		}
		DataObject taskDO = super.loadTaskFormToDO(taskForm);// No I18N
		// If the account is still null or 0 after derivation, every TaskAccountMapping row is
		// dropped from the built object, so the new task is saved without a mapping.
		if(taskForm.getAccountId() == null ||  taskForm.getAccountId() == 0l){
			taskDO.deleteRows("TaskAccountMapping", null);
		}
		return taskDO;
	}
	 
	@Override
	protected DataObject updateTaskFormToDO(TaskDetailsForm updatedForm, DataObject dob) throws Exception
	{
		// Here the mandatory check runs after the base update has built the object. Its exception
		// still stops the method before anything is returned.
		DataObject taskDO = super.updateTaskFormToDO(updatedForm,dob);
		checkIsAccountMandatoryForGeneralTasks(updatedForm);
		// With no account, the task's mapping is deleted from the database at once through
		// ResourcesUtil and also removed from the object. The database delete has already happened
		// even if the later save fails.
		if(updatedForm.getAccountId() == null ||  updatedForm.getAccountId() == 0l){
			Criteria c = new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"),updatedForm.getTaskID(), 0); 
			ResourcesUtil.getInstance().delete(c);
			taskDO.deleteRows("TaskAccountMapping", c);
		}
		return taskDO;
	}
	
	public void checkIsAccountMandatoryForGeneralTasks(TaskDetailsForm taskForm) throws Exception
	{
		// Throws only when all three hold: the module is "general" (case-insensitive), the setting
		// makes an account mandatory, and the account is null or 0. The error code is 4000.
		if("general".equalsIgnoreCase(taskForm.getModule()) && MSPDeskUtil.getInstance().getGeneralTaskAccountMandatory() &&  (taskForm.getAccountId() == null || taskForm.getAccountId() == 0l) ){
			ServiceDeskException sde = new ServiceDeskException("Account Not Provided");
			sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.msp.selectAccount.error")); // No I18N
			sde.setErrorCode(4000);
			throw sde;
		}
	}
	
	 /*
	  * Deletes a mapping in TaskAccountMapping table using the given taskID
	  */
	public void deleteTaskAccountMapping(Long taskID) throws Exception
	{
		// Deletes every mapping row for the task directly in the database, without going through a
		// DataObject.
		Criteria c = new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"),taskID, 0); 
		ResourcesUtil.getInstance().delete(c);
	}
	
	/**
	 * Overrides API of TaskUtils
	 * Used to add a left-outer join 
	 *  between TaskDetails and TaskAccountMapping tables and another join
	 *  between TaskAccountMapping and SDOrganization tables
	 */
	@Override
	public SelectQueryImpl getTaskSelectQuery() throws Exception
	{
		SelectQueryImpl taskQuery = super.getTaskSelectQuery();
		addTaskAccMappingJoinsAndSelectCols(taskQuery);  
		return taskQuery;
	}

	public void addTaskAccMappingJoinsAndSelectCols(SelectQueryImpl taskQuery) throws Exception
	{
		// Left joins keep tasks that have no mapping; for those tasks the account columns come
		// back null. The organisation NAME is selected under the alias AccountName.
		taskQuery.addJoin(new Join("TaskDetails", "TaskAccountMapping", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN)); // No I18N
		taskQuery.addSelectColumn(Column.getColumn("TaskAccountMapping", "*")); //No  I18N
		
		taskQuery.addJoin(new Join("TaskAccountMapping", "SDOrganization", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN)); // No I18N
		taskQuery.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID")); //No  I18N
		taskQuery.addSelectColumn(Column.getColumn("SDOrganization","NAME","AccountName"));
	}
	
	/**
	 * Overrides API of TaskUtils
	 * Used to add a left-outer join 
	 *  between TaskDetails and TaskAccountMapping tables and another join
	 *  between TaskAccountMapping and SDOrganization tables
	 */
	@Override
	public SelectQueryImpl getProjectTaskDetailsSQL() throws Exception  
	{
		// Applies the same account joins and columns to the project task query, so project task
		// lists also carry the account.
		SelectQueryImpl taskQuery = super.getProjectTaskDetailsSQL();
		addTaskAccMappingJoinsAndSelectCols(taskQuery);  
		return taskQuery;
	}
	
	@Override
	public Hashtable getTaskDBTOJForm() throws Exception
	{
		Hashtable dbToJForm = super.getTaskDBTOJForm();
		// Sets uvhFKList to include TaskAccountMapping:TASKID next to TaskDescription, replacing
		// any value the base map had for that key.
		dbToJForm.put("uvhFKList",new String[]{"TaskDescription:TASKID", "TaskAccountMapping:TASKID" });
		dbToJForm.put("TaskAccountMapping:ACCOUNTID","AccountId");
		dbToJForm.put("TaskDetails:ISSITEVISIT","SiteVisit");
		return dbToJForm;
	}

	@Override
	public Map getTaskhtmlTOJForm() throws Exception
	{
		Map htmlTOJForm = super.getTaskhtmlTOJForm();
		htmlTOJForm.put("ACCOUNTID", "AccountId");
		htmlTOJForm.put("siteVisit","SiteVisit");
		return htmlTOJForm;
		
	}

	@Override
	public DataObject getTaskDetailsDO(Long taskId,Boolean applyScopeCrit) throws Exception 
	{
		DataObject taskDO = super.getTaskDetailsDO(taskId,applyScopeCrit);
		// When a task has no mapping, a placeholder row with a null ACCOUNTID is added so readers
		// always find a TaskAccountMapping row. The row exists only in the returned object and is
		// not stored here.
		if(!taskDO.containsTable("TaskAccountMapping")) // No I18N
		{
			Row taskAccRow = new Row("TaskAccountMapping"); // No I18N
			taskAccRow.set("TASKID",taskId); 
			taskAccRow.set("ACCOUNTID",null); 
			taskDO.addRow(taskAccRow);
		}
		
		return taskDO;
	}
	public Long getAccountIDForTask(Long taskId) throws Exception
	{
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskAccountMapping"));
		taskQuery.addSelectColumn(Column.getColumn("TaskAccountMapping", "*")); //No  I18N
		
		Criteria cr1 = new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), taskId, 0); 
		taskQuery.setCriteria(cr1);
		
		DataObject taskAccObj = DataAccessUtil.getInstance().get(taskQuery);
		// Returns null when no mapping exists. Otherwise the first row's ACCOUNTID is returned as
		// stored, which may itself be null.
		if(taskAccObj.isEmpty())
		{
			return null;
		}
		else
		{
			return (Long) taskAccObj.getFirstRow("TaskAccountMapping").get("ACCOUNTID");
		}
}
	
	public List getTasksForAccount(Long accId) throws Exception
	{	
		List<Long> taskList=new ArrayList<Long>();	
		// Reuses the full task query so that the TaskAccountMapping join exists for the ACCOUNTID
		// criterion. The result is an empty list when nothing matches.
		SelectQueryImpl taskDetailsQuery = getTaskSelectQuery();
		Criteria cr1 = new Criteria(Column.getColumn("TaskAccountMapping", "ACCOUNTID"), accId, 0); 
		taskDetailsQuery.setCriteria(cr1);
		DataObject taskDetailsObj=DataAccessUtil.getInstance().get(taskDetailsQuery);
		if(!taskDetailsObj.isEmpty())
		{
			Iterator iter=taskDetailsObj.getRows("TaskDetails");
			while(iter.hasNext())
			{
				Row row=(Row)iter.next();
					taskList.add((Long)row.get("TASKID"));
			}
		}					
		return taskList;	
	}
	
	@Override
	public String getTaskEditOwnerListHTML(Long taskID) throws Exception
	{
		TaskDetailsForm taskForm = getTaskDetails(taskID);
		String module=taskForm.getModule();
		// For a "general" task with an account, owner options are limited to technicians of that
		// account's sites visible to the current user. Every other case falls back to the base
		// list.
		if("general".equals(module)) {
			Long accountId = getAccountIDForTask(taskID);
			if(accountId!=null){
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				Map accSites =  AccountUtil.getInstance().getSitesForAccount(accountId, userId);
				Map ownerMap = MSPDeskUtil.getInstance().getTechniciansForSites(accSites.keySet(), MSPDeskUtil.getInstance().isDefaultTechnician(userId));
				return ProjectConfigUtil.getInstance().getMapAsHtmlOptions(ownerMap);
			}
		}
		return super.getTaskEditOwnerListHTML(taskID);
	}
	
	
	public boolean hasPrivilegeForTask(Long taskID, Long userID) throws Exception 
	{
		
		// A task without an account yields false here, which sends preAccConditionSatisfied on to
		// its owner check.
		Long accID=this.getAccountIDForTask(taskID);
		if(accID!=null)
		{
			Set accSet= AccountUtil.getInstance().getUserAccounts_ReadOnly(userID);
			return accSet.contains(accID);
		}
		else
		{				
			return false;
		}
	}
	
	public boolean preAccConditionSatisfied(Long taskID, Long userID) throws Exception
	{
		boolean conditionSatisfied = true;
		if (ServiceDeskUtil.isSCPLicense()) 
		{ 
			//In scp, there is no condition to be satisfied to work with tasks
			return conditionSatisfied;
		}
		if (userID == null) 
		{ 
			userID = ServiceDeskUtil.getInstance().getUserId();
		}
		// A value stored in the thread-local map under "14" takes precedence; canUserViewAll is
		// asked only when that value is absent.
		Boolean viewAll = (Boolean) MSPThreadLocal.get().get("14");
		
		viewAll = (viewAll == null) ? MSPAPIAdminUtil.getInstance().canUserViewAll(userID) : viewAll;
		if(viewAll)
		{
			return conditionSatisfied;
		}
		Criteria idCrit = new Criteria(Column.getColumn("TaskDetails","TASKID"), taskID, 0);
		DataObject taskDetailsObj = DataAccessUtil.getInstance().get("TaskDetails", idCrit); // NO i18n
		// For a missing task the log entry is written and handleTaskIDException is called. If that
		// call returns without throwing, the method still returns true.
		if(taskDetailsObj.isEmpty()){
			logger.log(Level.INFO,"Task with ID {0} does not exist in the application",taskID);
			handleTaskIDException(taskID);
		}
		else
		{
			String module=(String)taskDetailsObj.getFirstValue("TaskDetails", "MODULE");
			Long ownerID=(Long) taskDetailsObj.getFirstValue("TaskDetails", "OWNERID");
			// A null module is handled like "general". Example: a "request" task passes at once; a
			// general task mapped to account 5 passes for a user whose accounts include 5; an
			// unmapped general task owned by another user fails.
			if(! "general".equals(module) && module != null) 
			{
				conditionSatisfied = true;
			}
			else if(hasPrivilegeForTask(taskID,userID))
			{
				conditionSatisfied = true;
			}
			else if(ownerID !=null && ownerID.equals(userID))
			{
				conditionSatisfied = true;
			}
			else
			{
				conditionSatisfied = false;
			}
		}
		return conditionSatisfied;
	}
	
	private void throwTaskAuthError() throws Exception
	{
		// Shared by trigger, delete and close; the error code 4002 marks a failed account check.
		ServiceDeskException sde = new ServiceDeskException("User does not have sufficient privilege"); // No I18N
		sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error", "sdp.common.header.autherror")); // No I18N
		sde.setErrorCode(4002);
		throw sde;
	}
	
	@Override
	public String viewTask(SDRequestWrapper request) throws Exception 
	{
		try {
		String taskIdStr = request.getParameter("TASKID");
		// Without TASKID no account check is made and the base view handles the request. A
		// non-numeric id or any exception from the check returns "TaskError", and a failed check
		// returns "AuthError". Exceptions from super.viewTask fall outside the try and propagate.
		if(taskIdStr != null)
		{
			Long taskID = new Long(taskIdStr);
			if(!(preAccConditionSatisfied(taskID, null))){return "AuthError";}
		}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Error Occured While loading view Task"+e);
			e.printStackTrace();
			MessageUtil.getInstance().handleServiceDeskException(request, e);
			return "TaskError";
		}
		return super.viewTask(request);
	}
	
	@Override
	public Boolean triggerTask(Long taskID, Long startTime, boolean applyScope) throws Exception 
	{
		// The check uses the current user; on failure the 4002 error is thrown and the base method
		// never runs.
		if(!(preAccConditionSatisfied(taskID, null))){throwTaskAuthError();}
		return super.triggerTask(taskID, startTime, applyScope);
	}

	@Override
	public TaskDetailsForm deleteTask(Long taskid) throws Exception 
	{
		// As with trigger, a failed check throws before the base delete runs.
		if(!(preAccConditionSatisfied(taskid, null))){throwTaskAuthError();}
		return super.deleteTask(taskid);
	}
	
	@Override
	public TaskDetailsForm closeTask(Long taskid, SDRequestWrapper request) throws Exception 
	{
		// As with trigger, a failed check throws before the base close runs.
		if(!(preAccConditionSatisfied(taskid, null))){throwTaskAuthError();}
		return super.closeTask(taskid, request);
	}
	
	// Without an associated entity site, all sites of the current user are permitted.
	@Override
	public List getPermittedUserSites(Long assocEntitySite, TaskDetailsForm taskDetails) throws Exception
	{
		// With no associated entity site, all of the current user's site ids are returned. -1 is
		// added when the user has no site restriction or holds either of the two named roles.
		if(assocEntitySite == null)
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Map sites = ServiceDeskUtil.getInstance().getUserSites(userId);
			List siteIds = new ArrayList(sites.keySet());
			if(!ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")))
			{
				siteIds.add(-1l);
			}
			return siteIds;
		}
		return super.getPermittedUserSites(assocEntitySite, taskDetails);
	}
	
	/**
	 * Appends the row to the given object and returns that same object; nothing is persisted here.
	 */
	public DataObject addTaskAccountMappingRowToDO(Long taskID,Long accountID,DataObject taskAccMapDO) throws Exception
	{
		Row taskAccRow = new Row("TaskAccountMapping");
		taskAccRow.set("TASKID",taskID);
		taskAccRow.set("ACCOUNTID",accountID);
		taskAccMapDO.addRow(taskAccRow);
		
		return taskAccMapDO;
	}
}
