/*
 * Per-thread map, made on first use, that holds the signed-in USERID.
 */
package com.adventnet.servicedesk.utils;

import java.util.*;

public class MSPThreadLocal
{
	private static final ThreadLocal<Map> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static Map get()
	{
		return VALUES.get();
	}
}
