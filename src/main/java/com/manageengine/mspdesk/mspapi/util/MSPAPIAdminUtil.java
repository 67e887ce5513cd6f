/*
 * A user with no UserSites rows, including an id never stored, is treated as able to see every
 * site.
 */
package com.manageengine.mspdesk.mspapi.util;

import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MSPAPIAdminUtil
{
	public static MSPAPIAdminUtil getInstance()
	{
		return new MSPAPIAdminUtil();
	}

	public boolean canUserViewAll(Long userId)
	{
		return DataAccessUtil.getInstance().get("UserSites", "USERID", userId).isEmpty();
	}
}
