/*
 * A data store failure wrapping a connection cause; the data source name is set afterwards and
 * reads null until then.
 */
package com.ibm.tklm.common.exception.db.dao;

public class BadConnectionException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public BadConnectionException(Throwable cause) {
		super(cause);
	}

	private String dataSourceName;

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}
}
