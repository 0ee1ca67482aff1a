/*
 * Obtains a local data store bean by calling create() on the local home from DataStoreBeanUtil.
 * Naming and creation failures are wrapped in KLMException.
 */
package com.ibm.tklm.keyserver.ekm.km;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.db.ejb.DataStoreBeanUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import javax.ejb.CreateException;
import javax.naming.NamingException;

class DataStoreLocator {

    public DataStoreLocator() {
    }

    public static DataStoreLocal getDataStore() throws KLMException {
        DataStoreLocal dsLocal = null;
        try {
            // A new create call is made each time, and nothing is cached here, so callers keep the
            // returned reference themselves.
            dsLocal = DataStoreBeanUtil.getLocalHome().create();
        } catch (NamingException e) {
            throw new KLMException(e);
        } catch (CreateException e) {
            throw new KLMException(e);
        }
        return dsLocal;
    }

    private static String className = DataStoreLocator.class.getName();
}
