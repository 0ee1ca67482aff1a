// Stand-in for the maker's JDK DNSName general name; encoded by BouncyCastle's GeneralName.
package com.ibm.security.x509;

public class DNSName implements GeneralNameInterface {
	final String name;

	public DNSName(String name) {
		this.name = name;
	}

	public int getType() {
		return org.bouncycastle.asn1.x509.GeneralName.dNSName;
	}

	public String toString() {
		return name;
	}
}
