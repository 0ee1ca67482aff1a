package com.ibm.tklm.common.kmip.keys;

import javax.crypto.spec.SecretKeySpec;

/** Bytes held as a key of format RAW. */
public class RawSecretKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public RawSecretKey(byte[] key) {
		super(key, "RAW");
	}
}
