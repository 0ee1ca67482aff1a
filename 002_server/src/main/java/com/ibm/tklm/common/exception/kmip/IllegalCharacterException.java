package com.ibm.tklm.common.exception.kmip;

public class IllegalCharacterException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public IllegalCharacterException() {
		super();
	}
	public IllegalCharacterException(String messageID) {
		super(messageID);
	}
	public IllegalCharacterException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public IllegalCharacterException(Throwable cause) {
		super(cause);
	}
}
