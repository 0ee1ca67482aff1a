package com.ibm.tklm.common.keystore;

import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import com.ibm.tklm.common.exception.KLMException;

/** Gives the key and trust managers of a keystore for the SSL listeners. */
public interface KeyStoreLoaderInterface {

	KeyManager[] loadKeyManagers(String keystoreName, char[] password) throws KLMException;

	TrustManager[] loadTrustManagers(String keystoreName) throws KLMException;

	/** New SSL settings for the managers already given out. */
	void setKeyStoreProps(Properties props);
}
