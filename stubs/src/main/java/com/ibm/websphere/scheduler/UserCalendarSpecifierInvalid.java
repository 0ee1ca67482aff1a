/*
 * Stand-in for the host scheduler's exception UserCalendarSpecifierInvalid: thrown by com.ibm.ws.scheduler.SchedulerDaemon when
 * the calendar specifier is not the simple arithmetic calendar.
 */
package com.ibm.websphere.scheduler;

public class UserCalendarSpecifierInvalid extends Exception {

	public UserCalendarSpecifierInvalid(String message) {
		super(message);
	}
}
