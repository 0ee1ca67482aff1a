package com.ibm.tklm.common.exception.db;

import com.ibm.tklm.common.exception.KLMException;

/** A restore of the database failed; the exception type tells which step. */
public class RestoreException extends KLMException {

	private static final long serialVersionUID = 1L;

	private int exceptionType;

	public RestoreException(String messageID) {
		super(messageID);
	}

	public RestoreException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public RestoreException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}
}
