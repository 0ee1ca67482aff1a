/*
 * A data store failure holding one version number, set after construction.
 */
package com.ibm.tklm.common.exception.db.dao;

public class InvalidVersionException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	private int version;

	public void setVersion(int version) {
		this.version = version;
	}
}
