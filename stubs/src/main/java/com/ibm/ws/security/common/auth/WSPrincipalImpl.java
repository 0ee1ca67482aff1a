/*
 * Stand-in for the host's user principal, as held by the subjects of the security context stand-in.
 */
package com.ibm.ws.security.common.auth;

import java.security.Principal;

public class WSPrincipalImpl implements Principal {

	private final String userName;

	public WSPrincipalImpl(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public String getName() {
		return userName;
	}
}
