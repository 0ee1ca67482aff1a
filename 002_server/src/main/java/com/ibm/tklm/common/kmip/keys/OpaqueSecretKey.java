package com.ibm.tklm.common.kmip.keys;

import javax.crypto.spec.SecretKeySpec;

/** A KMIP opaque key: bytes whose meaning only the client knows. */
public class OpaqueSecretKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public OpaqueSecretKey(byte[] key, String algorithm) {
		super(key, algorithm);
	}
}
