package com.ibm.tklm.common.exception.db.dao;

/** A key group may not have the name of a key alias; tokens: the name. */
public class KeyGroupCannotBeKeyAliasException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public KeyGroupCannotBeKeyAliasException(Object[] tokens) {
		super("CTGKM0955E", tokens);
	}
}
