/*
 * A data store failure whose message id and tokens come from the caller unchanged.
 */
package com.ibm.tklm.common.exception.db.dao;

public class PreexistingAttributeException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public PreexistingAttributeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}
}
