// Stand-in for the maker's JDK certificate field CertificateX509Key: holds the value for X509CertImpl.
package com.ibm.security.x509;

public class CertificateX509Key {
	final java.security.PublicKey key;

	public CertificateX509Key(java.security.PublicKey key) {
		this.key = key;
	}
}
