// Stand-in for the maker's certificate request transaction: the PKCS#10 request and its key pair.
package com.ibm.security.certclient;

import java.security.PrivateKey;
import java.security.PublicKey;

import com.ibm.security.certclient.base.PkRejectionException;

public interface PkEeCertReqTransaction {
	byte[] getPKCS10CertReq() throws PkRejectionException;

	PrivateKey getPrivateKey();

	PublicKey getPublicKey();
}
