package com.ibm.tklm.common.util;

import com.ibm.tklm.common.exception.KLMException;

/** Encryption or decryption of stored data failed. */
public class EncryptionException extends KLMException {

	private static final long serialVersionUID = 1L;

	public EncryptionException(Throwable cause) {
		super("CTGKM0954E", new Object[] { cause.getLocalizedMessage() }, cause);
	}
}
