// Stand-in: the persistence framework's criteria: a column equal to a value (comparator 0).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.util.Objects;

public record Criteria(Column column, Object value, int comparator)
{
	/**
	 * Any comparator matches as equality here, unlike the framework's Criteria, which applies the
	 * comparator given.
	 */
	public boolean matches(Row row) { return row != null && row.table.equals(column.table()) && Objects.equals(row.get(column.name()), value); }
}
