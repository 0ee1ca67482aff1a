package com.ibm.tklm.common.exception.db.dao;

public class TooManyValuesException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public TooManyValuesException() {
		super();
	}
	public TooManyValuesException(String messageID) {
		super(messageID);
	}
	public TooManyValuesException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public TooManyValuesException(Throwable cause) {
		super(cause);
	}
}
