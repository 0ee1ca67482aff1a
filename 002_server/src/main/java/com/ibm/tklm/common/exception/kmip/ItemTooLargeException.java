package com.ibm.tklm.common.exception.kmip;

/** The key material is larger than may be stored; tokens: the key type. */
public class ItemTooLargeException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public ItemTooLargeException(Object[] tokens) {
		super("CTGKM0952E", tokens);
	}
}
