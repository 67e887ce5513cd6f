/*
 * Answers questions about the signed-in user, whose id comes from MSPThreadLocal, and about the
 * sites a user may see.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.manageengine.mspdesk.mspapi.util.MSPAPIAdminUtil;

import java.util.*;

public class ServiceDeskUtil
{
	public static ServiceDeskUtil getInstance()
	{
		return new ServiceDeskUtil();
	}

	// Sign-in is not rebuilt: the caller puts the user's id in MSPThreadLocal
	public Long getUserId()
	{
		// Null when no USERID was put for this thread.
		return (Long) MSPThreadLocal.get().get("USERID");
	}

	// Stand-in for the licence: no SCP edition licence is ever installed
	public static boolean isSCPLicense()
	{
		return false;
	}

	// Site id to name; a user with no site rows has every site
	public Map getUserSites(Long userId)
	{
		DataAccessUtil db = DataAccessUtil.getInstance();
		// Names come from SiteDefinition NAME, which the seed rows never set, so user 4 in the
		// tests gets {10=null}; a site missing from SiteDefinition gets null too.
		Map names = new HashMap();
		db.get("SiteDefinition", null, null).getRows("SiteDefinition").forEachRemaining(site -> names.put(site.get("SITEID"), site.get("NAME")));
		Iterator<Row> rows = db.get("UserSites", "USERID", userId).getRows("UserSites");
		if(!rows.hasNext())
		{
			return names;
		}
		Map sites = new HashMap();
		rows.forEachRemaining(row -> sites.put(row.get("SITEID"), names.get(row.get("SITEID"))));
		return sites;
	}

	public boolean doesUserHaveSiteRestriction()
	{
		// Follows the same rule as getUserSites: a user with UserSites rows is restricted.
		return !MSPAPIAdminUtil.getInstance().canUserViewAll(getUserId());
	}

	public boolean isUserContainsRole(String role)
	{
		Iterator<Row> roles = DataAccessUtil.getInstance().get("UserRoles", "USERID", getUserId()).getRows("UserRoles");
		while(roles.hasNext())
		{
			if(role.equals(roles.next().get("ROLE")))
			{
				return true;
			}
		}
		return false;
	}
}
