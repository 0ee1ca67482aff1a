package com.ibm.tklm.common.exception.db.dao;

public class EntityExistsInOtherGroupsException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public EntityExistsInOtherGroupsException() {
		super();
	}
	public EntityExistsInOtherGroupsException(String messageID) {
		super(messageID);
	}
	public EntityExistsInOtherGroupsException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public EntityExistsInOtherGroupsException(Throwable cause) {
		super(cause);
	}
}
