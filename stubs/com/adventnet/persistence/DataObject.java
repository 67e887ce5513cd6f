// Stand-in: the persistence framework's data object: rows of one or more tables.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.*;

public class DataObject
{
	final List<Row> rows = new ArrayList<>();
	public void addRow(Row row) { rows.add(row); }
	/**
	 * Rows are only dropped here, and write never removes stored rows, so a stored row is deleted
	 * only through DataStore.delete.
	 */
	public void deleteRows(String table, Criteria criteria) { rows.removeIf(row -> row.table.equals(table) && (criteria == null || criteria.matches(row))); }
	public boolean containsTable(String table) { return getRows(table).hasNext(); }
	public boolean isEmpty() { return rows.isEmpty(); }
	public Iterator<Row> getRows(String table) { return rows.stream().filter(row -> row.table.equals(table)).iterator(); }
	public Row getFirstRow(String table) { Iterator<Row> rows = getRows(table); return rows.hasNext() ? rows.next() : null; }
	public Object getFirstValue(String table, String column) { Row row = getFirstRow(table); return row == null ? null : row.get(column); }
}
