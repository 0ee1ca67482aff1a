/*
 * Accesses the KMT_CERTSTR_RN table, whose rows link a certificate UUID to a key store id, an
 * alias and a device type. Inserts are delegated to CertStoreRelationFactory and lookups by
 * certificate id to CertStoreRelationSearch. Deletes are built here with the JDBC Delete helper,
 * either by UUID or by key store and alias. Both delete forms return without touching the table
 * when given a null argument.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

public class CertStoreRelation {

    public static final String TABLE_NAME = "KMT_CERTSTR_RN";

    // Column names
    public static final String COLUMN_CERTID = "UUID";
    /**
     * These column names are also used by CertStoreRelationFactory when it builds insert
     * parameters.
     */
    public static final String COLUMN_KEYSTOREID = "KEYSTOREID";
    public static final String COLUMN_ALIAS = "ALIAS";
    public static final String COLUMN_DEVICE_TYPE = "DEVICE_TYPE_ID";

    // Debugging vars
    private static final String CLASS_NAME = CertStoreRelation.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * This method allows to create an relation entry.
     */
    public TklmCertStoreRelation create(TklmCertStoreRelation relation) throws TklmDataStoreException {
        // Returns the same object that was passed in, as the factory does not read anything back
        // from the insert.
        return CertStoreRelationFactory.getInstance().create(relation);
    }

    /**
     * This method allows to delete an entry based on certificate UUID.
     */
    public void delete(String certUuid) throws TklmDataStoreException {
        String methodName = "delete(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {certUuid});
        // A null UUID is a no-op, logged as Null Parameters.
        if (certUuid == null) {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
            return;
        }
        Delete delete = new Delete();
        // Removes every row whose UUID column equals certUuid. The row count is only logged, so
        // deleting zero rows is not an error.
        int count = delete.delete(TABLE_NAME, "", COLUMN_CERTID, certUuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "count=" + count);
    }

    /**
     * This method find the relations based on uuid
     */
    public TklmCertStoreRelation[] lookupByCertId(String uuid) throws TklmDataStoreException {
        return CertStoreRelationSearch.getInstance().searchByCertId(uuid);
    }

    public TklmCertStoreRelation[] lookupByKeyStoreId(String keyStoreId) throws TklmDataStoreException {
        return null;
    }

    public TklmCertStoreRelation searchByAliasAndId(String alias, String keyStoreId) throws TklmDataStoreException {
        return null;
    }

    /**
     * This method allows to delete an entry based on alias and key store name.
     */
    public void delete(String alias, String keyStoreName) throws TklmDataStoreException {
        String methodName = "delete(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {alias, keyStoreName});
        // Either argument being null makes the call a no-op.
        if (alias == null || keyStoreName == null) {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
            return;
        }
        // The table stores key store ids, so the name is first resolved to its UUID. An unknown
        // name raises ObjectDoesNotExistException tagged with the name and the KEYSTORE object
        // type.
        KLMKeyStore keyStoreVO = KeyStoreMetaDataEntity.getInstance().searchByName(keyStoreName);
        if (keyStoreVO == null) {
            ObjectDoesNotExistException e = new ObjectDoesNotExistException();
            e.setObjectName(keyStoreName);
            e.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
            throw e;
        }
        String keyStoreId = keyStoreVO.getKeyStoreUuid();
        Delete delete = new Delete();
        // Deletes only rows matching both the key store id and the alias.
        int count = delete.deleteByANDFilter(TABLE_NAME, "", getNamedParametersMap(keyStoreId, alias));
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "count=" + count);
    }

    /**
     * Builds the key store id and alias filter parameters.
     */
    private NamedParameters getNamedParametersMap(String keyStoreId, String alias) {
        debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, String)");
        NamedParameters nps = new NamedParameters();
        nps.addParam(COLUMN_KEYSTOREID, keyStoreId);
        nps.addParam(COLUMN_ALIAS, alias);
        
        debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, String)");
        
        return nps;
    }

}
