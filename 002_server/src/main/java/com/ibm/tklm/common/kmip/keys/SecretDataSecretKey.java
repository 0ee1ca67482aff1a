package com.ibm.tklm.common.kmip.keys;

import javax.crypto.spec.SecretKeySpec;

/** KMIP secret data (a password or a seed) held as a key; type is the KMIP secret data type. */
public class SecretDataSecretKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	private final int type;

	public SecretDataSecretKey(int type, byte[] data) {
		super(data, "SecretData");
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
