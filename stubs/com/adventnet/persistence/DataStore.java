// Stand-in for the database: one in-memory store of rows; a query is answered with copies.
package com.adventnet.persistence;

import com.adventnet.ds.query.*;
import java.util.*;

public class DataStore
{
	static final List<Row> ROWS = new ArrayList<>();

	/**
	 * Only the query's table, joins and criteria are read, and each distinct row comes back once,
	 * in stored order.
	 */
	public static synchronized DataObject get(SelectQueryImpl query)
	{
		List<Map<String, Row>> found = new ArrayList<>();
		for (Row row : ROWS) if (row.table.equals(query.table)) found.add(Map.of(row.table, row));
		for (Join join : query.joins)
		{
			List<Map<String, Row>> joined = new ArrayList<>();
			for (Map<String, Row> rows : found)
			{
				int before = joined.size();
				for (Row row : ROWS) if (row.table.equals(join.referenced()) && joins(join, rows.get(join.base()), row))
				{
					Map<String, Row> match = new HashMap<>(rows);
					match.put(row.table, row);
					joined.add(match);
				}
				if (joined.size() == before && join.type() == Join.LEFT_JOIN) joined.add(rows);
			}
			found = joined;
		}
		Set<Row> answer = new LinkedHashSet<>();
		for (Map<String, Row> rows : found) if (query.criteria == null || query.criteria.matches(rows.get(query.criteria.column().table()))) answer.addAll(rows.values());
		DataObject result = new DataObject();
		for (Row row : answer) result.rows.add(row.copy());
		return result;
	}

	static boolean joins(Join join, Row base, Row row)
	{
		if (base == null) return false;
		for (int i = 0; i < join.baseColumns().length; i++) if (!Objects.equals(base.get(join.baseColumns()[i]), row.get(join.referencedColumns()[i]))) return false;
		return true;
	}

	// Adds new rows, which stay tied to what is stored; writes changed copies back to the rows they were read from
	public static synchronized void write(DataObject data) { for (Row row : data.rows) if (row.origin == null) ROWS.add(row.origin = row.copy()); else row.origin.values.putAll(row.values); }
	public static synchronized void delete(Criteria criteria) { ROWS.removeIf(criteria::matches); }
	public static synchronized void clear() { ROWS.clear(); }
}
