/*
 * Session bean that the scheduler calls with a TaskStatus; its process method splits the task name
 * into type, name and details. For the TEST type it only logs the task. For any other type it
 * loads the handler class by reflection, creates it with its no-argument constructor and calls its
 * four-String process method. Each reflection failure, and any exception thrown by the handler, is
 * traced and rethrown as a KLMException with key CTGKM1000E and parameters task id, type, name and
 * cause message. ejbCreate must run before a failure is handled, because it builds the message
 * resource that formats those traces.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.websphere.scheduler.TaskStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This task handler will centralize and control all activities of the scheduler to determine which
 * method to call to do the task
 */

public class ScheduledTaskHandlerBean implements SessionBean 
{
	/**
	 * Source name passed to every trace call in this bean.
	 */
	private static final String CLASS_NAME = ScheduledTaskHandlerBean.class.getName();

	/**
	 * KMSDebug object.
	 */
	private static final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Fixed serialization id so that serialized instances stay compatible.
     */
    static final long serialVersionUID = 3206093459760846163L;

    /**
     * Stored by the container through setSessionContext; this class only hands it back through the
     * getter.
     */
    private SessionContext mySessionCtx;
    
    /**
     * Together with HANDLERS_CLASS_SUFFIX this forms every handler class name, so changing either
     * one breaks lookup of all handlers.
     */
    public static final String HANDLERS_PKG_NAME = "com.ibm.tklm.server.scheduler.handlers"; //$NON-NLS-1$
    
    public static final String HANDLERS_CLASS_SUFFIX = "TaskHandler"; //$NON-NLS-1$
    
    /**
     * The single message key used for every dispatch failure below.
     */
    private static final String CTGKM1000E = "CTGKM1000E"; //$NON-NLS-1$
    
    /**
     * Stays null until ejbCreate runs; the error paths dereference it.
     */
    private PropertyResource resource = null;

	public SessionContext getSessionContext() 
	{
		return mySessionCtx;
	}

	public void setSessionContext(SessionContext aContext) 
	{
		mySessionCtx = aContext;	
	}

    public void ejbCreate() throws CreateException 
    {
    	resource = new PropertyResource("com.ibm.tklm.messages.");
    	// Fixed to US so traced error text does not depend on the server locale.
    	resource.setLocale(Locale.US);
    }

	/**
	 * The bean holds no resources that need saving or freeing across passivation or removal.
	 */
	public void ejbActivate() {}

	public void ejbPassivate() {}

	public void ejbRemove() {}
	
    /**
     * This method will make the determination about which main
     * type of task is to be executed using the task name
     * and finds the correct method for the delegated handler
     * then invokes the appropriate method on the delegated handler
     * class.
     * 
     * 	Uses reflection to create the call
     * 	using the pattern below
     * 
	 *   Example:      LTO_DEFAULT_SYSTEM_ROLLOVER
	 *
	 *				Will map to a handler package named com.ibm.tklm.server.scheduler.handlers (HANDLERS_PKG_NAME)
	 *				That has a handler class 1:1 with the TASK TYPE and the HANDLERS_CLASS_SUFFIX
	 *
	 *				i.e. 
	 *				 class name will be LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler
	 *
	 *				  AND
	 *				  MUST have a process(String, String, String, String) method implementation in the class 
     * 
     * @throws KLMException
     */

    public void process (TaskStatus taskStat) throws KLMException
    {
    	debug.entry("scheduler", CLASS_NAME, "process", new Object[]{taskStat.getName()});
    	
		String taskName = taskStat.getName();
		// The task name has the form "|<type>|<name>|<details>". Empty parts are kept, so "|A||B"
		// gives type "A", an empty name and details "B"; empty details stay null.
		String[] tokens = taskName.split("\\|", 4);

		// The id comes from the scheduler's TaskStatus, not from the name string.
		String taskId = taskStat.getTaskId();
		// Each field stays null when the name has too few '|'-separated parts.
		String taskType = null;
		String taskNameStr = null;
		String taskDetails = null;

		// tokens[0] is the text before the first '|', which is ignored.
		if (tokens.length > 1) {
			taskType = tokens[1];
		}

		if (tokens.length > 2) {
			taskNameStr = tokens[2];
		}

		if (tokens.length > 3 && tokens[3].length() > 0) {
			taskDetails = tokens[3];
		}

		debug.trace("scheduler", CLASS_NAME, "process",
				"taskId: " + taskId + "\n\ttaskType: " + taskType
						+ "\n\ttaskName: " + taskNameStr + "\n\ttaskDetails: "
						+ taskDetails);		
	
	    // If the name contains no '|', taskType stays null and this call throws
	    // NullPointerException.
	    if(taskType.equals(KLMSchedulerTask.TASK_TYPE.TEST.name()))
	    {
	    	// The TEST type only writes to standard output and the trace; no handler is loaded.
	    	System.out.println("taskId: " + taskId + "\n\tname: " + taskName);
			debug.trace("scheduler", CLASS_NAME, "process", "Test Task Handler" +
				"\n\ttaskId: " + taskId +
				"\n\ttaskType: " + taskType + 
				"\n\ttaskName: " + taskNameStr +
				"\n\ttaskDetails: " + taskDetails
					);
	    }	
	    else
	    {
			try {
				// The type token is used verbatim in the class name, so its case and spelling must
				// match the handler class exactly.
				Class<?> handlerCls = Class
					.forName(HANDLERS_PKG_NAME + "." + taskType + HANDLERS_CLASS_SUFFIX);
				// Creates a fresh handler for every task, so per-instance fields such as a
				// handler's validity flag start from their initial values on each run.
				Object handlerObj = handlerCls.newInstance();
				// getMethod finds only a public process method whose four parameters are all
				// String.
				Method method = handlerCls.getMethod("process", new Class[] {			
						String.class, String.class, String.class, String.class});
				// taskDetails may be null here when the name had no details part.
				method.invoke(handlerObj, taskId, taskType, taskNameStr,
						taskDetails);
			} catch (ClassNotFoundException cnfe) {
				String methodName = "process"; //$NON-NLS-1$
				String msg = "No handler class found for task with id {0}"; //$NON-NLS-1$
				Object[] parms = new Object[] { taskId };
				
				debug.trace("scheduler", CLASS_NAME, methodName, msg, parms);
				

				// Every failure uses the same key; the cause text in the last parameter tells the
				// cases apart.
				String messagebundle = CTGKM1000E;
				
				parms = new Object[]{taskId, taskType, taskNameStr, cnfe.getLocalizedMessage()};
				debug.trace("scheduler", CLASS_NAME, methodName, "taskId: " + taskId, cnfe);
				debug.trace("scheduler", CLASS_NAME, methodName, this.resource.getFormattedString(messagebundle, parms));

				// Rethrown so the scheduler sees the task as failed rather than finished.
				throw new KLMException(messagebundle, parms);
			} catch (IllegalAccessException iae) {
				String methodName = "process"; //$NON-NLS-1$
				String msg = "Invalid handler class defined for task with id {0}"; //$NON-NLS-1$
				Object[] parms = new Object[] { taskId };
				
				debug.trace("scheduler", CLASS_NAME, methodName, msg, parms);
				

				String messagebundle = CTGKM1000E;
				
				parms = new Object[]{taskId, taskType, taskNameStr, iae.getLocalizedMessage()};
				debug.trace("scheduler", CLASS_NAME, methodName, "taskId: " + taskId, iae);
				debug.trace("scheduler", CLASS_NAME, methodName, this.resource.getFormattedString(messagebundle, parms));

				throw new KLMException(messagebundle, parms);
			} catch (InstantiationException ie) {
				String methodName = "process"; //$NON-NLS-1$
				String msg = "Invalid or missing default task handler class constructor for task with id {0}"; //$NON-NLS-1$
				Object[] parms = new Object[] { taskId };
				
				debug.trace("scheduler", CLASS_NAME, methodName, msg, parms);
				

				String messagebundle = CTGKM1000E;
				
				parms = new Object[]{taskId, taskType, taskNameStr, ie.getLocalizedMessage()};
				debug.trace("scheduler", CLASS_NAME, methodName, "taskId: " + taskId, ie);
				debug.trace("scheduler", CLASS_NAME, methodName, this.resource.getFormattedString(messagebundle, parms));

				throw new KLMException(messagebundle, parms);
			} catch (SecurityException se) {
				String methodName = "process"; //$NON-NLS-1$
				String msg = "Security violation while invoking task handler for task with id {0}"; //$NON-NLS-1$
				Object[] parms = new Object[] { taskId };
				
				debug.trace("scheduler", CLASS_NAME, methodName, msg, parms);
				

				String messagebundle = CTGKM1000E;
				
				parms = new Object[]{taskId, taskType, taskNameStr, se.getLocalizedMessage()};
				debug.trace("scheduler", CLASS_NAME, methodName, "taskId: " + taskId, se);
				debug.trace("scheduler", CLASS_NAME, methodName, this.resource.getFormattedString(messagebundle, parms));

				throw new KLMException(messagebundle, parms);
			} catch (NoSuchMethodException nsme) {
				String methodName = "process"; //$NON-NLS-1$
				String msg = "Incorrect or missing \"process\" method on task handler for task with id {0}"; //$NON-NLS-1$
				Object[] parms = new Object[] { taskId };
				
				debug.trace("scheduler", CLASS_NAME, methodName, msg, parms);
				

				String messagebundle = CTGKM1000E;
				
				parms = new Object[]{taskId, taskType, taskNameStr, nsme.getLocalizedMessage()};
				debug.trace("scheduler", CLASS_NAME, methodName, "taskId: " + taskId, nsme);
				debug.trace("scheduler", CLASS_NAME, methodName, this.resource.getFormattedString(messagebundle, parms));

				throw new KLMException(messagebundle, parms);
			} catch (IllegalArgumentException iae) {
				String methodName = "process"; //$NON-NLS-1$
				String msg = "Invalid or missing argument on task handler for task with id {0}"; //$NON-NLS-1$
				Object[] parms = new Object[] { taskId };
				
				debug.trace("scheduler", CLASS_NAME, methodName, msg, parms);
				

				String messagebundle = CTGKM1000E;
				
				parms = new Object[]{taskId, taskType, taskNameStr, iae.getLocalizedMessage()};
				debug.trace("scheduler", CLASS_NAME, methodName, "taskId: " + taskId, iae);
				debug.trace("scheduler", CLASS_NAME, methodName, this.resource.getFormattedString(messagebundle, parms));

				throw new KLMException(messagebundle, parms);
			} catch (InvocationTargetException ite) {
				String methodName = "process"; //$NON-NLS-1$
				String msg = "Unexpected exception occurred while invoking \"process\" method on task handler for task with id {0}"; //$NON-NLS-1$
				Object[] parms = new Object[] { taskId };
				
				debug.trace("scheduler", CLASS_NAME, methodName, msg, parms);
				

				String messagebundle = CTGKM1000E;
				
				// The handler's own exception message is used, not that of the reflection wrapper,
				// so the real cause shows up in the message.
				parms = new Object[]{taskId, taskType, taskNameStr, ite.getTargetException().getLocalizedMessage()};
				debug.trace("scheduler", CLASS_NAME, methodName, "taskId: " + taskId, ite);
				debug.trace("scheduler", CLASS_NAME, methodName, this.resource.getFormattedString(messagebundle, parms));
				throw new KLMException(messagebundle, parms);
			}
	    }	
	    
	    // Reached only after a TEST task or a handler call that returned normally; every failure
	    // path throws before this line.
	    debug.exit("scheduler", CLASS_NAME, "process");
    }
}
