// Stand-in for the maker's AES key specification: the raw AES key bytes (16, 24 or 32).
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {
	private final byte[] key;

	public AESKeySpec(byte[] key) throws InvalidKeyException {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes");
		}
		this.key = key.clone();
	}

	public byte[] getKey() {
		return key.clone();
	}
}
