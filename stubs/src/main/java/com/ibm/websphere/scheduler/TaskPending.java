/*
 * Stand-in for the host scheduler's exception TaskPending: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * the task is running.
 */
package com.ibm.websphere.scheduler;

public class TaskPending extends Exception {

	public TaskPending(String message) {
		super(message);
	}
}
