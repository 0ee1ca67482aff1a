/*
 * Each create call builds a new ScheduledTaskHandlerBean and hands it out behind a dynamic proxy
 * of the scheduler's TaskHandler interface. The proxy gives identity equals and hashCode, answers
 * null to every other method except process, and passes process to the bean by reflection.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.websphere.scheduler.TaskHandler;
import com.ibm.websphere.scheduler.TaskHandlerHome;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.ejb.CreateException;

/**
 * The home bound at ejb/com/ibm/tklm/server/scheduler/handlers/ScheduledTaskHandlerHome: each create makes a
 * ScheduledTaskHandlerBean (setSessionContext, ejbCreate) and returns a TaskHandler that forwards process to it.
 */
public class ScheduledTaskHandlerHome implements TaskHandlerHome {

	public TaskHandler create() throws CreateException {
		final ScheduledTaskHandlerBean bean = new ScheduledTaskHandlerBean();
		// There is no session context; the bean is set up in container order, context first and
		// then ejbCreate.
		bean.setSessionContext(null);
		bean.ejbCreate();
		return (TaskHandler) Proxy.newProxyInstance(TaskHandler.class.getClassLoader(), new Class[] { TaskHandler.class },
				(proxy, method, args) -> {
					if ("equals".equals(method.getName()) && method.getParameterCount() == 1) {
						return proxy == args[0];
					}
					if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) {
						return System.identityHashCode(proxy);
					}
					if (!"process".equals(method.getName())) {
						return null;
					}
					try {
						// The method is found by the interface method's parameter types, so the
						// bean needs a public process with exactly those types.
						return bean.getClass().getMethod("process", method.getParameterTypes()).invoke(bean, args);
					} catch (InvocationTargetException e) {
						// The bean's own exception is rethrown in place of the reflection wrapper,
						// so callers see what process threw.
						throw e.getCause();
					}
				});
	}
}
