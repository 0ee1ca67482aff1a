/*
 * Stand-in for the host scheduler's task description as read back (getTask, findTasksByName).
 * Implemented by com.ibm.ws.scheduler.SchedulerTask.
 */
package com.ibm.websphere.scheduler;

import java.util.Date;

public interface TaskInfo extends TaskStatus {

	Date getStartTime();

	boolean getAutoPurge();

	String getAuthenticationAlias();

	String getUserCalendarSpecifier();

	int getExpectedDuration();

	int getNumberOfRepeats();

	int getQOS();

	String getRepeatInterval();

	String getStartByInterval();

	String getStartTimeInterval();

	int getTaskExecutionOptions();
}
