package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.exception.KLMException;

/**
 * A handler of one task type, called by ScheduledTaskHandlerBean.process through reflection.
 */
public interface IDelegatedTaskHandler {

	public void process(String taskId, String taskType, String taskName, String taskDetails) throws KLMException;
}
