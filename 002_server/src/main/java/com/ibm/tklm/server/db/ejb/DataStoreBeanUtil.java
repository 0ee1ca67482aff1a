package com.ibm.tklm.server.db.ejb;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This is the bean utility for the
 * DataStore EJB local home, as KMIPDataStoreBeanUtil is for the KMIP one.
 */
public class DataStoreBeanUtil {

	/** Cached local home, filled by the first lookup. */
	private static DataStoreLocalHome _dataStoreHome = null;

	public static DataStoreLocalHome getLocalHome() throws NamingException {
		if (_dataStoreHome == null) {
			InitialContext initial = new InitialContext();
			try {
				_dataStoreHome = (DataStoreLocalHome) initial.lookup("local:ejb/ejb/com/ibm/tklm/server/db/ejb/DataStoreLocalHome");
			} finally {
				initial.close();
			}
		}
		return _dataStoreHome;
	}
}
