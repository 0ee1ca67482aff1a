/*
 * Stand-in for the host scheduler's task record: one task as the scheduler stand-in (SchedulerDaemon) keeps,
 * fires and stores it (Java serialization, one file a task). The handler home is kept by its JNDI name so
 * that a task read back after a restart finds it again.
 */
package com.ibm.ws.scheduler;

import com.ibm.websphere.scheduler.BeanTaskInfo;
import com.ibm.websphere.scheduler.TaskHandlerHome;
import com.ibm.websphere.scheduler.UserCalendarInvalid;
import com.ibm.ws.naming.HostContext;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds one task's settings and state as plain fields, with the handler home transient and kept by
 * the name HostContext.nameOf gives, so only that name survives serialization. Task id, creation
 * time, next fire time, repeats left and status have no setters here and stay at their defaults
 * unless set from this package. Unlike the WebSphere scheduler, which takes the JNDI name of a
 * UserCalendar home, setUserCalendar refuses any non-null home, so only the specifier is stored.
 */
public class SchedulerTask implements BeanTaskInfo, Serializable {

	private static final long serialVersionUID = 1L;

	transient TaskHandlerHome handler;

	String handlerName;

	String taskId;

	String name;

	Date timeCreated;

	Date startTime;

	Date nextFireTime;

	int status;

	int initialState = SCHEDULED;

	int numberOfRepeats = 1;

	int repeatsLeft;

	String repeatInterval;

	String startTimeInterval;

	String startByInterval;

	String calendarSpecifier;

	boolean autoPurge = true;

	String authenticationAlias;

	int expectedDuration;

	int qos;

	int taskExecutionOptions;

	public void setTaskHandler(TaskHandlerHome home) {
		handler = home;
		handlerName = HostContext.nameOf(home);
	}

	public void setUserCalendar(String homeJndiName, String specifier) throws UserCalendarInvalid {
		if (homeJndiName != null) {
			throw new UserCalendarInvalid("no user calendar home is served: " + homeJndiName);
		}
		calendarSpecifier = specifier;
	}

	public void setAutoPurge(boolean autoPurge) {
		this.autoPurge = autoPurge;
	}

	public void setAuthenticationAlias(String alias) {
		authenticationAlias = alias;
	}

	public void setExpectedDuration(int seconds) {
		expectedDuration = seconds;
	}

	public void setInitialState(int state) {
		initialState = state;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumberOfRepeats(int repeats) {
		numberOfRepeats = repeats;
	}

	public void setQOS(int qos) {
		this.qos = qos;
	}

	public void setRepeatInterval(String interval) {
		repeatInterval = interval;
	}

	public void setStartByInterval(String interval) {
		startByInterval = interval;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setStartTimeInterval(String interval) {
		startTimeInterval = interval;
	}

	public void setTaskExecutionOptions(int options) {
		taskExecutionOptions = options;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getName() {
		return name;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getNextFireTime() {
		return nextFireTime;
	}

	public int getRepeatsLeft() {
		return repeatsLeft;
	}

	public int getStatus() {
		return status;
	}

	public boolean getAutoPurge() {
		return autoPurge;
	}

	public String getAuthenticationAlias() {
		return authenticationAlias;
	}

	public String getUserCalendarSpecifier() {
		return calendarSpecifier;
	}

	public int getExpectedDuration() {
		return expectedDuration;
	}

	public int getNumberOfRepeats() {
		return numberOfRepeats;
	}

	public int getQOS() {
		return qos;
	}

	public String getRepeatInterval() {
		return repeatInterval;
	}

	public String getStartByInterval() {
		return startByInterval;
	}

	public String getStartTimeInterval() {
		return startTimeInterval;
	}

	public int getTaskExecutionOptions() {
		return taskExecutionOptions;
	}
}
