// Stand-in: the persistence framework's join of two tables on equal columns.
package com.adventnet.ds.query;

public record Join(String base, String referenced, String[] baseColumns, String[] referencedColumns, int type)
{
	public static final int LEFT_JOIN = 1;
}
