package com.ibm.tklm.common.ksinterface;

import java.util.Properties;

import com.ibm.tklm.common.exception.KLMException;

/** Access of the server part to the key server; getInstance() creates its implementation in the key server part. */
public abstract class KSConfigInterface {

	private static KSConfigInterface instance;

	public static synchronized KSConfigInterface getInstance() throws KLMException {
		if (instance == null) {
			try {
				instance = (KSConfigInterface) Class.forName("com.ibm.tklm.keyserver.api.KSConfigInterfaceImpl").getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new KLMException("CTGKM0953E", new Object[] { "com.ibm.tklm.keyserver.api.KSConfigInterfaceImpl" }, e);
			}
		}
		return instance;
	}

	/** Sets the given entries of the key server config; answers a status of the update. */
	public abstract int updateConfiguration(Properties properties) throws KLMException;

	public abstract int deleteConfiguration(Properties properties) throws KLMException;
}
