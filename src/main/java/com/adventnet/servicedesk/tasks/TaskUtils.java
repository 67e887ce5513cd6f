/*
 * Adds, reads and changes tasks by moving values between request parameters, a TaskDetailsForm and
 * the TaskDetails and TaskDescription rows. Two name maps drive this: getTaskhtmlTOJForm turns
 * parameters into form properties, and getTaskDBTOJForm ties each property to a Table:COLUMN;
 * reflection then calls the form's get and set methods. An add stamps a new id into every task id
 * column. Reads, status changes and deletes first fetch the task and throw when it is missing.
 * Subclasses extend the maps, the form and the query through the overridable methods.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.*;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;
import com.manageengine.servicedesk.project.config.ProjectConfigUtil;

import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

public class TaskUtils
{
	/**
	 * Shared by every instance and starting at 0, so ids run 1, 2, 3 for the life of the JVM;
	 * clearing the store does not reset it.
	 */
	private static final AtomicLong LAST_TASK_ID = new AtomicLong();

	/**
	 * addTask and getTaskDetails build their forms here, so an override that returns a subclass
	 * lets reflection reach its extra properties.
	 */
	public TaskDetailsForm getTaskDetailsForm() throws Exception
	{
		return new TaskDetailsForm();
	}

	// Adds a task from the request's parameters and returns its new id
	public Long addTask(SDRequestWrapper request) throws Exception
	{
		TaskDetailsForm form = getTaskDetailsForm();
		loadHTMLTOJForm(form, request);
		DataObject taskDO = loadTaskFormToDO(form);
		Long taskID = LAST_TASK_ID.incrementAndGet();
		// The id is stamped after copying, because the form has no TaskID yet and copyForm wrote
		// null into the id columns.
		for(String[] idColumn : getTaskIDColumns())
		{
			taskDO.getRows(idColumn[0]).forEachRemaining(row -> row.set(idColumn[1], taskID));
		}
		DataAccessUtil.getInstance().update(taskDO);
		return taskID;
	}

	// Updates the task named by the request's TASKID from its other parameters
	public void updateTask(SDRequestWrapper request) throws Exception
	{
		Long taskID = Long.valueOf(request.getParameter("TASKID"));
		TaskDetailsForm form = getTaskDetails(taskID);
		loadHTMLTOJForm(form, request);
		// Absent parameters keep their stored values, since the form was read first; the freshly
		// fetched rows are filled, so the write changes the stored task instead of adding one.
		DataAccessUtil.getInstance().update(updateTaskFormToDO(form, getTaskDetailsDO(taskID, true)));
	}

	protected void loadHTMLTOJForm(TaskDetailsForm form, SDRequestWrapper request) throws Exception
	{
		Map htmlTOJForm = getTaskhtmlTOJForm();
		for(Object parameter : htmlTOJForm.keySet())
		{
			// Parameters not named in the map are ignored here, and a parameter can set a value
			// but never clear it to null.
			String value = request.getParameter((String) parameter);
			if(value != null)
			{
				setProperty(form, (String) htmlTOJForm.get(parameter), value);
			}
		}
	}

	protected DataObject loadTaskFormToDO(TaskDetailsForm taskForm) throws Exception
	{
		return copyForm(taskForm, new DataObject(), false);
	}

	protected DataObject updateTaskFormToDO(TaskDetailsForm updatedForm, DataObject dob) throws Exception
	{
		return copyForm(updatedForm, dob, false);
	}

	// Copies each "Table:COLUMN" entry of getTaskDBTOJForm between the task's rows and its form
	private DataObject copyForm(TaskDetailsForm form, DataObject taskDO, boolean toForm) throws Exception
	{
		Hashtable dbTOJForm = getTaskDBTOJForm();
		// The map is built fresh on each call, so this removal affects no other caller; its
		// String[] value would fail the String cast below.
		dbTOJForm.remove("uvhFKList");
		for(Object key : dbTOJForm.keySet())
		{
			String[] column = ((String) key).split(":");
			String property = (String) dbTOJForm.get(key);
			if(toForm)
			{
				setProperty(form, property, taskDO.getFirstValue(column[0], column[1]));
				continue;
			}
			// Every table in the map gets a row even when all its values are null, so each added
			// task also has a TaskDescription row.
			Row row = taskDO.getFirstRow(column[0]);
			if(row == null)
			{
				row = new Row(column[0]);
				taskDO.addRow(row);
			}
			// For example, TaskDetails:OWNERID with OwnerId stores getOwnerId() in column OWNERID.
			row.set(column[1], form.getClass().getMethod("get" + property).invoke(form));
		}
		return taskDO;
	}

	// Sets a form property, turning a parameter's text into the property's type
	private void setProperty(TaskDetailsForm form, String property, Object value) throws Exception
	{
		Class type = form.getClass().getMethod("get" + property).getReturnType();
		if(value instanceof String && type != String.class)
		{
			// Text goes through the property type's static valueOf, so ownerId 5 becomes Long 5
			// and x for a Long fails; stored non-text values pass unchanged.
			value = type.getMethod("valueOf", String.class).invoke(null, value);
		}
		form.getClass().getMethod("set" + property, type).invoke(form, value);
	}

	/**
	 * addTask stamps and deleteTask clears exactly these columns, so a table added to the task
	 * must list its id column in uvhFKList.
	 */
	private List<String[]> getTaskIDColumns() throws Exception
	{
		List<String[]> columns = new ArrayList<>();
		columns.add(new String[]{"TaskDetails", "TASKID"});
		for(String column : (String[]) getTaskDBTOJForm().get("uvhFKList"))
		{
			columns.add(column.split(":"));
		}
		return columns;
	}

	public SelectQueryImpl getTaskSelectQuery() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		// The left join still finds a task that has no description row.
		query.addJoin(new Join("TaskDetails", "TaskDescription", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
		return query;
	}

	// Not built on getTaskSelectQuery, which a subclass extends with its own joins
	public SelectQueryImpl getProjectTaskDetailsSQL() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.setCriteria(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "project", 0));
		return query;
	}

	public Hashtable getTaskDBTOJForm() throws Exception
	{
		// Map.of takes at most ten pairs and this has ten, so one more column needs Map.ofEntries;
		// uvhFKList holds linked id columns rather than a property.
		return new Hashtable(Map.of("TaskDetails:TASKID", "TaskID", "TaskDetails:TITLE", "Title", "TaskDetails:MODULE", "Module", "TaskDetails:OWNERID", "OwnerId", "TaskDetails:STATUS", "Status",
			"TaskDetails:REQUESTID", "Requestid", "TaskDetails:SITEID", "Siteid", "TaskDetails:PROJECTID", "Projectid", "TaskDescription:DESCRIPTION", "Description", "uvhFKList", new String[]{"TaskDescription:TASKID"}));
	}

	public Map getTaskhtmlTOJForm() throws Exception
	{
		return new HashMap(Map.of("title", "Title", "description", "Description", "module", "Module", "ownerId", "OwnerId", "requestId", "Requestid", "siteId", "Siteid", "projectId", "Projectid"));
	}

	public DataObject getTaskDetailsDO(Long taskId, Boolean applyScopeCrit) throws Exception
	{
		SelectQueryImpl query = getTaskSelectQuery();
		query.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, 0));
		DataObject taskDO = DataAccessUtil.getInstance().get(query);
		if(taskDO.isEmpty())
		{
			handleTaskIDException(taskId);
		}
		return taskDO;
	}

	public TaskDetailsForm getTaskDetails(Long taskId) throws Exception
	{
		TaskDetailsForm form = getTaskDetailsForm();
		copyForm(form, getTaskDetailsDO(taskId, true), true);
		return form;
	}

	public void handleTaskIDException(Long taskId) throws Exception
	{
		throw new ServiceDeskException("No task with ID " + taskId);
	}

	public String viewTask(SDRequestWrapper request) throws Exception
	{
		request.setAttribute("task", getTaskDetails(Long.valueOf(request.getParameter("TASKID"))));
		return "viewTask";
	}

	public Boolean triggerTask(Long taskID, Long startTime, boolean applyScope) throws Exception
	{
		setStatus(taskID, "In Progress", "ACTUALSTARTTIME", startTime);
		return true;
	}

	public TaskDetailsForm closeTask(Long taskid, SDRequestWrapper request) throws Exception
	{
		setStatus(taskid, "Closed", "ACTUALENDTIME", System.currentTimeMillis());
		return getTaskDetails(taskid);
	}

	private void setStatus(Long taskID, String status, String timeColumn, Long time) throws Exception
	{
		// A missing task throws here, before anything is written.
		DataObject taskDO = getTaskDetailsDO(taskID, true);
		Row task = taskDO.getFirstRow("TaskDetails");
		task.set("STATUS", status);
		task.set(timeColumn, time);
		DataAccessUtil.getInstance().update(taskDO);
	}

	public TaskDetailsForm deleteTask(Long taskid) throws Exception
	{
		// Reading first means a missing task throws before any delete, and the returned form still
		// holds the deleted task's values.
		TaskDetailsForm form = getTaskDetails(taskid);
		for(String[] idColumn : getTaskIDColumns())
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(idColumn[0], idColumn[1]), taskid, 0));
		}
		return form;
	}

	// Every technician may own a task
	public String getTaskEditOwnerListHTML(Long taskID) throws Exception
	{
		Map owners = new HashMap();
		DataAccessUtil.getInstance().get("Users", null, null).getRows("Users").forEachRemaining(user -> owners.put(user.get("USERID"), user.get("NAME")));
		return ProjectConfigUtil.getInstance().getMapAsHtmlOptions(owners);
	}

	public List getPermittedUserSites(Long assocEntitySite, TaskDetailsForm taskDetails) throws Exception
	{
		// List.of throws NullPointerException for a null site; the ArrayList lets callers add
		// sites.
		return new ArrayList(List.of(assocEntitySite));
	}
}
