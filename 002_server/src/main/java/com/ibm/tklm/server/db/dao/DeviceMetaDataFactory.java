/*
 * Turns a KLMDevice into an insert against the device table. getNamedParametersMap builds one
 * named parameter per column, including a newly generated UUID and a starting version of 0. Insert
 * writes those parameters, and create then reads UUID and version back out of the same parameter
 * set and sets them on the device. The device passed in is modified and returned. The class is
 * package-private and is used through the lazily created instance from getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.sql.Timestamp;
import java.util.Date;

class DeviceMetaDataFactory {

	private static DeviceMetaDataFactory factory = null;
	private static final String className = DeviceMetaDataFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Creates the single factory on first use.
	 */
	public static DeviceMetaDataFactory getInstance() {
		if (factory == null) {
			factory = new DeviceMetaDataFactory();
		}
		return factory;
	}

    /**
     * Requires a non-null device, because the entry trace calls toString on it.
     * DeviceMetaDataEntity filters out null before calling here.
     */
    KLMDevice create(KLMDevice device) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", className, "create(KLMDevice)", new Object[]{ device.toString()} );
    		   	      	
		Insert insert = new Insert();
		NamedParameters namedParameters = getNamedParametersMap(device);
		insert.execute(DeviceMetaDataEntity.TABLE_NAME, "", namedParameters);
		
		// These values are read from the parameters that were just inserted, not re-queried, so
		// the device gets exactly the UUID and version 0 that went into the row.
		String uuid = (String) namedParameters.getParamValue("UUID");
		Integer count = (Integer) namedParameters.getParamValue("VERSION");
		device.setDeviceUuid( uuid );
		device.setVersion ( count );
		
        debug.exit("klmstoreapi", className, "create(KLMDevice)", device.toString() );
        return device;
    }

	private NamedParameters getNamedParametersMap(KLMDevice device) {

    	debug.entry("klmstoreapi", className, "getNamedParametersMap(KLMDevice)");
    	
		NamedParameters namedParameters = new NamedParameters();

		// A new UUID is generated on every call, so creating the same device twice produces two
		// rows with different UUIDs.
		String uuid = UUIDFactory.getInstance().createUUID("DEVICE");

		namedParameters.addParam("UUID", uuid);
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_DEVICETYPE, device.getDeviceType());
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_SYMALIAS, device.getSymAlias());
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_DEVICECERT, device.getDeviceCertificate());
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_DESCRIPTION, device.getDescription());
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_KEYALIAS1, device.getKeyAlias1());
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_KEYALIAS2, device.getKeyAlias2());
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_SERIALNO, device.getSerialNumber());
		String wwn = device.getWwn();
		// A missing WWN is stored as a single space rather than left null.
		if (wwn != null) {
			namedParameters.addParam(DeviceMetaDataEntity.COLUMN_WWN, wwn);
		} else {
			namedParameters.addParam(DeviceMetaDataEntity.COLUMN_WWN, " ");
		}

		// Every new record starts at version 0.
		namedParameters.addParam("VERSION", 0);
		String devicetext = device.getDeviceText();
		// Missing device text is stored as an empty string.
		if (devicetext != null) {
			namedParameters.addParam(DeviceMetaDataEntity.COLUMN_DEVICETEXT, devicetext);
		} else {
			namedParameters.addParam(DeviceMetaDataEntity.COLUMN_DEVICETEXT, "");
		}
		namedParameters.addParam(DeviceMetaDataEntity.COLUMN_ORIGDEVICETYPE, device.getOrigDeviceType() );
		
		
		// The boolean pending flag becomes 1 or 0 to match the column's numeric form.
		if (device.isPending()) {
			namedParameters.addParam(DeviceMetaDataEntity.COLUMN_PENDING, 1);			
		} else {
			namedParameters.addParam(DeviceMetaDataEntity.COLUMN_PENDING, 0);			
		}
		Date d = device.getPendingDate();
		// When there is no pending date, this column is left out of the insert entirely rather
		// than set to null.
		if (d != null) {
			namedParameters.addParam(DeviceMetaDataEntity.COLUMN_PENDINGDATE, new Timestamp( d.getTime() ) );
		}
		
		debug.exit("klmstoreapi", className, "getNamedParametersMap(KLMDevice)");
		return namedParameters;
	}

}
