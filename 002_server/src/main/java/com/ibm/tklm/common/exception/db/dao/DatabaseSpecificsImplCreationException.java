package com.ibm.tklm.common.exception.db.dao;

public class DatabaseSpecificsImplCreationException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public DatabaseSpecificsImplCreationException() {
		super();
	}
	public DatabaseSpecificsImplCreationException(String messageID) {
		super(messageID);
	}
	public DatabaseSpecificsImplCreationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
	public DatabaseSpecificsImplCreationException(Throwable cause) {
		super(cause);
	}

	private String databaseName;

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	private String databaseVersion;

	public void setDatabaseVersion(String databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	private String implementationClassName;

	public void setImplementationClassName(String implementationClassName) {
		this.implementationClassName = implementationClassName;
	}
}
