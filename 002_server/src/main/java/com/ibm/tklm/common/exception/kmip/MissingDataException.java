package com.ibm.tklm.common.exception.kmip;

public class MissingDataException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public MissingDataException() {
		super();
	}
	public MissingDataException(String messageID) {
		super(messageID);
	}
	public MissingDataException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public MissingDataException(Throwable cause) {
		super(cause);
	}
}
