/*
 * Public entry point for device audit records in the KMT_DEVAUDIT table. create passes records to
 * DeviceAuditMetaDataFactory, lookup and both searches go to DeviceAuditMetaDataSearch, and delete
 * removes a row by UUID directly. Each public method returns early, with null or without any
 * action, when its key argument is null; an empty serial number is also rejected. The column name
 * constants are the ones the factory uses to build insert rows.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

import java.util.Collection;

public class DeviceAuditMetaDataEntity extends TklmEntity {

    /**
     * The factory also uses this table name as its insert target.
     */
    public static final String TABLE_NAME = "KMT_DEVAUDIT";

    public static final String COLUMN_SERIALNO = "SERIALNO";
    public static final String COLUMN_VOLSERIALNO = "VOLSERIALNO";
    public static final String COLUMN_WWN = "WWN";
    public static final String COLUMN_KEYALIAS1 = "KEYALIAS1";
    public static final String COLUMN_KEYALIAS2 = "KEYALIAS2";
    public static final String COLUMN_TIME_STAMP = "TIME_STAMP";
    public static final String COLUMN_DKI = "DKI";
    public static final String COLUMN_EXTATTR = "EXTATTR";
    public static final String COLUMN_DEVICE_TYPE_NAME = "DEVICE_TYPE_NAME";
    

	   private static final String CLASS_NAME = DeviceAuditMetaDataEntity.class
	            .getName();
	    private final KMSDebug debug = KMSDebug.getDebug();

	    /**
	     * Lazily created and unsynchronized; the private constructor forces callers through
	     * getInstance.
	     */
	    private static DeviceAuditMetaDataEntity theInstance = null;

	    private DeviceAuditMetaDataEntity() {

	    }

	    public static DeviceAuditMetaDataEntity getInstance() {

	        if (theInstance == null) {
	            theInstance = new DeviceAuditMetaDataEntity();
	        }

	        return theInstance;
	    }

	    /*
	     * Persists a device audit record to the database.
	     */
	    public KLMDeviceAudit create(KLMDeviceAudit deviceAudit)
	            throws TklmDataStoreException {
	    	debug.entry("klmstoreapi", CLASS_NAME, "create(KLMDeviceAudit)", new Object[]{deviceAudit!=null?deviceAudit.toString():null});

	        if (deviceAudit == null) {
	        	debug.exit("klmstoreapi", CLASS_NAME, "create(KLMDeviceAudit)", null);
	            return null;
	        }

	        // The factory assigns a fresh UUID and returns the same object it was given, so
	        // returnDeviceAudit and deviceAudit refer to one instance.
	        KLMDeviceAudit returnDeviceAudit = DeviceAuditMetaDataFactory
	                .getInstance().create(deviceAudit);

	        debug.exit("klmstoreapi", CLASS_NAME, "create(KLMDeviceAudit)", deviceAudit.toString());

	        return returnDeviceAudit;
	    }

	    public void delete(String uuid) throws TklmDataStoreException {
	        debug.entry("klmstoreapi", CLASS_NAME, "delete(deviceAuditId)", new Object[]{uuid});
	        if (uuid == null) {
	            debug.exit("klmstoreapi", CLASS_NAME, "delete(deviceAuditId)", null);
	            return;
	        }

	        final Delete deleteTag = new Delete();
	        // Deletes by the UUID column and returns the number of rows removed.
	        final int count = deleteTag.delete(TABLE_NAME, "", "UUID", uuid);

	        // Zero rows means no record had that UUID. The caller gets an
	        // ObjectDoesNotExistException carrying the UUID and the DEVICEAUDIT type, and the exit
	        // trace is skipped.
	        if (count==0) {
	            ObjectDoesNotExistException ee = new ObjectDoesNotExistException();
	            ee.setObjectUUID(uuid);
	            ee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICEAUDIT);
	            throw ee;
	        }

	        debug.exit("klmstoreapi", CLASS_NAME, "delete(deviceAuditId)");
	    }

	    public KLMDeviceAudit lookup(String uuid) throws TklmDataStoreException {

	        debug.entry("klmstoreapi", CLASS_NAME, "lookup(deviceAuditId)", new Object[]{uuid});

	        if (uuid == null) {
	            debug.exit("klmstoreapi", CLASS_NAME, "lookup(deviceAuditId)", null);
	            return null;
	        }

	        KLMDeviceAudit keySearchTags = DeviceAuditMetaDataSearch.getInstance().lookup(uuid);

	        debug.exit("klmstoreapi", CLASS_NAME, "lookup(deviceAuditId)", keySearchTags);

	        return keySearchTags;
	    }

	    /**
	     * maxLimit is passed through unchanged. A null template returns null rather than an empty
	     * collection.
	     */
	    public Collection<KLMDeviceAudit> searchByTemplate(KLMDeviceAudit deviceAuditTemplate, int maxLimit) throws TklmDataStoreException{
	        debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate()");

	        if (deviceAuditTemplate == null) {
	            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", null);
	            return null;
	        }

	        Collection<KLMDeviceAudit> deviceAuditColl = DeviceAuditMetaDataSearch.getInstance().searchByTemplate(deviceAuditTemplate, maxLimit);

	        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()");

	        return deviceAuditColl;
	    }

	    public Collection<KLMDeviceAudit> getLatestKeyForDevice(String serialNumber) throws TklmDataStoreException {

	        debug.entry("klmstoreapi", CLASS_NAME, "getLatestKeyForDevice()");

	        // An empty serial number is treated like null and returns null without running a
	        // search.
	        if(serialNumber == null || "".equals(serialNumber)) {
	            debug.exit("klmstoreapi", CLASS_NAME, "getLatestKeyForDevice()", null);
	            return null;
	        }

	        Collection<KLMDeviceAudit> deviceAuditColl =
	        		DeviceAuditMetaDataSearch.getInstance().getLatestKeyForDevice(serialNumber);

	        debug.exit("klmstoreapi", CLASS_NAME, "getLatestKeyForDevice()");

	        return deviceAuditColl;
	    }
}
