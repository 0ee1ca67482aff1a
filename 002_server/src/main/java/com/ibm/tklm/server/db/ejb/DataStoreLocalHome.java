package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Local Home interface for Enterprise Bean: DataStoreBean
 */
public interface DataStoreLocalHome extends EJBLocalHome {

	DataStoreLocal create() throws CreateException, TklmDataStoreException;
}
