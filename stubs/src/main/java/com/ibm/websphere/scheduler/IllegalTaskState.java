/*
 * Stand-in for the host scheduler's exception IllegalTaskState: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * the task is not in a state that allows the change.
 */
package com.ibm.websphere.scheduler;

public class IllegalTaskState extends Exception {

	public IllegalTaskState(String message) {
		super(message);
	}
}
