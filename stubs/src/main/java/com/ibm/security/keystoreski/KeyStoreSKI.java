// Stand-in for the maker's key store SKI view: the key store whose entries are looked up by
// subject key identifier.
package com.ibm.security.keystoreski;

import java.security.KeyStore;

public class KeyStoreSKI {
	final KeyStore keyStore;

	KeyStoreSKI(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
}
