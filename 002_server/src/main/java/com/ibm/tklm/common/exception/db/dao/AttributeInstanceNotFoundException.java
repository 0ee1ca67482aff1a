package com.ibm.tklm.common.exception.db.dao;

/**
 * The object has no value of the attribute (at the index, null for a single-valued attribute);
 * tokens: attribute, index, object uuid, object name, operation.
 */
public class AttributeInstanceNotFoundException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public AttributeInstanceNotFoundException(Integer index, String uuid, String name, String attrName, String methodName) {
		super("CTGKM0957E", new Object[] { attrName, index, uuid, name, methodName });
	}
}
