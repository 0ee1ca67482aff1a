package com.ibm.tklm.common.exception.db.dao;

public class ObjectDoesNotExistException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public ObjectDoesNotExistException() {
		super();
	}
	public ObjectDoesNotExistException(String messageID) {
		super(messageID);
	}
	public ObjectDoesNotExistException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public ObjectDoesNotExistException(Throwable cause) {
		super(cause);
	}
}
