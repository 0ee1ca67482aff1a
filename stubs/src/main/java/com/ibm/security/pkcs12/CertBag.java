// Stand-in for the maker's PKCS#12 certificate bag: holds an X.509 certificate.
package com.ibm.security.pkcs12;

import java.security.cert.X509Certificate;

public class CertBag {
	final X509Certificate cert;

	public CertBag(X509Certificate cert) {
		this.cert = cert;
	}
}
