/*
 * A data store failure holding the type found and the types expected, both set after construction;
 * the array is kept as passed.
 */
package com.ibm.tklm.common.exception.db.dao;

public class InvalidEntityTypeException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	private int foundType;

	public void setFoundType(int foundType) {
		this.foundType = foundType;
	}

	private int[] expectedTypes;

	public void setExpectedTypes(int[] expectedTypes) {
		this.expectedTypes = expectedTypes;
	}
}
