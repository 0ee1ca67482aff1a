/*
 * Wraps a naming failure of the data store as its cause; the data source name is set afterwards.
 */
package com.ibm.tklm.common.exception.db.dao;

public class DataStoreNamingException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public DataStoreNamingException(Throwable cause) {
		super(cause);
	}

	private String dataSourceName;

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
}
