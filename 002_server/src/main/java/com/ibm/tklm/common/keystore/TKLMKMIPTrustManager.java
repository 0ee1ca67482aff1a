package com.ibm.tklm.common.keystore;

import java.security.KeyStore;

/** Trust manager of the KMIP listener, on the same truststore as the other listeners. */
public class TKLMKMIPTrustManager extends TKLMTrustManager {

	public TKLMKMIPTrustManager(KeyStore keyStore) throws Exception {
		super(keyStore);
	}
}
