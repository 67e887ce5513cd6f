// Stand-in: the persistence framework's row: a table's column values.
package com.adventnet.persistence;

import java.util.*;

public class Row
{
	public final String table;
	final Map<String, Object> values = new HashMap<>();
	Row origin; // the stored row this one is a copy of
	public Row(String table) { this.table = table; }
	public void set(String column, Object value) { values.put(column, value); }
	public Object get(String column) { return values.get(column); }
	Row copy() { Row row = new Row(table); row.values.putAll(values); row.origin = this; return row; }
}
