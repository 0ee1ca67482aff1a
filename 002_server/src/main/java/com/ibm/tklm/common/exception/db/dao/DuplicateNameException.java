/*
 * A data store failure with no message id or details of its own.
 */
package com.ibm.tklm.common.exception.db.dao;

public class DuplicateNameException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;
}
