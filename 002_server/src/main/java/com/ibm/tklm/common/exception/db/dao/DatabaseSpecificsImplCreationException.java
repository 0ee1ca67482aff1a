/*
 * A data store failure with no message id of its own. It holds a database name, a database version
 * and an implementation class name, each set after construction and null until then.
 */
package com.ibm.tklm.common.exception.db.dao;

public class DatabaseSpecificsImplCreationException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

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
