// Stand-in for the maker's key store SKI factory.
package com.ibm.security.keystoreski;

import java.security.KeyStore;

public class KeyStoreSKIFactory {
	public static KeyStoreSKI newKeyStoreSKI(KeyStore keyStore) {
		return new KeyStoreSKI(keyStore);
	}
}
