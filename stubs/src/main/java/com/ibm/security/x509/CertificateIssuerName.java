// Stand-in for the maker's JDK certificate field CertificateIssuerName: holds the value for X509CertImpl.
package com.ibm.security.x509;

public class CertificateIssuerName {
	final X500Name name;

	public CertificateIssuerName(X500Name name) {
		this.name = name;
	}
}
