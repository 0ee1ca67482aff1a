// Stand-in for the maker's EC private key class: wraps the JDK's EC private key, as the stand-in
// providers' key pair generators hand it out (see DelegatingProvider).
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

public final class ECPrivateKey implements java.security.interfaces.ECPrivateKey {
	private static final long serialVersionUID = 1L;
	private final java.security.interfaces.ECPrivateKey key;

	ECPrivateKey(java.security.interfaces.ECPrivateKey key) {
		this.key = key;
	}

	public BigInteger getS() {
		return key.getS();
	}

	public ECParameterSpec getParams() {
		return key.getParams();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
