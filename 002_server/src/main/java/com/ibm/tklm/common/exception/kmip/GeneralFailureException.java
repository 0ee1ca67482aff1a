/*
 * KMIP failure built from a message id and tokens, or wrapping the cause it reports.
 */
package com.ibm.tklm.common.exception.kmip;

public class GeneralFailureException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public GeneralFailureException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public GeneralFailureException(Throwable cause) {
		super(cause);
	}
}
