/*
 * Data store error raised with only a message id, which is passed to the superclass.
 */
package com.ibm.tklm.common.exception.db.dao;

public class TooManyValuesException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public TooManyValuesException(String messageID) {
		super(messageID);
	}
}
