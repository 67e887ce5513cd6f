/*
 * Deletes every stored row that the criteria matches, in the criteria column's table only.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataStore;

public class ResourcesUtil
{
	public static ResourcesUtil getInstance()
	{
		return new ResourcesUtil();
	}

	public void delete(Criteria criteria)
	{
		DataStore.delete(criteria);
	}
}
