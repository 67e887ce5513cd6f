/*
 * Task bean whose Lombok accessors TaskUtils finds by name through reflection, so renaming a field
 * breaks its property maps.
 */
package com.adventnet.servicedesk.tasks;

import lombok.*;

@Getter
@Setter
public class TaskDetailsForm
{
	private Long taskID;
	private String title;
	private String description;
	private String module;
	private Long ownerId;
	private String status;
	private Long requestid;
	private Long siteid;
	private Long projectid;
	private Long accountId;
}
