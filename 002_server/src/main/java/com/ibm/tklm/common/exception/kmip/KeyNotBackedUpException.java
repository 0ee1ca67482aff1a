/*
 * KMIP failure raised from a message id and its tokens only.
 */
package com.ibm.tklm.common.exception.kmip;

public class KeyNotBackedUpException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public KeyNotBackedUpException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
}
