/*
 * Finds a project's site from the first ProjectDetails row with that project id, or null when
 * there is none.
 */
package com.manageengine.servicedesk.project.util;

import com.adventnet.servicedesk.utils.DataAccessUtil;

public class ProjectUtil
{
	public static ProjectUtil getInstance()
	{
		return new ProjectUtil();
	}

	public Long getProjectSiteID(Long projectId)
	{
		return (Long) DataAccessUtil.getInstance().get("ProjectDetails", "PROJECTID", projectId).getFirstValue("ProjectDetails", "SITEID");
	}
}
