package com.ibm.tklm.common.exception.db.dao;

public class ObjectDoesNotExistException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;
}
