/*
 * Stand-in for the host scheduler's exception UserCalendarInvalid: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * a user calendar home is named (none is served).
 */
package com.ibm.websphere.scheduler;

public class UserCalendarInvalid extends Exception {

	public UserCalendarInvalid(String message) {
		super(message);
	}
}
