/*
 * A data store failure holding a database product and version, both set after construction and
 * null until then.
 */
package com.ibm.tklm.common.exception.db.dao;

public class RdbmsNotSupportedException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	private String databaseProduct;

	public void setDatabaseProduct(String databaseProduct) {
		this.databaseProduct = databaseProduct;
	}

	private String databaseVersion;

	public void setDatabaseVersion(String databaseVersion) {
		this.databaseVersion = databaseVersion;
	}
}
