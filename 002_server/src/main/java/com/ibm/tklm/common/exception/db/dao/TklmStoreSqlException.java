/*
 * Wraps an SQL failure as its cause, so the cause's localized message becomes the message id
 * unless the cause is a KLMException. The error code, SQL state and the database's localized
 * message are set afterwards.
 */
package com.ibm.tklm.common.exception.db.dao;

public class TklmStoreSqlException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public TklmStoreSqlException(Throwable cause) {
		super(cause);
	}

	private int errorCode;

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	private String sqlState;

	public void setSqlState(String sqlState) {
		this.sqlState = sqlState;
	}

	private String localizedRdbmsMessage;

	public void setLocalizedRdbmsMessage(String localizedRdbmsMessage) {
		this.localizedRdbmsMessage = localizedRdbmsMessage;
	}
}
