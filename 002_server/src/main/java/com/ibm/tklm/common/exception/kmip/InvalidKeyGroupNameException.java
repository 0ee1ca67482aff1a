package com.ibm.tklm.common.exception.kmip;

public class InvalidKeyGroupNameException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public InvalidKeyGroupNameException() {
		super();
	}
	public InvalidKeyGroupNameException(String messageID) {
		super(messageID);
	}
	public InvalidKeyGroupNameException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public InvalidKeyGroupNameException(Throwable cause) {
		super(cause);
	}
}
