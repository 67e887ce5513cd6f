/*
 * Query helpers over DataStore: select by query, by table and criteria, or by one column, and
 * write a DataObject back.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;

public class DataAccessUtil
{
	public static DataAccessUtil getInstance()
	{
		return new DataAccessUtil();
	}

	public DataObject get(SelectQueryImpl query)
	{
		return DataStore.get(query);
	}

	public DataObject get(String table, Criteria criteria)
	{
		// A null criteria selects every row of the table.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
		query.setCriteria(criteria);
		return get(query);
	}

	// The rows of a table whose column equals the value; every row when the column is null
	public DataObject get(String table, String column, Object value)
	{
		return get(table, column == null ? null : new Criteria(Column.getColumn(table, column), value, 0));
	}

	public void update(DataObject dataObject)
	{
		// New rows and rows changed after a read go through the same write.
		DataStore.write(dataObject);
	}
}
