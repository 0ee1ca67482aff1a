/*
 * Exposes the task scheduling operations by forwarding each call, with its arguments and result
 * unchanged, to the TaskSchedulerServiceSpi supplied at construction. No checks, caching or
 * exception translation happen here, so a KLMException from the implementation reaches the caller
 * as thrown.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;

import java.util.Collection;

public class TaskSchedulerService {
        
        /**
         * Set only by the constructor and never reassigned.
         */
        private TaskSchedulerServiceSpi spi;
        
        /**
         * Package-private, so instances come from code in this package such as
         * ServiceFactory.getTaskSchedulerService. A null spi is stored without a check and fails
         * with NullPointerException on the first forwarded call.
         */
        TaskSchedulerService(TaskSchedulerServiceSpi spi) {
                this.spi = spi;
        }
        public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask task) throws KLMException {
                return this.spi.submitTask(task);
        }
        public Collection<KLMSchedulerTaskStatus> listTasks(String taskFilter) throws KLMException {
                return this.spi.listTasks(taskFilter);
        }
        public KLMSchedulerTaskStatus purgeTask(String taskId) throws KLMException {
                return this.spi.purgeTask(taskId);
        }
        public KLMSchedulerTaskStatus getTaskStatus(String taskId) throws KLMException {
                return this.spi.getTaskStatus(taskId);
        }
        public KLMSchedulerTask getTaskInfo(String taskId) throws KLMException {
                return this.spi.getTaskInfo(taskId);
        }
        public KLMSchedulerTaskStatus cancelTask(String taskId, boolean waitFinish) throws KLMException {
                return this.spi.cancelTask(taskId, waitFinish);
        }
        public KLMSchedulerTaskStatus suspendTask(String taskId) throws KLMException {
                return this.spi.suspendTask(taskId);
        }
        public KLMSchedulerTaskStatus resumeTask(String taskId) throws KLMException {
                return this.spi.resumeTask(taskId);
        }

}
