/*
 * Rewrites the alias and device type of the KMT_CERTSTR_RN row that matches a relation's
 * certificate UUID and key store id, using one shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

class CertStoreRelationUpdate {
    private KMSDebug debug = KMSDebug.getDebug();
    public static final String CLASS_NAME = CertStoreRelationUpdate.class
            .getName();

    private static CertStoreRelationUpdate theInstance = null;

    private CertStoreRelationUpdate() {
    }

    public static CertStoreRelationUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new CertStoreRelationUpdate();
        }

        return theInstance;
    }

    /**
     * Returns false only for a null argument; otherwise it returns true once Update.execute
     * returns, without checking how many rows changed.
     */
    public boolean update(TklmCertStoreRelation vo)
            throws TklmDataStoreException {
        String methodName = "update(keyStoreUuid, keyAlias, newDeviceType)";

        debug.entry("klmstoreapi", CLASS_NAME,methodName, new Object[]{vo});
        if (vo == null) {
            debug.exit("klmstoreapi", CLASS_NAME,methodName,"Null parameter");
            return false;
        }

        String uuid = vo.getUuid();
        String alias = vo.getAlias();
        String keyStoreUuid = vo.getKeyStoreId();
        int deviceTypeId = vo.getDeviceType();

        // UUID and KEYSTOREID only locate the row, so this method can rename the alias or change
        // the device type but cannot move a certificate to another key store.
        NamedParameters whereParams = new NamedParameters();
        whereParams.addParam("UUID", uuid);
        whereParams.addParam("KEYSTOREID", keyStoreUuid);

        NamedParameters params = new NamedParameters();
        params.addParam("DEVICE_TYPE_ID", deviceTypeId);
        params.addParam("ALIAS", alias);

        Update update = new Update();
        update.execute("KMT_CERTSTR_RN",
                "", params, whereParams);

        debug.exit("klmstoreapi", CLASS_NAME,methodName);
        return true;
    }

}
