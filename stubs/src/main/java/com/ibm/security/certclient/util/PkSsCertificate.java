// Stand-in for the maker's self-signed certificate result: the key pair and its certificate.
package com.ibm.security.certclient.util;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public interface PkSsCertificate {
	X509Certificate getCertificate();

	PrivateKey getKey();

	PublicKey getPublicKey();
}
