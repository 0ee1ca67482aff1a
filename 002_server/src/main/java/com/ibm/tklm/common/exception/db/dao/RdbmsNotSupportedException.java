package com.ibm.tklm.common.exception.db.dao;

public class RdbmsNotSupportedException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public RdbmsNotSupportedException() {
		super();
	}
	public RdbmsNotSupportedException(String messageID) {
		super(messageID);
	}
	public RdbmsNotSupportedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public RdbmsNotSupportedException(Throwable cause) {
		super(cause);
	}

	private String databaseProduct;

	public void setDatabaseProduct(String databaseProduct) {
		this.databaseProduct = databaseProduct;
	}

	private String databaseVersion;

	public void setDatabaseVersion(String databaseVersion) {
		this.databaseVersion = databaseVersion;
	}
}
