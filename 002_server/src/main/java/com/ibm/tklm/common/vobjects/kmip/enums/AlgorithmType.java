package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP Cryptographic Algorithm: the position is the KMIP value.
 */
public enum AlgorithmType {
	UNUSED, DES, TRIPLE_DES, AES, RSA, DSA, ECDSA
}
