/*
 * Lazily creates the one implementation of these status queries, by reflection on a fixed class
 * name, and hands it out. Every query here is abstract, so all behaviour lives in that class.
 * Callers reach the queries through getInstance.
 */
package com.ibm.tklm.common.ksinterface;

import java.util.Properties;

import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.exception.KLMException;

/** Access of the server part to the key server; getInstance() creates its implementation in the key server part. */
public abstract class KSStatusInterface {

	private static KSStatusInterface instance;

	/**
	 * Synchronized so that concurrent first calls make only one instance. If loading or
	 * constructing the class fails, the cause is wrapped in KLMException CTGKM0953E with the class
	 * name as its token. The instance field then stays null, so a later call tries again.
	 */
	public static synchronized KSStatusInterface getInstance() throws KLMException {
		if (instance == null) {
			try {
				instance = (KSStatusInterface) Class.forName("com.ibm.tklm.keyserver.api.KSStatusInterfaceImpl").getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new KLMException("CTGKM0953E", new Object[] { "com.ibm.tklm.keyserver.api.KSStatusInterfaceImpl" }, e);
			}
		}
		return instance;
	}

	public abstract Properties getJagStatus() throws KLMException;

	public abstract Properties getJagStatus(KLMUserSession session) throws KLMException;

	public abstract Properties getDs8kStatus() throws KLMException;

	public abstract Properties getDs8kStatus(KLMUserSession session) throws KLMException;

	public abstract Properties getLTOStatus() throws KLMException;

	public abstract Properties getLTOStatus(KLMUserSession session) throws KLMException;

	public abstract Properties getDS5KStatus() throws KLMException;

	public abstract Properties getDS5KStatus(KLMUserSession session) throws KLMException;

	public abstract boolean getKeyStoresInitializedState() throws KLMException;

	public abstract boolean getSSLTransportsInitializedState() throws KLMException;

	public abstract boolean getTCPTransportsInitializedState() throws KLMException;

	public abstract boolean getKMIPStatus() throws KLMException;

	public abstract Properties getTransportProperties() throws KLMException;

	public abstract Properties getSPIKEStatus() throws KLMException;

	public abstract Properties getKMIPProperties() throws KLMException;
}
