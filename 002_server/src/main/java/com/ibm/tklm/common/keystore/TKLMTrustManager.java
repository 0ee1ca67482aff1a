package com.ibm.tklm.common.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.ibm.tklm.common.util.EncryptionManager;

/**
 * Trust manager of the SSL listeners: trusts the certificates of the keystore given or, when none is
 * given, of the server's truststore file (keystore/tklmTruststore.jceks under the root).
 */
public class TKLMTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;

	public TKLMTrustManager(KeyStore keyStore) throws Exception {
		if (keyStore == null) {
			keyStore = KeyStore.getInstance("JCEKS");
			try (InputStream in = new FileInputStream(EncryptionManager.getKeystoreDir() + File.separator + "tklmTruststore.jceks")) {
				keyStore.load(in, TrustStore.getPassword());
			}
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		this.trustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	/** The trusted certificates are those of the store; the settings change nothing here. */
	public void setSSLConfig(Properties props) {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
