package com.ibm.tklm.common.exception.db.dao;

public class PreexistingAttributeException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public PreexistingAttributeException() {
		super();
	}
	public PreexistingAttributeException(String messageID) {
		super(messageID);
	}
	public PreexistingAttributeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public PreexistingAttributeException(Throwable cause) {
		super(cause);
	}
}
