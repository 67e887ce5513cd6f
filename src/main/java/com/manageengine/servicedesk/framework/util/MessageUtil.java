/*
 * Builds status message maps from the messages bundle, and puts an exception's message on a
 * request.
 */
package com.manageengine.servicedesk.framework.util;

import java.util.*;

public class MessageUtil
{
	public static MessageUtil getInstance()
	{
		return new MessageUtil();
	}

	// A status message: its type and the text of the key in messages.properties
	public Map constructMSGForm(String type, String key)
	{
		// getBundle or getString throws MissingResourceException when the bundle or the key is
		// absent.
		return Map.of("type", type, "message", ResourceBundle.getBundle("messages").getString(key));
	}

	public void handleServiceDeskException(SDRequestWrapper request, Exception e)
	{
		request.setAttribute("message", e.getMessage());
	}
}
