/*
 * Keeps one license row per device group. update resolves the group's numeric id, looks for an
 * existing row through LicenseMetaDataSearch, and then either inserts the new license through
 * LicenseMetaDataFactory or adds its count to the stored one and writes the result through
 * LicenseMetaDataUpdate. The table and column-name constants declared here are used by those
 * helper classes when they build their inserts, updates and searches. Callers get the shared
 * instance through getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;

public class LicenseEntity {
    public static final String TABLE_NAME = "KMT_LICENSE";
    public static final String COLUMN_DEVICETYPE = "DEVICETYPE";
    public static final String COLUMN_COUNT = "COUNT";
    public static final String COLUMN_CREATIONDATE = "CREATIONTIME";

    private static final String CLASS_NAME = LicenseEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static LicenseEntity theInstance = null;

    private LicenseEntity() {        
    }
    
    public static LicenseEntity getInstance() {
        if (theInstance == null) {
            theInstance  = new LicenseEntity();
        }
        return theInstance;
    }
    
    /**
     * Returns the stored license for the given device-group id, or null when no row matches; the
     * search fills in the group name and the device count.
     */
    public KLMLicenseInfo lookupLicenseTable(int indexOfDeviceGroup) throws TklmDataStoreException {
        final String METHOD_NAME = "lookupLicenseTable(deviceGroup)";
        debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[] {indexOfDeviceGroup});
        
        KLMLicenseInfo lm = 
            LicenseMetaDataSearch.getInstance().lookup(indexOfDeviceGroup);
        
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, lm);
        return lm;
    }    
    
    /*
     * update the license table with merging the existing license if needed.
     */
    synchronized public void update(KLMLicenseInfo newLicense) throws TklmDataStoreException {
        final String METHOD_NAME = "update(KLMLicenseInfo)";
        debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[] {newLicense});
        
        // A null license is ignored: nothing is written and no exception is raised.
        if (newLicense == null) {
            debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "Null Parameters");
            return;
        }

        int indexOfDeviceGroup = newLicense.getDeviceGroupInt();
        
        // -1 marks a license that carries only a group name. The name is mapped to the device
        // type's instance id and written back into the license, so the lookup and the stored row
        // both use the numeric key.
        if (indexOfDeviceGroup == -1) {
            String deviceTypeName = newLicense.getDeviceGroupName();
            indexOfDeviceGroup = 
                DeviceTypeEntity.getInstance().lookup(deviceTypeName).getInstanceId();
            newLicense.setDeviceGroupInt(indexOfDeviceGroup);
        }
        
        // A null result means the group has no row yet and gets an insert; otherwise the new
        // license is merged into the existing row.
        KLMLicenseInfo existingLicense = lookupLicenseTable(indexOfDeviceGroup);
        
        if (existingLicense == null) {
            create(newLicense);
        } else { 
            LicenseMetaDataUpdate lu = 
                LicenseMetaDataUpdate.getInstance();
            debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, "existing license timestamp="+
                    existingLicense.getCreationTime() +
                    ", in long="+ existingLicense.getCreationTime().getTime());
            
            debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, "new license timestamp="+
                    newLicense.getCreationTime() +
                    ", in long="+ newLicense.getCreationTime().getTime());
            
            // Throws CTGKM1935E exception since the new license has the same time stamp as the existing one.
            if(existingLicense.getCreationTime().getTime() == newLicense.getCreationTime().getTime()) {
                throw new TklmDataStoreException("CTGKM1935E");
            }
            // Counts are merged by addition: a stored 10 plus an incoming 5 writes 15. The update
            // also replaces the stored creation time with the new license's time, so the
            // equal-time check above only catches a repeat of the most recent license.
            newLicense.setNumberOfLicenses(existingLicense.getNumberOfLicenses() + newLicense.getNumberOfLicenses());
            lu.update(newLicense);

        }
        
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME);
    }
    
    /**
     * Inserts without any duplicate check; update is the only caller and calls it only after the
     * lookup found no row for the group.
     */
    private void create (KLMLicenseInfo newLicense) throws TklmDataStoreException {
        final String METHOD_NAME = "create(KLMLicenseInfo)";
        debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, 
                new Object[] {newLicense == null ? null: newLicense.toString()});
        
        if (newLicense == null) {
            debug.exit("klmstoreapi", CLASS_NAME,METHOD_NAME, null);
            return;
        }
        
        LicenseMetaDataFactory factory = 
            LicenseMetaDataFactory.getInstance();
        
        factory.create(newLicense);
        
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, newLicense.toString());
    }

}
