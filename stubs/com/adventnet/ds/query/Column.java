// Stand-in: the persistence framework's column reference.
package com.adventnet.ds.query;

public record Column(String table, String name)
{
	public static Column getColumn(String table, String name) { return new Column(table, name); }
	/**
	 * The alias is dropped here, unlike the framework's Column, which keeps it.
	 */
	public static Column getColumn(String table, String name, String alias) { return new Column(table, name); }
}
