// Stand-in for the maker's CA set-up utility: the subject key identifier of a public key, made
// by BouncyCastle's JcaX509ExtensionUtils (SHA-1 of the key bits, or its 64-bit short form).
package com.ibm.security.certclient.util;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class PkCASetUp {
	public static byte[] computeKID(PublicKey key, boolean shortForm) throws NoSuchAlgorithmException {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		return (shortForm ? utils.createTruncatedSubjectKeyIdentifier(key) : utils.createSubjectKeyIdentifier(key))
				.getKeyIdentifier();
	}
}
