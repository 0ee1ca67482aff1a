/*
 * Stand-in for the host scheduler's task status: what create, suspend, resume, cancel and purge return and
 * what a firing hands to the task handler. Implemented by com.ibm.ws.scheduler.SchedulerTask.
 */
package com.ibm.websphere.scheduler;

import java.util.Date;

public interface TaskStatus {

	int SCHEDULED = 1;

	int RUNNING = 2;

	int COMPLETE = 3;

	int SUSPENDED = 4;

	int CANCELLED = 5;

	String getTaskId();

	String getName();

	Date getTimeCreated();

	Date getNextFireTime();

	int getRepeatsLeft();

	int getStatus();
}
