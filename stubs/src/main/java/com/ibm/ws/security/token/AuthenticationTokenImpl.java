/*
 * Stand-in for the host's security token AuthenticationTokenImpl that a subject may carry as private credential.
 * The stand-ins of this host put no tokens in subjects (no container sign-in), so none is made here.
 */
package com.ibm.ws.security.token;

public class AuthenticationTokenImpl {

	private final long expiration;

	public AuthenticationTokenImpl(long expiration) {
		this.expiration = expiration;
	}

	public long getExpiration() {
		return expiration;
	}
}
