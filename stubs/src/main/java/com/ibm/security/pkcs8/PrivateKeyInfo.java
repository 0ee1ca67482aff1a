// Stand-in for the maker's PKCS#8 private key info: the encoded key, read by BouncyCastle.
package com.ibm.security.pkcs8;

public class PrivateKeyInfo {
	final org.bouncycastle.asn1.pkcs.PrivateKeyInfo info;

	public PrivateKeyInfo(byte[] encoded) {
		info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encoded);
	}
}
