// Stand-in: the persistence framework's table reference.
package com.adventnet.ds.query;

public record Table(String name)
{
	public static Table getTable(String name) { return new Table(name); }
}
