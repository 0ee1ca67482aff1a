/*
 * Stand-in for the host's scheduler interface, bound in JNDI at sched/sklmScheduler. Implemented by
 * com.ibm.ws.scheduler.SchedulerDaemon, which runs the tasks on a ScheduledExecutorService and keeps them
 * in files under the root directory.
 */
package com.ibm.websphere.scheduler;

import java.util.Iterator;

public interface Scheduler {

	Object createTaskInfo(Class taskInfoInterface) throws TaskInfoInvalid;

	TaskStatus create(TaskInfo taskInfo) throws UserCalendarSpecifierInvalid, UserCalendarInvalid, UserCalendarPeriodInvalid,
			TaskInvalid, SchedulerNotAvailableException, NotificationSinkInvalid, NotificationException;

	TaskStatus suspend(String taskId) throws SchedulerNotAvailableException, TaskInvalid, TaskPending, IllegalTaskState, NotificationException;

	TaskStatus resume(String taskId) throws SchedulerNotAvailableException, TaskInvalid, TaskPending, IllegalTaskState, NotificationException;

	TaskStatus cancel(String taskId, boolean waitfor) throws SchedulerNotAvailableException, TaskInvalid, TaskPending, NotificationException;

	TaskStatus purge(String taskId) throws SchedulerNotAvailableException, TaskInvalid, TaskPending, IllegalTaskState, NotificationException;

	TaskInfo getTask(String taskId) throws SchedulerNotAvailableException, TaskInvalid;

	Iterator findTasksByName(String namePattern) throws SchedulerNotAvailableException;
}
