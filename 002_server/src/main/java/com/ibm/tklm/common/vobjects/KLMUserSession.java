package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The caller of a service: the user name, whether the caller is the privileged server itself, and
 * for a KMIP client its credentials.
 */
public class KLMUserSession {
	private String username;
	private String userUniqueID;
	private boolean privilegedCaller;
	private Object creds;

	public KLMUserSession() {
	}

	public KLMUserSession(String username, boolean privilegedCaller) {
		this.username = username;
		this.userUniqueID = username;
		this.privilegedCaller = privilegedCaller;
	}

	/** A session of a sign-in that expires at expiration: its unique id tells it from later ones. */
	public KLMUserSession(String username, long expiration, boolean privilegedCaller) throws KLMException {
		this(username, privilegedCaller);
		this.userUniqueID = username + ":" + expiration;
	}

	public String getUsername() {
		return username;
	}

	public String getUserUniqueID() {
		return userUniqueID;
	}

	public boolean isPrivilegedCaller() {
		return privilegedCaller;
	}

	public Object getCreds() {
		return creds;
	}

	public void setCreds(Object creds) {
		this.creds = creds;
	}

	public String toString() {
		return username;
	}
}
