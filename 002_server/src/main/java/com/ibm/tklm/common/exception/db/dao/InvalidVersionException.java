package com.ibm.tklm.common.exception.db.dao;

public class InvalidVersionException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public InvalidVersionException() {
		super();
	}
	public InvalidVersionException(String messageID) {
		super(messageID);
	}
	public InvalidVersionException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public InvalidVersionException(Throwable cause) {
		super(cause);
	}

	private int version;

	public void setVersion(int version) {
		this.version = version;
	}
}
