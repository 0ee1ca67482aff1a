// Stand-in for the maker's JDK certificate field CertificateSubjectName: holds the value for X509CertImpl.
package com.ibm.security.x509;

public class CertificateSubjectName {
	final X500Name name;

	public CertificateSubjectName(X500Name name) {
		this.name = name;
	}
}
