package com.ibm.tklm.common.exception.db.dao;

/** No object of the store has the uuid or name asked for: CTGKM3040E names it. */
public class ObjectDoesNotExistException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public ObjectDoesNotExistException() {
		super("CTGKM3040E");
	}

	public Object[] getTokens() {
		return new Object[] { objectUUID != null ? objectUUID : objectName };
	}
}
