package com.ibm.tklm.common.exception.db.dao;

/** A value the operation needs is missing: the table and column, the entity and the operation. */
public class AttributeNotFoundException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public AttributeNotFoundException(String column, String entity, String operation) {
		super("CTGKM0956E", new Object[] { column, entity, operation });
	}
}
