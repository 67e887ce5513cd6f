/*
 * Relates accounts (SDOrganization rows) to sites and to the sites a user may see; every call
 * reads the store afresh and keeps no state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.*;

import java.util.*;

public class AccountUtil
{
	public static AccountUtil getInstance()
	{
		return new AccountUtil();
	}

	public Long getMSPAccountIdLowerCase(String name)
	{
		Iterator<Row> accounts = DataAccessUtil.getInstance().get("SDOrganization", null, null).getRows("SDOrganization");
		while(accounts.hasNext())
		{
			Row account = accounts.next();
			// Only the stored name is lowercased, so name must already be lowercase: with Acme
			// stored, acme gives 1 and Acme gives null.
			if(name.equals(((String) account.get("NAME")).toLowerCase()))
			{
				return (Long) account.get("ORG_ID");
			}
		}
		return null;
	}

	public Long getAccountForSite(Long siteId)
	{
		return (Long) DataAccessUtil.getInstance().get("SiteDefinition", "SITEID", siteId).getFirstValue("SiteDefinition", "ACCOUNTID");
	}

	// The account's sites that the user may see, id to name
	public Map getSitesForAccount(Long accountId, Long userId)
	{
		Map sites = ServiceDeskUtil.getInstance().getUserSites(userId);
		// getUserSites builds a new map each call, so trimming it here touches nothing shared;
		// user 4 at site 10 keeps {10} for account 1.
		sites.keySet().removeIf(siteId -> !accountId.equals(getAccountForSite((Long) siteId)));
		return sites;
	}

	// The accounts of the sites that the user sees
	public Set getUserAccounts_ReadOnly(Long userId)
	{
		Set accounts = new HashSet();
		// A site with no SiteDefinition account adds null; the example's user 1 gets {1, 2}.
		ServiceDeskUtil.getInstance().getUserSites(userId).keySet().forEach(siteId -> accounts.add(getAccountForSite((Long) siteId)));
		return accounts;
	}
}
