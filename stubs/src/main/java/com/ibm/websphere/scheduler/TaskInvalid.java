/*
 * Stand-in for the host scheduler's exception TaskInvalid: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * the task id is unknown or the task cannot be created.
 */
package com.ibm.websphere.scheduler;

public class TaskInvalid extends Exception {

	public TaskInvalid(String message) {
		super(message);
	}
}
