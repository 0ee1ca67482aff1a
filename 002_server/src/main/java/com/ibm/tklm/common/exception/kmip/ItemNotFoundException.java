/*
 * KMIP failure for a missing item, made bare, from a message id and tokens, or from a cause.
 */
package com.ibm.tklm.common.exception.kmip;

public class ItemNotFoundException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException() {
		super();
	}

	public ItemNotFoundException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public ItemNotFoundException(Throwable cause) {
		super(cause);
	}
}
