package com.ibm.tklm.common.kmip.keys;

import javax.crypto.spec.SecretKeySpec;

/** A symmetric key of KMIP format transparent symmetric key. */
public class TransparentSecretKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public TransparentSecretKey(byte[] key, String algorithm) {
		super(key, algorithm);
	}
}
