package com.ibm.tklm.server.db.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local Home interface for Enterprise Bean: KMIPDataStoreBean
 */
public interface KMIPDataStoreLocalHome extends EJBLocalHome {

	KMIPDataStoreLocal create() throws CreateException;
}
