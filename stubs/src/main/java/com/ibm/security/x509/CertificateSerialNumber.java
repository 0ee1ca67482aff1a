// Stand-in for the maker's JDK certificate field CertificateSerialNumber: holds the value for X509CertImpl.
package com.ibm.security.x509;

public class CertificateSerialNumber {
	final java.math.BigInteger serial;

	public CertificateSerialNumber(java.math.BigInteger serial) {
		this.serial = serial;
	}
}
