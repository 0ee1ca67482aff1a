/*
 * Base of the KMIP failures in this package; each constructor hands its message id, tokens or
 * cause unchanged to KLMException, and each subclass picks which of these forms it offers.
 */
package com.ibm.tklm.common.exception.kmip;

import com.ibm.tklm.common.exception.KLMException;

/** Failure of a KMIP operation. */
public class KMIPException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KMIPException() {
		super();
	}

	public KMIPException(String messageID) {
		super(messageID);
	}

	public KMIPException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KMIPException(Throwable cause) {
		super(cause);
	}
}
