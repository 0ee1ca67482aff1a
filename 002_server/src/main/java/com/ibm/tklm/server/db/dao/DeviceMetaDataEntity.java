/*
 * Provides the data-access entry point for device records in the KMT_DEVICE table. Creation goes
 * to DeviceMetaDataFactory, lookups and template searches go to a new DeviceMetaDataSearch on each
 * call, updates go to DeviceMetaDataUpdate, and deletion goes to a jdbc Delete keyed on the UUID
 * column. Every public method traces entry and exit through the shared KMSDebug object. Each
 * method that takes a key, device or template returns early with null or nothing when that
 * argument is null, without touching the database. The column constants are also the parameter
 * names the factory uses when inserting.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

import java.util.Collection;
import java.util.Map;

/**
 * Callers get the single instance from getInstance, since the constructor is private.
 */
public class DeviceMetaDataEntity extends TklmEntity {

	// TABLE
	public static final String TABLE_NAME = "KMT_DEVICE";

	// COLUMNS
	public static final String COLUMN_DEVICETYPE = "DEVICETYPE";
    /**
     * These names double as the named-parameter keys DeviceMetaDataFactory hands to Insert, so
     * changing one changes which column a value is written to.
     */
    public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
    public static final String COLUMN_SERIALNO = "SERIALNO";
    public static final String COLUMN_WWN = "WWN";
    public static final String COLUMN_SYMALIAS = "SYMALIAS";
    public static final String COLUMN_DEVICECERT = "DEVICECERT";
    public static final String COLUMN_KEYALIAS1 = "KEYALIAS1";
    public static final String COLUMN_KEYALIAS2 = "KEYALIAS2";
    public static final String COLUMN_DEVICETEXT = "DEVICETEXT";
    /**
     * The factory writes this column as 1 for a pending device and 0 otherwise.
     */
    public static final String COLUMN_PENDING = "DEVICEPENDING";
    /**
     * The factory only supplies this column when the device has a pending date.
     */
    public static final String COLUMN_PENDINGDATE = "DEVICEPENDINGDATE";
    public static final String COLUMN_ORIGDEVICETYPE = "ORIGDEVICETYPE";
    
    /**
     * Used as the class argument in every trace entry and exit call.
     */
    private static final String CLASS_NAME = DeviceMetaDataEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    private static DeviceMetaDataEntity theInstance = null;

    private DeviceMetaDataEntity() {
    }

    public static DeviceMetaDataEntity getInstance() {
        if (theInstance == null) {
            theInstance = new DeviceMetaDataEntity();
        }
        return theInstance;
    }

    /**
     * A null device returns null with no insert. Otherwise the factory returns the same device
     * object it was given, now carrying the generated UUID and version 0.
     */
    public KLMDevice create(KLMDevice device) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, "create(KLMDevice)", new Object[]{ ((device==null)?null:device.toString()) } );
    	
        if (device == null) {
        	debug.exit("klmstoreapi", CLASS_NAME, "create(KLMDevice)", null );
        	return null;
        }
        KLMDevice newPojo = DeviceMetaDataFactory.getInstance().create(device);
        
        debug.exit("klmstoreapi", CLASS_NAME, "create(KLMDevice)", device.toString() );
        return newPojo;
    }

    /**
     * A null UUID returns quietly. A UUID matching no row raises ObjectDoesNotExistException
     * tagged as a DEVICE, so callers can tell a missing device from a successful delete.
     */
    public void delete(String deviceUUID) throws TklmDataStoreException {
    	
    	
    	debug.entry("klmstoreapi", CLASS_NAME, "delete(deviceId)", new Object[]{deviceUUID});
    	
        if (deviceUUID == null) {
        	debug.exit("klmstoreapi", CLASS_NAME, "delete(deviceId)", null);
            return;
        }
        Delete deleteDelegate = new Delete();
        // The returned row count is the only way this method learns whether the device existed.
        int rowsDeleted = deleteDelegate.delete(TABLE_NAME, "", "UUID", deviceUUID);
        if (rowsDeleted == 0) {
            ObjectDoesNotExistException odne = new ObjectDoesNotExistException();
            odne.setObjectUUID(deviceUUID);
            odne.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
            throw odne;
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, "delete(deviceId)");
    }

    /**
     * When testValidity is false, pending devices are treated as absent. For example, a pending
     * device looked up with false throws ObjectDoesNotExistException, while the same lookup with
     * true returns it. A null UUID returns null.
     */
    public KLMDevice lookup(String deviceUUID, boolean testValidity) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, "lookupNonPending(deviceClassName)", new Object[]{deviceUUID});
    	
        if (deviceUUID == null) {
        	debug.exit("klmstoreapi", CLASS_NAME, "lookupNonPending(deviceClassName)", null);
        	return null;
        }
    	DeviceMetaDataSearch search = new DeviceMetaDataSearch();
    	KLMDevice device = search.lookup(deviceUUID);
        if (testValidity == false && device.isPending()) {
            ObjectDoesNotExistException odne = new ObjectDoesNotExistException();
            odne.setObjectUUID(deviceUUID);
            odne.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
            throw odne;
        }

        debug.exit("klmstoreapi", CLASS_NAME, "lookupNonPending(deviceClassName)", device);
        return device;
    }

	/**
	 * Applies no filtering of its own and returns whatever the search produces.
	 */
	public Collection<KLMDevice> searchAll() throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");
		
		DeviceMetaDataSearch search = new DeviceMetaDataSearch();
    	Collection<KLMDevice> devices = search.searchAll();		
		
		debug.exit("klmstoreapi", CLASS_NAME, "searchAll()");
		
		return devices;
	}

	/**
	 * Same as the two-argument form with a null field list.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice template)
			throws TklmDataStoreException {
		return searchByTemplate(template, null);
	}
	
	/**
	 * A null template yields null rather than an empty collection, so callers must check for null
	 * before iterating.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice template, String[] fields)
			throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		
		if ( template == null ){
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", null);
			
			return null;
		}
    	DeviceMetaDataSearch search = new DeviceMetaDataSearch();
    	Collection<KLMDevice> devices = search.searchByTemplate(template, fields);
    	
		debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		return devices;
	}

	
	
	/**
	 * start and limit are forwarded unchanged for paging. A null template still returns null.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice template, String[] fields, int start, int limit)
			throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		
		if ( template == null ){
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", null);
			return null;
		}
    	DeviceMetaDataSearch search = new DeviceMetaDataSearch();
    	Collection<KLMDevice> devices =  search.searchByTemplate(template, fields, start, limit);
    	
		debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		return devices;
	}
	
	
	/**
	 * isNullValue, specialParams, caseInSensitive and the CountHolder are passed straight to the
	 * search. This method neither reads nor fills count.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice template, String[] fields, int start, int limit, String isNullValue, Map specialParams, boolean caseInSensitive, CountHolder count)
			throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		
		if ( template == null ){
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", null);
			return null;
		}
    	DeviceMetaDataSearch search = new DeviceMetaDataSearch();
    	Collection<KLMDevice> devices =  search.searchByTemplate(template, fields, start, limit, isNullValue, specialParams, caseInSensitive, count);
    	
		debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		return devices;
	}

	/**
	 * Identical to the previous overload except that testValidity is also forwarded to the search.
	 */
	public Collection<KLMDevice> searchByTemplate(KLMDevice template, String[] fields, int start, int limit, String isNullValue, Map specialParams, boolean caseInSensitive, CountHolder count, boolean testValidity)
			throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		
		if ( template == null ){
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", null);
			return null;
		}
    	DeviceMetaDataSearch search = new DeviceMetaDataSearch();
    	Collection<KLMDevice> devices =  search.searchByTemplate(template, fields, start, limit, isNullValue, specialParams, caseInSensitive, count, testValidity);
    	
		debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()");
		return devices;
	}	
	
	/**
	 * If either the id or the device is null, the method returns without updating or signalling an
	 * error.
	 */
	public void update(String id, KLMDevice device) throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "update (String, KLMCertificate)",new Object[]{ id, device });
        if (id == null || device == null) {
        	debug.exit("klmstoreapi", CLASS_NAME, "update (String, KLMCertificate)", "Null Parameters");
        	return;
        }
        DeviceMetaDataUpdate.getInstance().update(id, device);
        
        debug.exit("klmstoreapi", CLASS_NAME, "update (String, KLMCertificate)");
	}
}
