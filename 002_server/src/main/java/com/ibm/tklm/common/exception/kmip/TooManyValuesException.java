/*
 * KMIP failure for too many values, built from a message id and tokens.
 */
package com.ibm.tklm.common.exception.kmip;

public class TooManyValuesException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public TooManyValuesException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
}
