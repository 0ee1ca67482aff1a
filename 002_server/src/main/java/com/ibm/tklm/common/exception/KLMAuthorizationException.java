/*
 * An authorization failure whose constructors pass straight to KLMException. A KLMException cause
 * therefore lends its message id and tokens, as there.
 */
package com.ibm.tklm.common.exception;

/** The user may not do the operation. */
public class KLMAuthorizationException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KLMAuthorizationException(String messageID) {
		super(messageID);
	}

	public KLMAuthorizationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KLMAuthorizationException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KLMAuthorizationException(Throwable cause) {
		super(cause);
	}
}
