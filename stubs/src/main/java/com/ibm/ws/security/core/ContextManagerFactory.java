/*
 * Stand-in for the host's security context manager: one server subject (principal "server") and actions
 * run under a given subject, which WSSubject then reports for the running thread.
 */
package com.ibm.ws.security.core;

import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.security.auth.Subject;

/**
 * Keeps one fixed read-only server subject whose only principal is "server", with empty credential
 * sets, and tracks the run-as subject per thread, restoring the previous one after each action.
 */
public class ContextManagerFactory {

	private static final ContextManagerFactory instance = new ContextManagerFactory();

	private final Subject serverSubject = new Subject(true, Collections.singleton(new WSPrincipalImpl("server")), Collections.emptySet(),
			Collections.emptySet());

	private final ThreadLocal<Subject> runAsSubject = new ThreadLocal<Subject>();

	public static ContextManagerFactory getInstance() {
		return instance;
	}

	public Subject getServerSubject() throws WSSecurityException {
		return serverSubject;
	}

	public Subject getRunAsSubject() {
		return runAsSubject.get();
	}

	public Object runAsSpecified(Subject subject, PrivilegedAction action) {
		Subject previous = runAsSubject.get();
		runAsSubject.set(subject);
		try {
			return action.run();
		} finally {
			runAsSubject.set(previous);
		}
	}

	public Object runAsSpecified(Subject subject, PrivilegedExceptionAction action) throws PrivilegedActionException {
		Subject previous = runAsSubject.get();
		runAsSubject.set(subject);
		try {
			return action.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new PrivilegedActionException(e);
		} finally {
			runAsSubject.set(previous);
		}
	}

	public Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
		return runAsSpecified(serverSubject, action);
	}
}
