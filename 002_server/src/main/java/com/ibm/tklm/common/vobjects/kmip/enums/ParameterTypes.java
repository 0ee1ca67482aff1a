package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * The components of KMIP Cryptographic Parameters: in each enum the position is the KMIP value.
 */
public class ParameterTypes {

	public enum BlockCipherModeType {
		UNUSED, CBC, ECB, PCBC, CFB, OFB, CTR, CMAC, CCM, GCM, CBC_MAC, XTS, AESKeyWrapPadding, NISTKeyWrap, X9_102_AESKW, X9_102_TDKW, X9_102_AKW1, X9_102_AKW2
	}

	public enum PaddingType {
		UNUSED, NONE, OAEP, PKCS5, SSL3, ZEROS, ANSI_X9_23, ISO_10126, PKCS1_V1_5, X9_31, PSS
	}

	public enum HashAlgorithmType {
		UNUSED, MD2, MD4, MD5, SHA1, SHA224, SHA256, SHA384, SHA512
	}

	public enum RoleType {
		UNUSED, BDK, CVK, DEK, MKAC, MKSMC, MKSMI, MKDAC, MKDN, MKCP, MKOTH, KEK, MAC16609, MAC97971, MAC97972, MAC97973, MAC97974, MAC97975, ZPK, PVKIBM, PVKPVV, PVKOTH
	}
}
