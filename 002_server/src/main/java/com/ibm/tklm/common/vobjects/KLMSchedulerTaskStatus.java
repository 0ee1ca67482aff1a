/*
 * Holds what the scheduler reports for one task: its id, type, name and details, when it was
 * created, started and fires next, how many repeats are left, and a status number.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Date;

/**
 * The state of a task in the scheduler.
 */
public class KLMSchedulerTaskStatus {
	private String taskId;
	private String taskType;
	private String name;
	private String details;
	private Date timeCreated;
	private Date startTime;
	private Date nextFireTime;
	/**
	 * repeatsLeft and status start at 0, unlike the numeric settings of the subclass
	 * KLMSchedulerTask, which start at -1.
	 */
	private int repeatsLeft;
	private int status;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public void setRepeatsLeft(int repeatsLeft) {
		this.repeatsLeft = repeatsLeft;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
