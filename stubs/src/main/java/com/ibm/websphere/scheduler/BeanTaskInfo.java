/*
 * Stand-in for the host scheduler's task description that fires a handler bean through its home
 * (TaskHandlerHome). Made by Scheduler.createTaskInfo; implemented by com.ibm.ws.scheduler.SchedulerTask.
 * Intervals are terms like "30seconds", "1days" or "1hours+30minutes".
 */
package com.ibm.websphere.scheduler;

import java.rmi.RemoteException;
import java.util.Date;

public interface BeanTaskInfo extends TaskInfo {

	void setTaskHandler(TaskHandlerHome home) throws RemoteException;

	void setAutoPurge(boolean autoPurge);

	void setAuthenticationAlias(String alias);

	void setExpectedDuration(int seconds);

	void setInitialState(int state);

	void setName(String name);

	void setUserCalendar(String homeJndiName, String specifier) throws UserCalendarInvalid;

	void setNumberOfRepeats(int repeats);

	void setQOS(int qos);

	void setRepeatInterval(String interval);

	void setStartByInterval(String interval);

	void setStartTime(Date startTime);

	void setStartTimeInterval(String interval);

	void setTaskExecutionOptions(int options);
}
