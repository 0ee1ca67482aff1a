/*
 * Implements the task scheduler service interface by passing every call, unchanged, to the
 * SchedulerService instance, which it looks up on each call instead of holding a reference. It
 * keeps no state, so submitting, listing, querying, cancelling, suspending, resuming and purging
 * tasks behave exactly as SchedulerService defines, including any KLMException it throws.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;
import com.ibm.tklm.server.scheduler.SchedulerService;

import java.util.Collection;

public class TaskSchedulerServiceImpl  implements TaskSchedulerServiceSpi  {
	
	@Override
	public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask task) throws KLMException {
		return SchedulerService.getInstance().submitTask(task);
	}

	@Override
	public Collection<KLMSchedulerTaskStatus> listTasks(String taskTypeString)throws KLMException {
		// taskTypeString is forwarded without parsing or checks, including when it is null.
		return SchedulerService.getInstance().listTasks(taskTypeString);
	}

	@Override
	public KLMSchedulerTaskStatus purgeTask(String taskID) throws KLMException {
		return SchedulerService.getInstance().purgeTask(taskID);
	}

	@Override
	public KLMSchedulerTaskStatus getTaskStatus(String taskID) throws KLMException {
		return SchedulerService.getInstance().getTaskStatus(taskID);
	}

	@Override
	public KLMSchedulerTask getTaskInfo(String taskID) throws KLMException {
		return SchedulerService.getInstance().getTaskInfo(taskID);
	}

	@Override
	public KLMSchedulerTaskStatus cancelTask(String taskID,
			boolean cancelIfExecuting) throws KLMException {
		// cancelIfExecuting is forwarded as is; whether a running task is stopped is decided by
		// SchedulerService.
		return SchedulerService.getInstance().cancelTask(taskID, cancelIfExecuting);
	}

	@Override
	public KLMSchedulerTaskStatus suspendTask(String taskID) throws KLMException {
		return SchedulerService.getInstance().suspendTask(taskID);
	}

	@Override
	public KLMSchedulerTaskStatus resumeTask(String taskID) throws KLMException {
		return SchedulerService.getInstance().resumeTask(taskID);
	}

}
