/*
 * Writes changed license fields back to the license table for one device group. detectChanges
 * collects the creation time and the license count when they are set, and update applies them
 * using the device-group id as the only match criterion. When neither value is set, no statement
 * runs.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.sql.Timestamp;

public class LicenseMetaDataUpdate {
    private static final KMSDebug debug = KMSDebug.getDebug();
    public static final String className = LicenseMetaDataUpdate.class.getName();
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static LicenseMetaDataUpdate theInstance = null;
    private LicenseMetaDataUpdate() {
    }
    public static LicenseMetaDataUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new LicenseMetaDataUpdate();
        }
        return theInstance;
    }
    
    public void update(KLMLicenseInfo newInfo) throws TklmDataStoreException {
        final String METHOD_NAME = "update(changes)";
        debug.entry("klmstoreapi", className,
                METHOD_NAME, new Object[] { newInfo.toString() });
        
        NamedParameters np = detectChanges(newInfo);
        Update update = new Update();
        
        NamedParameters criteria = new NamedParameters();
        
        // Every row whose DEVICETYPE equals the license's group id is changed. LicenseEntity
        // inserts a row only when none exists for the group, so normally one row is affected.
        criteria.addParam(LicenseEntity.COLUMN_DEVICETYPE, newInfo.getDeviceGroupInt());
        // No UPDATE is issued when detectChanges found nothing to write.
        if (np != null && np.size() > 0) {
            update.execute(LicenseEntity.TABLE_NAME, "", np, criteria);
        }
        debug.exit("klmstoreapi", className, METHOD_NAME);
    }
    
    private NamedParameters detectChanges(KLMLicenseInfo newInfo) throws TklmDataStoreException {
        final String METHOD_NAME = "detectChanges(KLMLicenseInfo)";
        debug.entry("klmstoreapi", className,
                METHOD_NAME, new Object[] { newInfo.toString() });
        NamedParameters np = new NamedParameters();
        if (newInfo.getCreationTime() != null) {
            // The creation time is converted to a Timestamp with the same millisecond value; when
            // it is null, the stored time is kept.
            np.addParam(LicenseEntity.COLUMN_CREATIONDATE, new Timestamp(newInfo.getCreationTime().getTime()));
        }
        // A count of zero counts as unset and is left out, so this method can never set the stored
        // count to zero.
        if (newInfo.getNumberOfLicenses() !=0) {
            np.addParam(LicenseEntity.COLUMN_COUNT, newInfo.getNumberOfLicenses());
        }
        debug.exit("klmstoreapi", className,
                METHOD_NAME);
        return np;
    }
}
