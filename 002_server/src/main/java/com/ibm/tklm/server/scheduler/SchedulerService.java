/*
 * Wraps the WebSphere scheduler so callers can create, suspend, resume, cancel, purge, inspect and
 * list tasks through this code's own value objects and exceptions. Each public method first looks
 * up the scheduler through SchedulerUtils and makes one scheduler call. It then copies the
 * returned TaskStatus or TaskInfo fields into a KLMSchedulerTaskStatus or KLMSchedulerTask. Each
 * checked scheduler or naming exception becomes a KLMException that carries a message code and the
 * cause's localized message. On submit, the task type, name and details are packed into the
 * scheduler's task name; processsName splits them apart again when tasks are read back, and
 * listTasks filters by type using that packed prefix. One shared instance holds the message
 * resource used to format trace text.
 */
package com.ibm.tklm.server.scheduler;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.websphere.scheduler.BeanTaskInfo;
import com.ibm.websphere.scheduler.IllegalTaskState;
import com.ibm.websphere.scheduler.NotificationException;
import com.ibm.websphere.scheduler.NotificationSinkInvalid;
import com.ibm.websphere.scheduler.Scheduler;
import com.ibm.websphere.scheduler.SchedulerNotAvailableException;
import com.ibm.websphere.scheduler.TaskHandlerHome;
import com.ibm.websphere.scheduler.TaskInfo;
import com.ibm.websphere.scheduler.TaskInfoInvalid;
import com.ibm.websphere.scheduler.TaskInvalid;
import com.ibm.websphere.scheduler.TaskPending;
import com.ibm.websphere.scheduler.TaskStatus;
import com.ibm.websphere.scheduler.UserCalendarInvalid;
import com.ibm.websphere.scheduler.UserCalendarPeriodInvalid;
import com.ibm.websphere.scheduler.UserCalendarSpecifierInvalid;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.naming.NamingException;

/**
 * Keeps no per-task state: each method works only from its arguments and from what the scheduler
 * returns, so repeated calls for the same task id see whatever the scheduler currently stores.
 */
public class SchedulerService {
	private static final String CLASS_NAME = SchedulerService.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Filled by getInstance on its first call and null until then.
	 */
	private static SchedulerService schedulerService = null;
	
	/**
	 * Which code a failure gets depends on both the method and the exception. A failed scheduler
	 * lookup gives 1010E, an unavailable scheduler 1008E and an invalid task 1009E. A missing name
	 * or type on submit gives 1001E or 1002E, and other submit failures give 1003E. State or
	 * notification failures give 1004E to 1007E in suspend, resume, cancel and purge respectively.
	 */
	private static final String CTGKM1001E = "CTGKM1001E";
	private static final String CTGKM1002E = "CTGKM1002E";
	private static final String CTGKM1003E = "CTGKM1003E";
	private static final String CTGKM1004E = "CTGKM1004E";
	private static final String CTGKM1005E = "CTGKM1005E";
	private static final String CTGKM1006E = "CTGKM1006E";
	private static final String CTGKM1007E = "CTGKM1007E";
	private static final String CTGKM1008E = "CTGKM1008E";
	private static final String CTGKM1009E = "CTGKM1009E";
	private static final String CTGKM1010E = "CTGKM1010E";

	/**
	 * Used only to format trace text; each KLMException is built from the bare code and arguments
	 * rather than from this formatted text.
	 */
	private PropertyResource resource = null;

	private SchedulerService() {
		// Fixing the locale to US means the trace text formatted through this resource does not
		// depend on the JVM's default locale.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static final SchedulerService getInstance() {
		if (schedulerService == null) {
			schedulerService = new SchedulerService ();
		}
		return schedulerService;
	}

/* submit a scheduler task */
	public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask scheduledTask) throws KLMException {
		final String METHOD_NAME = "submit";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, new Object[]{scheduledTask});
		
		// The scheduler and the task handler are looked up, and the task info created, before the
		// input is checked. So a null type or name is reported only after these lookups succeed,
		// and a lookup failure takes precedence over a validation error.
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			// Every failure in this class follows the same three steps: format the message for the
			// trace, log it together with the cause, then throw a KLMException built from the code
			// and the cause's localized message.
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		BeanTaskInfo taskInfo = null;
		try {
			// createTaskInfo returns the general TaskInfo type, so the result is cast to the
			// BeanTaskInfo class that was requested.
			taskInfo = (BeanTaskInfo) scheduler.createTaskInfo (BeanTaskInfo.class);
		} catch (TaskInfoInvalid e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}

		TaskHandlerHome home = null;
		try {
			// The handler home is what a bean task calls when it fires. Both a failed lookup of it
			// and a RemoteException when attaching it map to CTGKM1003E.
			home = SchedulerUtils.lookupTaskHandlerHome();
		} catch (NamingException e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		try {
			taskInfo.setTaskHandler(home);
		} catch (RemoteException e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		// Auto-purge is always copied. The optional numeric fields below treat -1 or less as "not
		// given" and leave the scheduler's default in place: an expected duration of -1 is
		// skipped, while 0 is applied as 0.
		taskInfo.setAutoPurge(scheduledTask.getAutoPurge());
		
		// A null alias leaves the task info's alias untouched.
		if (scheduledTask.getAuthenticationAlias() != null)
			taskInfo.setAuthenticationAlias(scheduledTask.getAuthenticationAlias());
		
		if (scheduledTask.getExpectedDuration() > -1)
			taskInfo.setExpectedDuration(scheduledTask.getExpectedDuration());
		
		if (scheduledTask.getInitialState() > -1)
			taskInfo.setInitialState(scheduledTask.getInitialState());

		// Type is checked before name, so input missing both fails with CTGKM1002E. Both messages
		// take the task's toString as their only argument, and these two traces pass no exception.
		String type = scheduledTask.getTaskType();
		if (type == null) {
			String errorCode = CTGKM1002E;
			Object[] args = {scheduledTask.toString()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg);
            throw new KLMException (errorCode, args);
		}
		
		String name = scheduledTask.getName();
		if (name == null) {
			String errorCode = CTGKM1001E;
			Object[] args = {scheduledTask.toString()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg);
            throw new KLMException (errorCode, args);
		}
		
		// Details are optional, and null is stored as an empty last part. For type "A", name "b"
		// and no details, the stored name is "|A|b|", which processsName reads back with details
		// left unset.
		String details = scheduledTask.getDetails();
		
		// stored name format: |type|name|details
		taskInfo.setName("|" + type + "|" + name + "|" + (details != null ? details : ""));

		// A null calendar name is passed along with the specifier. An invalid calendar here, or an
		// invalid specifier or period found later during create, is reported as CTGKM1003E.
		String calSpec = scheduledTask.getCalendarSpecifier();
		try {
			taskInfo.setUserCalendar(null, calSpec);
		} catch (UserCalendarInvalid e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		// As with the fields above, repeats, QOS and execution options are applied only when 0 or
		// more, and each interval and the start time only when non-null.
		if (scheduledTask.getNumberOfRepeats() > -1)
			taskInfo.setNumberOfRepeats(scheduledTask.getNumberOfRepeats());
		
		if (scheduledTask.getQOS() > -1)
			taskInfo.setQOS(scheduledTask.getQOS());
	
		if (scheduledTask.getRepeatInterval() != null)
			taskInfo.setRepeatInterval(scheduledTask.getRepeatInterval());

		if (scheduledTask.getStartByInterval() != null)
			taskInfo.setStartByInterval(scheduledTask.getStartByInterval());
			
		if (scheduledTask.getStartTime() != null)
			taskInfo.setStartTime(scheduledTask.getStartTime());
		
		if (scheduledTask.getStartTimeInterval() != null)
			taskInfo.setStartTimeInterval(scheduledTask.getStartTimeInterval());
		
		if (scheduledTask.getTaskExecutionOptions() > -1)
			taskInfo.setTaskExecutionOptions(scheduledTask.getTaskExecutionOptions());
				
		// The returned status takes name, type and details straight from the input rather than
		// parsing the stored name, so details stay null here when none were given.
		TaskStatus taskStatus = null;
		KLMSchedulerTaskStatus klmTaskStatus = new KLMSchedulerTaskStatus();

		try {
			// create is the step that registers the task; nothing reaches the data store unless it
			// returns normally.
			taskStatus = scheduler.create(taskInfo);
			
			klmTaskStatus.setName(name);
			klmTaskStatus.setTaskType(type);
			klmTaskStatus.setDetails(details);
			
			// Next fire time, repeats left, status, task id and creation time are taken from the
			// status create returned. This is where a caller gets the task id needed for every
			// later call by id.
			klmTaskStatus.setNextFireTime(taskStatus.getNextFireTime());
			klmTaskStatus.setRepeatsLeft(taskStatus.getRepeatsLeft());
			klmTaskStatus.setStatus(taskStatus.getStatus());
			klmTaskStatus.setTaskId(taskStatus.getTaskId());
			klmTaskStatus.setTimeCreated(taskStatus.getTimeCreated());

		} catch (UserCalendarSpecifierInvalid e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (UserCalendarInvalid e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (UserCalendarPeriodInvalid e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskInvalid e) {
			// As in every other method here, an invalid task maps to CTGKM1009E and an unavailable
			// scheduler to CTGKM1008E.
			String errorCode = CTGKM1009E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (NotificationSinkInvalid e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (NotificationException e) {
			String errorCode = CTGKM1003E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "submitTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		// Only submit records the task in the data store, passing the scheduler's raw TaskStatus.
		// Suspend, resume, cancel and purge return the new status without updating the store.
		APIUtil.getDataStore().updateSchedulerTask(taskStatus);
		debug.exit("klmapi", CLASS_NAME, "submitTask", klmTaskStatus);
		return klmTaskStatus;
	}

/* suspend a scheduler task */
	public KLMSchedulerTaskStatus suspendTask(String taskId) throws KLMException {
		
		// Same pattern as submit without building any input: look up the scheduler, call one
		// operation by task id, copy the TaskStatus fields, then split the stored name. The start
		// time is not copied here, unlike in getTaskStatus.
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "suspendTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		TaskStatus taskStatus = null;
		
		KLMSchedulerTaskStatus klmTaskStatus = new KLMSchedulerTaskStatus();
		
		try {
			// A pending task, an illegal state change and a notification failure all map to
			// CTGKM1004E, so the code alone does not tell these cases apart.
			taskStatus = scheduler.suspend(taskId);
			klmTaskStatus.setTaskId(taskStatus.getTaskId());
			klmTaskStatus.setTimeCreated(taskStatus.getTimeCreated());
			klmTaskStatus.setNextFireTime(taskStatus.getNextFireTime());
			klmTaskStatus.setRepeatsLeft(taskStatus.getRepeatsLeft());
			klmTaskStatus.setStatus(taskStatus.getStatus());
			// Type, name and details come from parsing the stored name. A stored name without the
			// leading "|" loses its first segment: "x|y" sets type "y" and no name.
			processsName(klmTaskStatus, taskStatus.getName());
		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "suspendTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskInvalid e) {
			String errorCode = CTGKM1009E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "suspendTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskPending e) {
			String errorCode = CTGKM1004E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "suspendTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (IllegalTaskState e) {
			String errorCode = CTGKM1004E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "suspendTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (NotificationException e) {
			String errorCode = CTGKM1004E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "suspendTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		return klmTaskStatus;
	}

/* resume a scheduler task */
	public KLMSchedulerTaskStatus resumeTask(String taskId) throws KLMException {
		
		// Mirrors suspendTask; only the scheduler call and the code for pending, illegal-state and
		// notification failures (CTGKM1005E) differ.
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "resumeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		TaskStatus taskStatus = null;
		
		KLMSchedulerTaskStatus klmTaskStatus = new KLMSchedulerTaskStatus();
		
		try {
			taskStatus = scheduler.resume(taskId);
			klmTaskStatus.setTaskId(taskStatus.getTaskId());
			klmTaskStatus.setTimeCreated(taskStatus.getTimeCreated());
			klmTaskStatus.setNextFireTime(taskStatus.getNextFireTime());
			klmTaskStatus.setRepeatsLeft(taskStatus.getRepeatsLeft());
			klmTaskStatus.setStatus(taskStatus.getStatus());
			processsName(klmTaskStatus, taskStatus.getName());
		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "resumeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskInvalid e) {
			String errorCode = CTGKM1009E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "resumeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskPending e) {
			String errorCode = CTGKM1005E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "resumeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (IllegalTaskState e) {
			String errorCode = CTGKM1005E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "resumeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (NotificationException e) {
			String errorCode = CTGKM1005E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "resumeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		return klmTaskStatus;
	}

/* cancel a scheduled task */
	public KLMSchedulerTaskStatus cancelTask(String taskId, boolean waitfor) throws KLMException {
		// waitfor is passed unchanged to the scheduler's cancel. Pending and notification failures
		// map to CTGKM1006E, and unlike suspend, resume and purge, no IllegalTaskState is caught.
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "cancelTask", logMsg, e);
			throw new KLMException (errorCode, args);
		}
		
		KLMSchedulerTaskStatus klmTaskStatus = new KLMSchedulerTaskStatus();

		try {
			// The status the scheduler reports after the cancel is still copied field by field, so
			// the caller sees the task's resulting state and its id.
			TaskStatus taskStatus = scheduler.cancel(taskId, waitfor);

			klmTaskStatus.setTaskId(taskStatus.getTaskId());
			klmTaskStatus.setTimeCreated(taskStatus.getTimeCreated());
			klmTaskStatus.setNextFireTime(taskStatus.getNextFireTime());
			klmTaskStatus.setRepeatsLeft(taskStatus.getRepeatsLeft());
			klmTaskStatus.setStatus(taskStatus.getStatus());
			processsName(klmTaskStatus, taskStatus.getName());
		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "cancelTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskInvalid e) {
			String errorCode = CTGKM1009E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "cancelTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskPending e) {
			String errorCode = CTGKM1006E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "cancelTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (NotificationException e) {
			String errorCode = CTGKM1006E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "cancelTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		return klmTaskStatus;
	}

/* purge a scheduled task */
	public KLMSchedulerTaskStatus purgeTask(String taskId) throws KLMException {
		// Purge maps pending, illegal-state and notification failures to CTGKM1007E; other
		// failures follow the shared mapping.
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "purgeTask", logMsg, e);
			throw new KLMException (errorCode, args);
		}
		
		KLMSchedulerTaskStatus klmTaskStatus = new KLMSchedulerTaskStatus();

		try {
			TaskStatus taskStatus = scheduler.purge(taskId);

			klmTaskStatus.setTaskId(taskStatus.getTaskId());
			klmTaskStatus.setTimeCreated(taskStatus.getTimeCreated());
			klmTaskStatus.setNextFireTime(taskStatus.getNextFireTime());
			klmTaskStatus.setRepeatsLeft(taskStatus.getRepeatsLeft());
			klmTaskStatus.setStatus(taskStatus.getStatus());
			processsName(klmTaskStatus, taskStatus.getName());
		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "purgeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskInvalid e) {
			String errorCode = CTGKM1009E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "purgeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (TaskPending e) {
			String errorCode = CTGKM1007E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "purgeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (IllegalTaskState e) {
			String errorCode = CTGKM1007E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "purgeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		} catch (NotificationException e) {
			String errorCode = CTGKM1007E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
            debug.trace("scheduler", CLASS_NAME, "purgeTask", logMsg, e);
            throw new KLMException (errorCode, args);
		}
		
		return klmTaskStatus;
	}

/* get status of the scheduled task */
	public KLMSchedulerTaskStatus getTaskStatus(String taskId) throws KLMException {
		// Reads the task with getTask rather than changing it, so the only failures handled are an
		// unavailable scheduler and an invalid task id. Unlike the state-changing methods, it also
		// copies the start time.
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "getTaskStatus", logMsg, e);
			throw new KLMException (errorCode, args);
		}
		
		KLMSchedulerTaskStatus klmTaskStatus = new KLMSchedulerTaskStatus();

		try {
			TaskInfo taskInfo = scheduler.getTask(taskId);

			klmTaskStatus.setTaskId(taskInfo.getTaskId());
			klmTaskStatus.setTimeCreated(taskInfo.getTimeCreated());
			klmTaskStatus.setStartTime(taskInfo.getStartTime());
			klmTaskStatus.setNextFireTime(taskInfo.getNextFireTime());
			klmTaskStatus.setRepeatsLeft(taskInfo.getRepeatsLeft());
			klmTaskStatus.setStatus(taskInfo.getStatus());
			processsName(klmTaskStatus, taskInfo.getName());
		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "getStatus", logMsg, e);
			throw new KLMException (errorCode, args);
		} catch (TaskInvalid e) {
			String errorCode = CTGKM1009E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "getStatus", logMsg, e);
			throw new KLMException (errorCode, args);
		}
		
		return klmTaskStatus;
	}

/* get info of the scheduled task */
	public KLMSchedulerTask getTaskInfo(String taskId) throws KLMException {
		// Builds the fuller KLMSchedulerTask view: the same status fields as getTaskStatus, plus
		// each setting that submitTask can pass on. The calendar specifier is read back, but the
		// calendar name, passed as null on submit, is not.
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "getTaskInfo", logMsg, e);
			throw new KLMException (errorCode, args);
		}
		
		KLMSchedulerTask klmTask = new KLMSchedulerTask();

		try {
			TaskInfo taskInfo = scheduler.getTask(taskId);

			klmTask.setTaskId(taskInfo.getTaskId());
			klmTask.setTimeCreated(taskInfo.getTimeCreated());
			klmTask.setStartTime(taskInfo.getStartTime());
			klmTask.setNextFireTime(taskInfo.getNextFireTime());
			klmTask.setRepeatsLeft(taskInfo.getRepeatsLeft());
			klmTask.setStatus(taskInfo.getStatus());
			// processsName accepts this KLMSchedulerTask, so KLMSchedulerTask is a
			// KLMSchedulerTaskStatus subtype, and the parsed type, name and details land on this
			// same object.
			processsName(klmTask, taskInfo.getName());
			// Settings are copied as the scheduler reports them, with no mapping back to -1 for
			// settings that submitTask skipped.
			klmTask.setAutoPurge(taskInfo.getAutoPurge());
			klmTask.setAuthenticationAlias(taskInfo.getAuthenticationAlias());
			klmTask.setCalendarSpecifier(taskInfo.getUserCalendarSpecifier());
			klmTask.setExpectedDuration(taskInfo.getExpectedDuration());
			klmTask.setNumberOfRepeats(taskInfo.getNumberOfRepeats());
			klmTask.setQOS(taskInfo.getQOS());
			klmTask.setRepeatInterval(taskInfo.getRepeatInterval());
			klmTask.setStartByInterval(taskInfo.getStartByInterval());
			klmTask.setStartTimeInterval(taskInfo.getStartTimeInterval());
			klmTask.setTaskExecutionOptions(taskInfo.getTaskExecutionOptions());

		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "getTaskInfo", logMsg, e);
			throw new KLMException (errorCode, args);
		} catch (TaskInvalid e) {
			String errorCode = CTGKM1009E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "getTaskInfo", logMsg, e);
			throw new KLMException (errorCode, args);
		}
		
		return klmTask;
	}

	public Collection<KLMSchedulerTaskStatus> listTasks(String type) throws KLMException {
		Collection<KLMSchedulerTaskStatus> tasks = new ArrayList<KLMSchedulerTaskStatus>();
		
		Scheduler scheduler = null; 
		try {
			scheduler = SchedulerUtils.lookupScheduler();
		} catch (NamingException e) {
			String errorCode = CTGKM1010E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "listTasks", logMsg, e);
			throw new KLMException (errorCode, args);
		}

		try {
			// Matches stored names that begin with "|" followed by type and "|". With type "A" it
			// returns "|A|x|", but not "|AB|x|" or "|B|Apple|". A null type builds the pattern
			// "|null|%". If nothing matches, the result is an empty list, not null.
			Iterator<TaskInfo> iter = scheduler.findTasksByName("|" + type + "|%");

			// Entries are added in the order the scheduler's iterator yields them. Only status
			// fields and the parsed name parts are copied, not the settings that getTaskInfo
			// returns.
			while (iter.hasNext()) {
				TaskInfo taskInfo = iter.next();
				KLMSchedulerTaskStatus tmp = new KLMSchedulerTaskStatus();
				
				tmp.setTaskId(taskInfo.getTaskId());
				tmp.setTimeCreated(taskInfo.getTimeCreated());
				tmp.setStartTime(taskInfo.getStartTime());
				tmp.setNextFireTime(taskInfo.getNextFireTime());
				tmp.setRepeatsLeft(taskInfo.getRepeatsLeft());
				tmp.setStatus(taskInfo.getStatus());
				processsName(tmp, taskInfo.getName());
				tasks.add(tmp);
				
			}
		} catch (SchedulerNotAvailableException e) {
			String errorCode = CTGKM1008E;
			Object[] args = {e.getLocalizedMessage()};
			String logMsg = resource.getFormattedString(errorCode, args);	
			debug.trace("scheduler", CLASS_NAME, "listTasks", logMsg, e);
			throw new KLMException (errorCode, args);
		}
		
		return tasks;
	}
	
	/**
	 * Splits a stored name of the form "|type|name|details" back into its parts. Empty parts are
	 * kept, so "|A||d" sets type "A", an empty name and details "d". Empty details are left unset,
	 * so "|A|b|" sets only type "A" and name "b". A type or name that contains "|" moves every
	 * later part one slot along. A null name throws a NullPointerException.
	 */
	private void processsName(KLMSchedulerTaskStatus task, String name) {
		// The limit of 4 keeps any "|" inside the details in the last part: "|A|b|c|d" gives
		// details "c|d". For a name starting with "|", tokens[0] is the empty text before it and
		// is ignored.
		String[] tokens = name.split("\\|", 4);
		
		String token = null;

		// The length checks let a short name set only the parts it has: "|A" sets just the type
		// and leaves name and details as they were on the target object.
		if (tokens.length > 1) {
			token = tokens[1];
			task.setTaskType(token);
		}

		if (tokens.length > 2) {
			token = tokens[2];
			task.setName(token);
		}

		// A positive split limit keeps trailing empty strings, so "|A|b|" yields a fourth token of
		// length zero; this length test is what keeps such details unset.
		if (tokens.length > 3 && tokens[3].length() > 0) {
			token = tokens[3];
			task.setDetails(token);
		}
	}
}
