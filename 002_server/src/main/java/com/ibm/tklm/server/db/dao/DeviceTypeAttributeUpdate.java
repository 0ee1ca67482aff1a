/*
 * Sets the ATTR_VALUE column of KMT_DEVICE_TYPE_ATTRIBUTES rows chosen by UUID, through a single
 * instance created on the first getInstance call and then reused.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

class DeviceTypeAttributeUpdate {

	private KMSDebug debug = null;
	public static final String CLASS_NAME = DeviceTypeAttributeUpdate.class.getName();
	private static DeviceTypeAttributeUpdate theInstance = null;

	private DeviceTypeAttributeUpdate() {
		this.debug = KMSDebug.getDebug();
	}

	public static DeviceTypeAttributeUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceTypeAttributeUpdate();
		}
		return theInstance;
	}

	/**
	 * Returns false without building or running an update when attrUuid is null; otherwise it
	 * returns true once execute returns.
	 */
	public boolean update(final String attrUuid, String newValue) throws TklmDataStoreException {
		String methodname = "update(attrUuid, newValue)";
		debug.entry("klmstoreapi", CLASS_NAME, methodname, new Object[] {attrUuid, newValue });

		if (attrUuid == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodname, "Null uuid parameter");
			return false;
		}

		// whereParms picks the rows to change by UUID, while updateParms holds the one column to
		// set, so newValue is passed on as given, even when null.
		NamedParameters whereParms = new NamedParameters();
		whereParms.addParam("UUID", attrUuid);
		NamedParameters updateParms = new NamedParameters();
		updateParms.addParam("ATTR_VALUE", newValue);

		Update updateObj = new Update();
		updateObj.execute("KMT_DEVICE_TYPE_ATTRIBUTES", "", updateParms, whereParms);

		debug.exit("klmstoreapi", CLASS_NAME, methodname);
		return true;
	}
}
