/*
 * Looks up the KMIPDataStore local EJB home through JNDI and caches it in a static field, so only
 * the first call of getLocalHome pays for the lookup. If the lookup throws NamingException, the
 * cache stays null and the next call tries again.
 */
package com.ibm.tklm.server.db.ejb;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * This is the bean utility for the
 * KMIPDataStore EJB local home.
 * 
 */
public class KMIPDataStoreBeanUtil {

	private static KMIPDataStoreLocalHome _dataStoreHomeHome = null;

	private static Object lookupHome(Hashtable environment, String jndiName, Class className) throws NamingException {
		InitialContext initial = new InitialContext(environment);
		try {
			Object objref = initial.lookup(jndiName);
			if (Remote.class.isAssignableFrom(className)) {
				return PortableRemoteObject.narrow(objref, className);
			} else {
				return objref;
			}
		} finally {
			// Closing in the finally block releases the context even when the lookup throws.
			initial.close();
		}
	}

	public static KMIPDataStoreLocalHome getLocalHome() throws NamingException {
		
		boolean ok = testDataStoreHome();

		if (ok == true) {
			return _dataStoreHomeHome;
		}

		// A null environment makes InitialContext use its default settings.
		Object objref = lookupHome(null, "local:ejb/ejb/com/ibm/tklm/server/db/ejb/KMIPDataStoreLocalHome", KMIPDataStoreLocalHome.class);
		_dataStoreHomeHome = (KMIPDataStoreLocalHome) objref;
		return _dataStoreHomeHome;
	}

	private static boolean testDataStoreHome() {
		boolean result = false;
		if (_dataStoreHomeHome != null) {
			result = true;
		}
		return result;
	}

}
