package com.ibm.tklm.server.scheduler;

import com.ibm.websphere.scheduler.BeanTaskInfo;
import com.ibm.websphere.scheduler.Scheduler;
import com.ibm.websphere.scheduler.TaskHandlerHome;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class SchedulerUtils {

	private static final String SCHEDULER_JNDI_NAME = "sched/sklmScheduler";

	private static final String TASK_HANDLER_EJB_JNDI_NAME = "ejb/com/ibm/tklm/server/scheduler/handlers/ScheduledTaskHandlerHome";

	/**
	 * Cached after the first successful lookup and reused for the life of the class; a null value
	 * forces a fresh JNDI lookup.
	 */
	private static TaskHandlerHome _taskHandlerHome = null;

	private static Scheduler _scheduler = null;

	/**
	 * Gets EJB object from the specified jndi name. If haveClass is not null, it
	 * assumes home interface has been specified and does narrowing of the
	 * returned object.
	 */
	private static Object lookup(Hashtable env, String jndiName, Class haveClass)
			throws NamingException {
		// Use the current context for lookup
		InitialContext initialContext = new InitialContext(env);
		try {
			Object obj = initialContext.lookup(jndiName);
			// Only classes extending Remote are narrowed; any other class, or a null class,
			// returns the raw lookup result.
			if (haveClass != null && Remote.class.isAssignableFrom(haveClass)) {
				obj = PortableRemoteObject.narrow(obj, haveClass);
			}
			return obj;
		} finally {
			// close the current context
			initialContext.close();
		}
	}

	/**
	 * Looks up and returns the Scheduler JNDI object.
	 */
	public static Scheduler lookupScheduler() throws NamingException {
		if (testScheduler()) {
			return _scheduler;
		} else {
			// A null environment makes the lookup use the default naming context.
			_scheduler = (Scheduler) lookup(null, SCHEDULER_JNDI_NAME, null);
		}
		return _scheduler;
	}

	/**
	 * looks for and returns a cached instance of the task handler
	 */
	public static TaskHandlerHome lookupTaskHandlerHome()
			throws NamingException {
		if (testTaskHandlerHome()) {
			return _taskHandlerHome;
		} else {
			_taskHandlerHome = (TaskHandlerHome) lookup(null,
					TASK_HANDLER_EJB_JNDI_NAME, TaskHandlerHome.class);
		}
		return _taskHandlerHome;
	}

	/**
	 * Tests the bean instance to see if it is a valid instance or not.
	 */
	private static boolean testScheduler() {
		if (_scheduler == null) {
			return false;
		} else {
			try {
				// arbitrarily do some work
				_scheduler.createTaskInfo(BeanTaskInfo.class);
				return true;
			} catch (Throwable e) {
				return false;
			}
		}
	}

	/**
	 * Tests the instance to see if it is a valid instance or not.
	 */
	private static boolean testTaskHandlerHome() {
		// This only checks for null, so once a home is cached it is never looked up again.
		if (_taskHandlerHome == null) {
			return false;
		} else {
			return true;
		}
	}
}
