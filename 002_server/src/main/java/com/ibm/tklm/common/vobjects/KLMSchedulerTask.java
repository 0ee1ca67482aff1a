/*
 * Adds to the task status the settings a task is submitted with: auto purge, authentication alias,
 * calendar, expected duration, initial state, repeats, quality of service, execution options and
 * three interval strings. The numeric settings start at -1 and autoPurge starts true, so a caller
 * sets only what it wants to give.
 */
package com.ibm.tklm.common.vobjects;

/**
 * A task to submit to the scheduler. A number of -1 means not given.
 */
public class KLMSchedulerTask extends KLMSchedulerTaskStatus {
	/**
	 * TEST is the only task type listed; the inherited taskType is a String, so nothing here ties
	 * it to this enum.
	 */
	public static enum TASK_TYPE {
		TEST
	}

	private boolean autoPurge = true;
	private String authenticationAlias;
	private String calendarSpecifier;
	private int expectedDuration = -1;
	private int initialState = -1;
	private int numberOfRepeats = -1;
	private int qOS = -1;
	private int taskExecutionOptions = -1;
	/**
	 * The three intervals are kept as Strings exactly as given; nothing here parses or checks
	 * them.
	 */
	private String repeatInterval;
	private String startByInterval;
	private String startTimeInterval;

	public boolean getAutoPurge() {
		return autoPurge;
	}

	public void setAutoPurge(boolean autoPurge) {
		this.autoPurge = autoPurge;
	}

	public String getAuthenticationAlias() {
		return authenticationAlias;
	}

	public void setAuthenticationAlias(String authenticationAlias) {
		this.authenticationAlias = authenticationAlias;
	}

	public String getCalendarSpecifier() {
		return calendarSpecifier;
	}

	public void setCalendarSpecifier(String calendarSpecifier) {
		this.calendarSpecifier = calendarSpecifier;
	}

	public int getExpectedDuration() {
		return expectedDuration;
	}

	public void setExpectedDuration(int expectedDuration) {
		this.expectedDuration = expectedDuration;
	}

	public int getInitialState() {
		return initialState;
	}

	public int getNumberOfRepeats() {
		return numberOfRepeats;
	}

	public void setNumberOfRepeats(int numberOfRepeats) {
		this.numberOfRepeats = numberOfRepeats;
	}

	public int getQOS() {
		return qOS;
	}

	public void setQOS(int qOS) {
		this.qOS = qOS;
	}

	public int getTaskExecutionOptions() {
		return taskExecutionOptions;
	}

	public void setTaskExecutionOptions(int taskExecutionOptions) {
		this.taskExecutionOptions = taskExecutionOptions;
	}

	public String getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(String repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public String getStartByInterval() {
		return startByInterval;
	}

	public void setStartByInterval(String startByInterval) {
		this.startByInterval = startByInterval;
	}

	public String getStartTimeInterval() {
		return startTimeInterval;
	}

	public void setStartTimeInterval(String startTimeInterval) {
		this.startTimeInterval = startTimeInterval;
	}
}
