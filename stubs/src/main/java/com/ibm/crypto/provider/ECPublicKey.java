// Stand-in for the maker's EC public key class: an X509Key around the JDK's EC public key, as the
// stand-in providers' key pair generators hand it out (see DelegatingProvider).
package com.ibm.crypto.provider;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import com.ibm.security.x509.X509Key;

public final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey {
	private static final long serialVersionUID = 1L;

	ECPublicKey(java.security.interfaces.ECPublicKey key) {
		super(key);
	}

	public ECPoint getW() {
		return ((java.security.interfaces.ECPublicKey) key).getW();
	}

	public ECParameterSpec getParams() {
		return ((java.security.interfaces.ECPublicKey) key).getParams();
	}
}
