/*
 * KMIP failure for a denied request, made bare or from a message id with its tokens.
 */
package com.ibm.tklm.common.exception.kmip;

public class AuthorizationException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
		super();
	}

	public AuthorizationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
}
