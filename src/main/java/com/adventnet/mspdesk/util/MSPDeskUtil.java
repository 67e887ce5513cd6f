/*
 * Reads MSP settings and request accounts from the store, and picks technicians by the sites they
 * work at.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.*;
import com.manageengine.mspdesk.mspapi.util.MSPAPIAdminUtil;

import java.util.*;

public class MSPDeskUtil
{
	public static MSPDeskUtil getInstance()
	{
		return new MSPDeskUtil();
	}

	public Long getWOAccountId(Long requestId)
	{
		return (Long) DataAccessUtil.getInstance().get("RequestAccount", "REQUESTID", requestId).getFirstValue("RequestAccount", "ACCOUNTID");
	}

	public boolean getGeneralTaskAccountMandatory()
	{
		// Only a stored Boolean true counts; a missing row, a row without VALUE, or the text true
		// all read as off.
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("Settings", "NAME", "GeneralTaskAccountMandatory").getFirstValue("Settings", "VALUE"));
	}

	// Technician id to name: those with a site among siteIds and, with the flag, those with no site
	public Map getTechniciansForSites(Set siteIds, boolean isDefaultTechnician)
	{
		Map technicians = new HashMap();
		DataAccessUtil.getInstance().get("Users", null, null).getRows("Users").forEachRemaining(user -> {
			Long userId = (Long) user.get("USERID");
			// A user with no UserSites rows is taken only with the flag; any other user is taken
			// when a site is in siteIds, so {10} takes user 4 but not user 5 at site 20.
			if(MSPAPIAdminUtil.getInstance().canUserViewAll(userId) ? isDefaultTechnician : !Collections.disjoint(siteIds, ServiceDeskUtil.getInstance().getUserSites(userId).keySet()))
			{
				technicians.put(userId, user.get("NAME"));
			}
		});
		return technicians;
	}

	public boolean isDefaultTechnician(Long userId)
	{
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("Users", "USERID", userId).getFirstValue("Users", "ISDEFAULT"));
	}
}
