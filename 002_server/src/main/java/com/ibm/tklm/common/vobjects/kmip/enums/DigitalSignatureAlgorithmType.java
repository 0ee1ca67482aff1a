package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP Digital Signature Algorithm: the position is the KMIP value; names as a certificate's signature algorithm name in upper case.
 */
public enum DigitalSignatureAlgorithmType {
	UNUSED, MD2WITHRSA, MD5WITHRSA, SHA1WITHRSA, SHA224WITHRSA, SHA256WITHRSA, SHA384WITHRSA, SHA512WITHRSA, RSASSAPSS, SHA1WITHDSA, SHA224WITHDSA, SHA256WITHDSA, SHA1WITHECDSA, SHA224WITHECDSA, SHA256WITHECDSA, SHA384WITHECDSA, SHA512WITHECDSA
}
