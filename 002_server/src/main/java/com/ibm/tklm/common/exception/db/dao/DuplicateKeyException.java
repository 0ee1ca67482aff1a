/*
 * Wraps its cause; the table name concerned is set afterwards and stays null until then.
 */
package com.ibm.tklm.common.exception.db.dao;

public class DuplicateKeyException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public DuplicateKeyException(Throwable cause) {
		super(cause);
	}

	private String tableName;

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
