/*
 * The constructor wraps the platform's default-algorithm X509 key manager around a keystore and
 * keeps one alias; when no keystore is passed, it loads the server's JCEKS file. Alias choice on
 * the server and client sides returns that alias and ignores the key type, issuers and connection.
 * The delegate then supplies the chain and private key for whatever alias is asked for, and it
 * lists aliases by key type. setSSLConfig can swap the alias for every handshake that follows.
 */
package com.ibm.tklm.common.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import com.ibm.tklm.common.util.EncryptionManager;

/**
 * Key manager of the SSL listeners: always presents the key of the configured alias, from the
 * keystore given or, when none is given, from the server's keystore file (keystore/tklmKeystore.jceks
 * under the root).
 */
public class TKLMKeyManager extends X509ExtendedKeyManager {

	private final X509KeyManager keyManager;
	private String alias;

	public TKLMKeyManager(KeyStore keyStore, char[] password, String alias) throws Exception {
		// The same password opens the file and, in the init call below, recovers the private keys,
		// so the keys must share that password.
		if (keyStore == null) {
			keyStore = KeyStore.getInstance("JCEKS");
			try (InputStream in = new FileInputStream(EncryptionManager.getKeystoreDir() + File.separator + "tklmKeystore.jceks")) {
				keyStore.load(in, password);
			}
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, password);
		// Only the first manager that the factory returns is used; the cast needs it to be an
		// X509KeyManager.
		this.keyManager = (X509KeyManager) factory.getKeyManagers()[0];
		this.alias = alias;
	}

	/** Takes the alias of config.keystore.ssl.certalias when the settings name one. */
	public void setSSLConfig(Properties props) {
		// Without that property the current alias stays; for example, an empty Properties keeps
		// the constructor's alias.
		alias = props.getProperty("config.keystore.ssl.certalias", alias);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return keyManager.getServerAliases(keyType, issuers);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return keyManager.getClientAliases(keyType, issuers);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return keyManager.getCertificateChain(alias);
	}

	public PrivateKey getPrivateKey(String alias) {
		return keyManager.getPrivateKey(alias);
	}
}
