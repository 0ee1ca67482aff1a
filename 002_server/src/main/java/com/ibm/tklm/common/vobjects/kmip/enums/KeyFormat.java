package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP Key Format Type: the position is the KMIP value.
 */
public enum KeyFormat {
	UNUSED, RAW, OPAQUE, PKCS1, PKCS8, X509, EC_PRIVATE_KEY, TRANSPARENT_SYMMETRIC
}
