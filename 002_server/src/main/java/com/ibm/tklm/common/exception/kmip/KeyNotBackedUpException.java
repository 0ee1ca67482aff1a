package com.ibm.tklm.common.exception.kmip;

public class KeyNotBackedUpException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public KeyNotBackedUpException() {
		super();
	}
	public KeyNotBackedUpException(String messageID) {
		super(messageID);
	}
	public KeyNotBackedUpException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public KeyNotBackedUpException(Throwable cause) {
		super(cause);
	}
}
