// Stand-in for the maker's JDK X.509 public key base class: wraps a public key made by the JDK
// (the named providers hand out their public keys in this form).
package com.ibm.security.x509;

import java.security.PublicKey;

public class X509Key implements PublicKey {
	private static final long serialVersionUID = 1L;
	protected final PublicKey key;

	protected X509Key(PublicKey key) {
		this.key = key;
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

	public boolean equals(Object o) {
		return o instanceof PublicKey && java.util.Arrays.equals(getEncoded(), ((PublicKey) o).getEncoded());
	}

	public int hashCode() {
		return key.hashCode();
	}

	public String toString() {
		return key.toString();
	}
}
