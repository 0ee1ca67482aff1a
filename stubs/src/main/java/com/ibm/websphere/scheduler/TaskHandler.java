/*
 * Stand-in for the host scheduler's task handler: the bean that a firing task calls.
 */
package com.ibm.websphere.scheduler;

import java.rmi.RemoteException;

public interface TaskHandler {

	void process(TaskStatus status) throws RemoteException;
}
