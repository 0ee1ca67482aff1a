package com.ibm.tklm.common.ksinterface;

import java.io.IOException;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.exception.KLMException;

/** Access of the server part to the key server; getInstance() creates its implementation in the key server part. */
public abstract class KSKeyStoreInterface {

	private static KSKeyStoreInterface instance;

	public static synchronized KSKeyStoreInterface getInstance() throws KLMException {
		if (instance == null) {
			try {
				instance = (KSKeyStoreInterface) Class.forName("com.ibm.tklm.keyserver.api.KSKeyStoreInterfaceImpl").getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new KLMException("CTGKM0953E", new Object[] { "com.ibm.tklm.keyserver.api.KSKeyStoreInterfaceImpl" }, e);
			}
		}
		return instance;
	}

	public abstract KLMKey getKeyEntry(String instance, String alias, char[] password) throws KLMException;

	public abstract void setKeyEntry(String instance, KLMKey klmKey, char[] password, KLMCertificate[] certs, boolean commitKeyStoreChange) throws IOException, KLMException;

	public abstract void changePassword(String instance, char[] oldPassword, char[] newPassword) throws KLMException;

	/** The keystores changed on disk (a restore): they are read again. */
	public abstract void keystoreChanged() throws KLMException;
}
