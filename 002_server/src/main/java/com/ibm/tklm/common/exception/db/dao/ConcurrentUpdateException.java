/*
 * A data store failure holding the version in the store and the one in the update request, both
 * set afterwards and 0 until then.
 */
package com.ibm.tklm.common.exception.db.dao;

public class ConcurrentUpdateException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	private int versionInStore;

	public void setVersionInStore(int versionInStore) {
		this.versionInStore = versionInStore;
	}

	private int versionInUpdateRequest;

	public void setVersionInUpdateRequest(int versionInUpdateRequest) {
		this.versionInUpdateRequest = versionInUpdateRequest;
	}
}
