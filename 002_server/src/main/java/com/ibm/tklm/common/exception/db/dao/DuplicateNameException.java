package com.ibm.tklm.common.exception.db.dao;

public class DuplicateNameException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public DuplicateNameException() {
		super();
	}
	public DuplicateNameException(String messageID) {
		super(messageID);
	}
	public DuplicateNameException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public DuplicateNameException(Throwable cause) {
		super(cause);
	}
}
