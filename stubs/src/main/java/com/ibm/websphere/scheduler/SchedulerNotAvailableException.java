/*
 * Stand-in for the host scheduler's exception SchedulerNotAvailableException: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * the task store cannot be read or written.
 */
package com.ibm.websphere.scheduler;

public class SchedulerNotAvailableException extends Exception {

	public SchedulerNotAvailableException(String message) {
		super(message);
	}
}
