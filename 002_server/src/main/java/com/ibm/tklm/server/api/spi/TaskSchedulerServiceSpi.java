/*
 * Interface for scheduler tasks: submitting a task, listing tasks by a type string, and reading,
 * purging, cancelling, suspending or resuming a task by its id. Each change returns the task's
 * KLMSchedulerTaskStatus, while getTaskInfo returns the KLMSchedulerTask itself.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;

import java.util.Collection;

/*
 * Tasks of the scheduler.
 */
public interface TaskSchedulerServiceSpi {
	public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask task) throws KLMException;
	public Collection<KLMSchedulerTaskStatus> listTasks(String taskTypeString) throws KLMException;
	public KLMSchedulerTaskStatus purgeTask(String taskID) throws KLMException;
	public KLMSchedulerTaskStatus getTaskStatus(String taskID) throws KLMException;
	public KLMSchedulerTask getTaskInfo(String taskID) throws KLMException;
	public KLMSchedulerTaskStatus cancelTask(String taskID, boolean cancelIfExecuting) throws KLMException;
	public KLMSchedulerTaskStatus suspendTask(String taskID) throws KLMException;
	public KLMSchedulerTaskStatus resumeTask(String taskID) throws KLMException;
}
