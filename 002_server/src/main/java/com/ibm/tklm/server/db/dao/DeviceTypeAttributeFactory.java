/*
 * Inserts one device type attribute row into DeviceTypeAttribute.TABLE_NAME. create turns the
 * value object into named column parameters through getNamedParametersMap and passes them to an
 * Insert; getInstance hands out one lazily created shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

/**
 * This factory is to help us build device type attribute related information
 */
class DeviceTypeAttributeFactory {

	private static final String CLASS_NAME = DeviceTypeAttributeFactory.class.getName();

	private static DeviceTypeAttributeFactory factory = null;

	private final KMSDebug debug = KMSDebug.getDebug();

	public static DeviceTypeAttributeFactory getInstance() {

		if (factory == null) {
			factory = new DeviceTypeAttributeFactory();
		}
		return factory;
	}

	/**
	 * Returns the same object it was given; the UUID generated for the new row goes only into the
	 * insert parameters and is not set on that object.
	 */
	public TklmDeviceTypeAttribute create(TklmDeviceTypeAttribute tklmdeviceTypeAttribute)
			throws TklmDataStoreException {
		//Entry
		debug.entry("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeRelation)", new Object[]{tklmdeviceTypeAttribute});

		//step: create the tklmDeviceTypeAttribute
		Insert insertFactory = new Insert();
		insertFactory.execute(DeviceTypeAttribute.TABLE_NAME, "", getNamedParametersMap(tklmdeviceTypeAttribute));

		//step: exit
		debug.exit("klmstoreapi", CLASS_NAME, "create(tklmDeviceTypeRelation)", tklmdeviceTypeAttribute);

		return tklmdeviceTypeAttribute;
	}

	/**
	 * Maps the object to the four columns UUID, DEVICE_TYPE_ID, ATTR_NAME and ATTR_VALUE; a new
	 * UUID with the DEVTYPEATTR prefix is requested on every call, so two calls for one object
	 * give two different keys.
	 */
	private NamedParameters getNamedParametersMap(TklmDeviceTypeAttribute tklmDeviceTypeAttribute) 
			throws TklmDataStoreException {
		//Entry
		debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(tklmDeviceTypeRelation)",
        		new Object[]{tklmDeviceTypeAttribute});

		NamedParameters params = new NamedParameters();

		//step: add parameters
		params.addParam("UUID", UUIDFactory.getInstance().createUUID("DEVTYPEATTR"));
		params.addParam("DEVICE_TYPE_ID", tklmDeviceTypeAttribute.getDeviceTypeId());
		params.addParam("ATTR_NAME", tklmDeviceTypeAttribute.getAttributeName());
		params.addParam("ATTR_VALUE", tklmDeviceTypeAttribute.getAttributeValue());

		//step: Exit
		debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(tklmDeviceTypeRelation)", params);
		return params;
	}

}
