// Stand-in: the persistence framework's query: a base table, its joins and a criteria. Answers carry whole rows.
package com.adventnet.ds.query;

import java.util.*;

public class SelectQueryImpl
{
	public final String table;
	public final List<Join> joins = new ArrayList<>();
	public Criteria criteria;
	public SelectQueryImpl(Table table) { this.table = table.name(); }
	public void addJoin(Join join) { joins.add(join); }
	/**
	 * Ignored here, unlike the framework's query, which adds the column to its selection.
	 */
	public void addSelectColumn(Column column) { }
	public void setCriteria(Criteria criteria) { this.criteria = criteria; }
}
