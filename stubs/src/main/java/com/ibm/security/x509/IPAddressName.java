// Stand-in for the maker's JDK IP address general name; encoded by BouncyCastle's GeneralName.
package com.ibm.security.x509;

public class IPAddressName implements GeneralNameInterface {
	final byte[] address;

	public IPAddressName(byte[] address) {
		this.address = address.clone();
	}

	public int getType() {
		return org.bouncycastle.asn1.x509.GeneralName.iPAddress;
	}
}
