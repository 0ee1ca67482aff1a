// Stand-in for the maker's JDK certificate field CertificateValidity: holds the period for
// X509CertImpl.
package com.ibm.security.x509;

import java.util.Date;

public class CertificateValidity {
	final Date notBefore;
	final Date notAfter;

	public CertificateValidity(Date notBefore, Date notAfter) {
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}
}
