/*
 * Stand-in for the host's subject access: the subject that ContextManagerFactory.runAsSpecified runs the
 * current thread's action under, or null outside such an action. There is no container sign-in here, so
 * the caller subject is that same subject.
 */
package com.ibm.websphere.security.auth;

import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import javax.security.auth.Subject;

public class WSSubject {

	public static Subject getCallerSubject() throws WSSecurityException {
		return ContextManagerFactory.getInstance().getRunAsSubject();
	}

	public static Subject getRunAsSubject() throws WSSecurityException {
		return ContextManagerFactory.getInstance().getRunAsSubject();
	}
}
