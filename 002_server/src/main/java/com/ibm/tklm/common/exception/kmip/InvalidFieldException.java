/*
 * KMIP failure for a bad field; the constructors pass nothing, a message id, a message id with
 * tokens, or a cause to KMIPException.
 */
package com.ibm.tklm.common.exception.kmip;

public class InvalidFieldException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public InvalidFieldException() {
		super();
	}

	public InvalidFieldException(String messageID) {
		super(messageID);
	}

	public InvalidFieldException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public InvalidFieldException(Throwable cause) {
		super(cause);
	}
}
