/*
 * Renders a map as option tags in the map's own order; {4=Ann} gives <option
 * value="4">Ann</option>, and an empty map gives an empty string.
 */
package com.manageengine.servicedesk.project.config;

import java.util.Map;

public class ProjectConfigUtil
{
	public static ProjectConfigUtil getInstance()
	{
		return new ProjectConfigUtil();
	}

	public String getMapAsHtmlOptions(Map map)
	{
		StringBuilder options = new StringBuilder();
		map.forEach((key, value) -> options.append("<option value=\"" + key + "\">" + value + "</option>"));
		return options.toString();
	}
}
