package com.ibm.tklm.keyserver.ekm.logic;

import java.security.PrivilegedExceptionAction;

/**
 * Runs the request loop of a RequestHandler under the subject it is given to.
 */
class RunAsTask implements PrivilegedExceptionAction {
	final RequestHandler owner;

	RunAsTask(RequestHandler owner) {
		this.owner = owner;
	}

	public Object run() throws Exception {
		owner.processRequests();
		return null;
	}
}
