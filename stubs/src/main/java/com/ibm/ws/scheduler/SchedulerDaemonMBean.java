/*
 * Stand-in for the host's scheduler admin MBean (type=WASScheduler) operations that the admin adapter
 * invokes through AdminService; implemented by SchedulerDaemon.
 */
package com.ibm.ws.scheduler;

public interface SchedulerDaemonMBean {

	void stopDaemon();

	void startDaemon(Integer interval);
}
