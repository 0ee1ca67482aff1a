/*
 * Inserts a new license row. The license's device-group id, license count and creation time are
 * placed into named column parameters and handed to the JDBC insert helper for the license table.
 * It checks for no existing row itself; LicenseEntity calls it only after its lookup for the group
 * returned nothing.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.sql.Timestamp;

class LicenseMetaDataFactory {
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static LicenseMetaDataFactory factory  = null;
    
    private static final String CLASS_NAME = LicenseMetaDataFactory.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    public static LicenseMetaDataFactory getInstance() {
        if (factory == null) {
            factory = new LicenseMetaDataFactory();
        }
        
        return factory;
    }
    
    /*
     * Create method never checks any duplication or exception cases.
     * Those errors are supposed to be checked at the LicenseEntity class.
     */
    public void create(KLMLicenseInfo newLicense) throws TklmDataStoreException {
        final String METHOD_NAME = "create(deviceGroup, license)";
        debug.entry("klmstoreapi", CLASS_NAME,
                      METHOD_NAME,  
                      new Object[] {newLicense});
        
        Insert insert = new Insert();
        insert.execute(LicenseEntity.TABLE_NAME, "", 
                getNamedParametersMap(newLicense));
        
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, newLicense);
    }
    
    /**
     * Builds the column values for one insert; the group id must already be numeric, which
     * LicenseEntity.update ensures before calling.
     */
    private NamedParameters getNamedParametersMap(KLMLicenseInfo license) throws TklmDataStoreException {
        final String METHOD_NAME = "getNamedParametersMap(license)";
        debug.entry("klmstoreapi", CLASS_NAME,
                       METHOD_NAME, new Object[] {license});
        NamedParameters np = new NamedParameters();
        
        np.addParam(LicenseEntity.COLUMN_DEVICETYPE, license.getDeviceGroupInt());
        np.addParam(LicenseEntity.COLUMN_COUNT, license.getNumberOfLicenses());
        // The creation time is copied into a java.sql.Timestamp with the same millisecond value
        // for the JDBC layer; a license with no creation time throws a NullPointerException here.
        np.addParam(LicenseEntity.COLUMN_CREATIONDATE, new  Timestamp(license.getCreationTime().getTime()));
        
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, np);
        return np;
    }
}
