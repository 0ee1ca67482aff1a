// Stand-in for the maker's JDK certificate field CertificateAlgorithmId: holds the value for X509CertImpl.
package com.ibm.security.x509;

public class CertificateAlgorithmId {
	final AlgorithmId algId;

	public CertificateAlgorithmId(AlgorithmId algId) {
		this.algId = algId;
	}
}
