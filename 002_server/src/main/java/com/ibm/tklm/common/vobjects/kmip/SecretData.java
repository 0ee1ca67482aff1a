/*
 * Holds a secret's raw bytes, a password, a numeric type and a key store id, on top of the managed
 * object base. getTypeName maps the stored number to a Type constant by its position.
 */
package com.ibm.tklm.common.vobjects.kmip;

import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;

/**
 * KMIP secret data (a password or a seed).
 */
public class SecretData extends KLMManagedCryptoObjectBase {

	/** KMIP Secret Data Type: the position is the KMIP value. */
	public static enum Type {
		/**
		 * The order is fixed because getTypeName indexes values() by the stored number; reordering
		 * would change the names returned.
		 */
		UNUSED, PASSWORD, SEED
	}

	private byte[] keyMaterial;
	private String keyPassword;
	private Integer type;
	private String keyStoreId;

	public byte[] getKeyMaterial() {
		return keyMaterial;
	}

	public void setKeyMaterial(byte[] keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getTypeName() {
		// A type of 1 gives PASSWORD and 2 gives SEED. A number outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return type == null ? null : Type.values()[type].name();
	}

	public String getKeyStoreId() {
		return keyStoreId;
	}

	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}
}
