package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP Link Type, by stored position.
 */
public enum LinkType {
	UNUSED, CERTIFICATE, PUBLIC_KEY, PRIVATE_KEY, DERIVATION_BASE_OBJECT, DERIVED_KEY, REPLACEMENT_OBJECT, REPLACED_OBJECT;

	/** The number a link type is stored under. */
	public int getPseudoOrdinal() {
		return ordinal();
	}
}
