package com.ibm.tklm.common.exception.kmip;

public class ObjectArchivedException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public ObjectArchivedException() {
		super();
	}
	public ObjectArchivedException(String messageID) {
		super(messageID);
	}
	public ObjectArchivedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public ObjectArchivedException(Throwable cause) {
		super(cause);
	}
}
