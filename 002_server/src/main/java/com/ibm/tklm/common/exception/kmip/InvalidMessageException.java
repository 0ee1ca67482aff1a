package com.ibm.tklm.common.exception.kmip;

public class InvalidMessageException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public InvalidMessageException() {
		super();
	}
	public InvalidMessageException(String messageID) {
		super(messageID);
	}
	public InvalidMessageException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public InvalidMessageException(Throwable cause) {
		super(cause);
	}
}
