package com.ibm.tklm.common.keystore;

import java.security.KeyStore;

/** Keeps the one ShadowKeyStore of the key server. */
public class ShadowKeyStoreFactory {

	private static ShadowKeyStore instance;

	/** The shadow keystore made so far, or null. */
	public static synchronized ShadowKeyStore getInstance() {
		return instance;
	}

	public static synchronized ShadowKeyStore getInstance(int batchSize, long batchTimer, String location, KeyStore keyStore, char[] password) {
		if (instance == null) {
			instance = new ShadowKeyStore(batchSize, batchTimer, location, keyStore, password);
		}
		return instance;
	}
}
