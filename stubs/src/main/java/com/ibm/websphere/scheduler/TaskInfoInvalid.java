/*
 * Stand-in for the host scheduler's exception TaskInfoInvalid: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * the asked task info class is not served.
 */
package com.ibm.websphere.scheduler;

public class TaskInfoInvalid extends Exception {

	public TaskInfoInvalid(String message) {
		super(message);
	}
}
