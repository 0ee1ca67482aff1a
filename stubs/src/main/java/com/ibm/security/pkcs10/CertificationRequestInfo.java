// Stand-in for the maker's PKCS#10 request info: subject, public key and attributes that
// CertificationRequest hands to BouncyCastle's PKCS#10 builder.
package com.ibm.security.pkcs10;

import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.x509.X500Name;

public class CertificationRequestInfo {
	final X500Name subject;
	final PublicKey key;
	final PKCSAttributes attributes;

	public CertificationRequestInfo(X500Name subject, PublicKey key, PKCSAttributes attributes, String provider) {
		this.subject = subject;
		this.key = key;
		this.attributes = attributes;
	}

	public X500Name getSubjectName() {
		return subject;
	}

	public PublicKey getSubjectPublicKeyInfo() throws InvalidKeyException {
		return key;
	}

	public PKCSAttributes getAttributes() {
		return attributes;
	}
}
