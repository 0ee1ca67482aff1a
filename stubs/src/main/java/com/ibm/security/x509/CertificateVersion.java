// Stand-in for the maker's JDK certificate field CertificateVersion: holds the value for X509CertImpl.
package com.ibm.security.x509;

public class CertificateVersion {
	final int version;

	public CertificateVersion(int version) {
		this.version = version;
	}
}
