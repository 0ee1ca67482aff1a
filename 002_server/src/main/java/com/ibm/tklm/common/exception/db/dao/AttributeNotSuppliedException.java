package com.ibm.tklm.common.exception.db.dao;

public class AttributeNotSuppliedException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public AttributeNotSuppliedException() {
		super();
	}
	public AttributeNotSuppliedException(String messageID) {
		super(messageID);
	}
	public AttributeNotSuppliedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public AttributeNotSuppliedException(Throwable cause) {
		super(cause);
	}
}
