// Stand-in for the maker's JDK key identifier: holds the identifier bytes.
package com.ibm.security.x509;

public class KeyIdentifier {
	private final byte[] id;

	public KeyIdentifier(byte[] id) {
		this.id = id.clone();
	}
}
