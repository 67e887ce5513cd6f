/*
 * Task form with an extra siteVisit flag, null until set.
 */
package com.adventnet.servicedesk.tasks;

import lombok.*;

@Getter
@Setter
public class MSPTaskDetailsForm extends TaskDetailsForm
{
	private Boolean siteVisit;
}
