/*
 * Checked exception with a settable int error code, zero by default, and a status message map.
 */
package com.adventnet.servicedesk;

import java.util.Map;
import lombok.*;

@Getter
@Setter
public class ServiceDeskException extends Exception
{
	private Map statusMessageForm;
	private int errorCode;

	public ServiceDeskException(String message)
	{
		super(message);
	}
}
