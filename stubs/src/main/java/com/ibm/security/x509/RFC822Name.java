// Stand-in for the maker's JDK RFC822Name general name; encoded by BouncyCastle's GeneralName.
package com.ibm.security.x509;

public class RFC822Name implements GeneralNameInterface {
	final String name;

	public RFC822Name(String name) {
		this.name = name;
	}

	public int getType() {
		return org.bouncycastle.asn1.x509.GeneralName.rfc822Name;
	}

	public String toString() {
		return name;
	}
}
