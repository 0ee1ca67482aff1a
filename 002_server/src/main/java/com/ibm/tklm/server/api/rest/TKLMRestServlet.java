/*
 * Extends the WebSphere JAX-RS servlet to run UserSessionCleanerTask over the servlet context from
 * init until destroy.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.websphere.jaxrs.server.IBMRestServlet;

import java.util.Timer;

import javax.servlet.ServletException;

public class TKLMRestServlet extends IBMRestServlet {

	private Timer userSessionCleaner;

	public TKLMRestServlet() {
		super();	
	}

	@Override
	public void init() throws ServletException {
		super.init();
		userSessionCleaner = new Timer();		
		// run every once in a minute after the initial delay of 1ms
		userSessionCleaner.schedule(new UserSessionCleanerTask(getServletConfig().getServletContext()), 1, 60000);	
	}

	@Override
	public void destroy() {
		// Cancelling stops the timer thread, which would otherwise keep running the task after the
		// servlet is removed.
		if (userSessionCleaner != null) {
			userSessionCleaner.cancel();
		}
		super.destroy();
	}
}
