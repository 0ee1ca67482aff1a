/*
 * Stand-in for the host scheduler's task handler home: the scheduler stand-in fires a task by
 * home.create().process(status).
 */
package com.ibm.websphere.scheduler;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface TaskHandlerHome {

	TaskHandler create() throws CreateException, RemoteException;
}
