/*
 * A data store failure built from a message id, with an integer type that callers set afterwards
 * with setExceptionType; it stays 0 until set.
 */
package com.ibm.tklm.common.exception.db.dao;

/** A backup of the database failed; the exception type tells why. */
public class BackupException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * Codes, 0 to 4, for setExceptionType; 0 equals the default type.
	 */
	public final int DBNAME = 0;
	public final int BACKUPDIR = 1;
	public final int ONLINE_BACK_NOT_ENABLED = 2;
	public final int INVALIDPATH = 3;
	public final int NODISKSPACE = 4;

	private int exceptionType;

	public BackupException(String messageID) {
		super(messageID);
	}

	public BackupException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}
}
