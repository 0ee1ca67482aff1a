package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP Hashing Algorithm: the position is the KMIP value.
 */
public enum HashAlgorithmType {
	UNUSED, MD2, MD4, MD5, SHA1, SHA224, SHA256, SHA384, SHA512
}
