// Stand-in for the maker's JDK URIName general name; encoded by BouncyCastle's GeneralName.
package com.ibm.security.x509;

public class URIName implements GeneralNameInterface {
	final String name;

	public URIName(String name) {
		this.name = name;
	}

	public int getType() {
		return org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier;
	}

	public String toString() {
		return name;
	}
}
