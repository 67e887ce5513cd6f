/*
 * Request with parameters fixed at construction, kept as given rather than copied, and a separate
 * map of attributes that calls set; a missing parameter gives null.
 */
package com.manageengine.servicedesk.framework.util;

import java.util.*;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SDRequestWrapper
{
	private final Map<String, String> parameters;
	private final Map<String, Object> attributes = new HashMap<>();

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}
}
