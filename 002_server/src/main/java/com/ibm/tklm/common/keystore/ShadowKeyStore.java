package com.ibm.tklm.common.keystore;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * A keystore held in memory whose changes are written to its file in batches: store() writes once
 * batchSize changes are pending or batchTimer milliseconds have passed since the last write
 * (either 0: at once); flush() writes now.
 */
public class ShadowKeyStore {

	private final int batchSize;
	private final long batchTimer;
	private final String location;
	private KeyStore keyStore;
	private char[] password;
	private int pending;
	private long lastWrite = System.currentTimeMillis();

	ShadowKeyStore(int batchSize, long batchTimer, String location, KeyStore keyStore, char[] password) {
		this.batchSize = batchSize;
		this.batchTimer = batchTimer;
		this.location = location;
		this.keyStore = keyStore;
		this.password = password;
	}

	/** Works on this keystore from now on (read again from its file). */
	public synchronized void update(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/** The file was replaced: the changes not written yet are given up. */
	public synchronized void updatePending() {
		pending = 0;
	}

	public boolean containsAlias(String alias) throws KeyStoreException {
		return keyStore.containsAlias(alias);
	}

	public boolean isKeyEntry(String alias) throws KeyStoreException {
		return keyStore.isKeyEntry(alias);
	}

	public boolean isCertificateEntry(String alias) throws KeyStoreException {
		return keyStore.isCertificateEntry(alias);
	}

	public Enumeration<String> aliases() throws KeyStoreException {
		return keyStore.aliases();
	}

	public Key getKey(String alias, char[] password) throws Exception {
		return keyStore.getKey(alias, password);
	}

	public Certificate getCertificate(String alias) throws KeyStoreException {
		return keyStore.getCertificate(alias);
	}

	public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
		return keyStore.getCertificateChain(alias);
	}

	public synchronized void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		keyStore.setKeyEntry(alias, key, password, chain);
		pending++;
	}

	public synchronized void setCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
		keyStore.setCertificateEntry(alias, certificate);
		pending++;
	}

	public synchronized void deleteEntry(String alias) throws KeyStoreException {
		keyStore.deleteEntry(alias);
		pending++;
	}

	/** The keys are protected with the new password too; the file is written with it at the next store. */
	public synchronized void changePassword(char[] oldPassword, char[] newPassword) throws Exception {
		for (String alias : java.util.Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				keyStore.setKeyEntry(alias, keyStore.getKey(alias, oldPassword), newPassword, keyStore.getCertificateChain(alias));
			}
		}
		password = newPassword;
		pending++;
	}

	/** Answers false when the file could not be written. */
	public synchronized boolean store(String instance, char[] password) {
		this.password = password;
		if (pending >= batchSize || System.currentTimeMillis() - lastWrite >= batchTimer) {
			return flush();
		}
		return true;
	}

	public synchronized boolean flush() {
		try (OutputStream out = new FileOutputStream(location)) {
			keyStore.store(out, password);
		} catch (Exception e) {
			return false;
		}
		pending = 0;
		lastWrite = System.currentTimeMillis();
		return true;
	}
}
