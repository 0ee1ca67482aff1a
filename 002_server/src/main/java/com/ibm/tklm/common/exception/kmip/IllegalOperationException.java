/*
 * KMIP failure for a refused operation, made bare or from a message id and tokens.
 */
package com.ibm.tklm.common.exception.kmip;

public class IllegalOperationException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public IllegalOperationException() {
		super();
	}

	public IllegalOperationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
}
