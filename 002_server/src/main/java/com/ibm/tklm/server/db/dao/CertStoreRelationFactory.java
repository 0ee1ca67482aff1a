/*
 * Inserts one certificate and key store relation row into CertStoreRelation.TABLE_NAME, mapping
 * the value object's fields onto that class's column constants. It is used as a single, lazily
 * created package-private instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

class CertStoreRelationFactory {
    
    private KMSDebug debug = KMSDebug.getDebug();
    private static final String className = CertStoreRelationFactory.class.getName();

    private static CertStoreRelationFactory factory = null;

    public static CertStoreRelationFactory getInstance() {
        if (factory == null) {
            factory = new CertStoreRelationFactory();
        }
        return factory;
    }

    /**
     * Returns the argument unchanged. Insert errors propagate as TklmDataStoreException.
     */
    public TklmCertStoreRelation create(TklmCertStoreRelation relation) throws TklmDataStoreException {
        String methodName = "create(TklmCertStoreRelation)";
        debug.entry("klmstoreapi", className, methodName, new Object[] {relation});

        Insert insert = new Insert();
        insert.execute(CertStoreRelation.TABLE_NAME, "", getNamedParametersMap(relation));
        
        debug.exit("klmstoreapi", className, methodName);
        return relation;
    }

    // ////////////////////////
    // Private methods
    // ////////////////////////

    private NamedParameters getNamedParametersMap(TklmCertStoreRelation relation) {
        String methodName = "getNamedParametersMap (TklmCertStoreRelation)";
        debug.entry("klmstoreapi", className, methodName, new Object[] {relation});
        
        NamedParameters nps = new NamedParameters();
        
        nps.addParam(CertStoreRelation.COLUMN_CERTID, relation.getUuid());
        nps.addParam(CertStoreRelation.COLUMN_KEYSTOREID, relation.getKeyStoreId());
        nps.addParam(CertStoreRelation.COLUMN_ALIAS, relation.getAlias()
                );
        
        // A device type of -1 is replaced by the ordinal of DefaultDeviceType.UNKNOWN. Example: -1
        // is stored as UNKNOWN.ordinal(), while any other value, including other negatives, is
        // stored as given.
        int deviceType = relation.getDeviceType();
        if (deviceType == -1)
            deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
        
        nps.addParam(CertStoreRelation.COLUMN_DEVICE_TYPE, deviceType);
        debug.exit("klmstoreapi", className, methodName, nps.toString());
        return nps;
    }
}
