package com.ibm.tklm.keyserver.ekm.logic.spike;

/**
 * The key bytes a MacKeyBlob protects.
 */
class KeyMaterial {
	private byte[] keyBytes;

	byte[] getKeyBytes() {
		return keyBytes;
	}
}
