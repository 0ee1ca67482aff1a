package com.ibm.tklm.common.exception.db.dao;

public class GroupDeleteException extends EntityDeleteException {

	private static final long serialVersionUID = 1L;

	public GroupDeleteException() {
		super();
	}
	public GroupDeleteException(String messageID) {
		super(messageID);
	}
	public GroupDeleteException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public GroupDeleteException(Throwable cause) {
		super(cause);
	}
}
