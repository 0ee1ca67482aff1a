// Stand-in for the maker's JDK GeneralName: holds one name; BouncyCastle's GeneralName encodes it.
package com.ibm.security.x509;

public class GeneralName {
	final GeneralNameInterface name;

	public GeneralName(GeneralNameInterface name) {
		this.name = name;
	}
}
