/*
 * Stand-in for the host scheduler's exception UserCalendarPeriodInvalid: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * an interval cannot be read.
 */
package com.ibm.websphere.scheduler;

public class UserCalendarPeriodInvalid extends Exception {

	public UserCalendarPeriodInvalid(String message) {
		super(message);
	}
}
