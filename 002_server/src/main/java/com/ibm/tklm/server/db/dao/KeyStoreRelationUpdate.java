/*
 * Changes the DEVICE_TYPE_ID of the KMT_KEYSTR_RN row that matches a relation's UUID, keystore id
 * and alias, through Update with separate NamedParameters for the set and where parts. A single
 * lazily created instance is shared through getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

class KeyStoreRelationUpdate {

    private KMSDebug debug = KMSDebug.getDebug();
    public static final String CLASS_NAME = KeyStoreRelationUpdate.class.getName();
    private static KeyStoreRelationUpdate theInstance = null;

    private KeyStoreRelationUpdate() {
    }

    public static KeyStoreRelationUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new KeyStoreRelationUpdate();
        }
        return theInstance;
    }

    /**
     * All three key fields from the relation go into the where clause, and only the device type is
     * written. Returns false for a null relation and true once execute returns.
     */
    public boolean update(TklmKeyStoreRelation keyRelation) throws TklmDataStoreException {
        final String METHODNAME = "update(keyStoreUuid, keyAlias, newDeviceType)";
        debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[]{keyRelation});
        if (keyRelation == null) {
            debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, "Null parameter");
            return false;
        }
        String keyId = keyRelation.getUuid();
        String keyAlias = keyRelation.getAlias();
        String keyStoreUuid = keyRelation.getKeyStoreId();
        int deviceTypeId = keyRelation.getDeviceType();

        // Where Clause
        NamedParameters queryParams = new NamedParameters();
        queryParams.addParam("UUID", keyId);
        queryParams.addParam("KEYSTOREID", keyStoreUuid);
        queryParams.addParam("ALIAS", keyAlias);

        // Columns and their values to be updated.
        NamedParameters params = new NamedParameters();
        params.addParam("DEVICE_TYPE_ID", deviceTypeId);

        // Do update
        Update e = new Update();
        e.execute("KMT_KEYSTR_RN", "", params, queryParams);
        debug.exit("klmstoreapi", CLASS_NAME, METHODNAME);
        return true;
    }

}
