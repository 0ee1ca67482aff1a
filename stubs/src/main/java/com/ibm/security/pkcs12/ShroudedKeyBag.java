// Stand-in for the maker's PKCS#12 shrouded key bag: holds the encrypted private key info.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

public class ShroudedKeyBag {
	final EncryptedPrivateKeyInfo key;

	public ShroudedKeyBag(EncryptedPrivateKeyInfo key) {
		this.key = key;
	}
}
