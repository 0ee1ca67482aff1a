/*
 * Applies changes to one device row in the KMT_DEVICE table under an optimistic version check.
 * Both public methods follow the same path. They reject a negative version on the incoming object
 * and fetch the stored row through lookupDeviceForUpdate. They refuse the write if the stored
 * version is higher, then update the row matched by UUID with the stored version plus one and copy
 * that version back onto the caller's object. update takes its column values from detectChanges,
 * which includes only fields the caller set; updateAliases writes a fixed set of cleared columns.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.sql.Timestamp;

class DeviceMetaDataUpdate {

	private static final String CLASS_NAME = DeviceMetaDataUpdate.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created on the first getInstance call and reused after that; the private constructor leaves
	 * getInstance as the only way to obtain an instance.
	 */
	private static DeviceMetaDataUpdate theInstance = null;

	private DeviceMetaDataUpdate() {

	}

	public static DeviceMetaDataUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new DeviceMetaDataUpdate();
		}
		return theInstance;
	}

	/**
	 * Writes the set fields of updatedDevice to the row for deviceUUID; on success updatedDevice
	 * carries the version now stored, so the same object can be passed to a later update without a
	 * reload.
	 */
	public void update(String deviceUUID, KLMDevice updatedDevice) throws TklmDataStoreException {
		String METHOD_NAME = "update(String, KLMDevice)";
		// A null argument is not treated as an error: the call only logs and returns, leaving the
		// store and the object's version untouched.
		if (updatedDevice == null  ||  deviceUUID == null) {
			this.debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[]{"Null parameters"});
			this.debug.exit("klmstoreapi",CLASS_NAME, METHOD_NAME);
			return;
		}
		this.debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[]{deviceUUID, updatedDevice.toString()} );

		// step: check version
		int updatingVersion = updatedDevice.getVersion();

		if (updatingVersion < 0) {
			InvalidVersionException ex = new InvalidVersionException();
			ex.setVersion(updatingVersion);
			throw ex;
		}

		//step: lookup device
		KLMDevice foundDevice = lookupDeviceForUpdate(deviceUUID);
		if (foundDevice == null) {
			// throw an exception
			ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
			ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			ex.setObjectUUID(deviceUUID);
			throw ex;
		}

		// step: check if the version of the row in DB is newer than the updated object's version.
		int versionInRow = foundDevice.getVersion();
		// Only a stored version above the caller's is refused. For example, with the row at 5, a
		// caller at 4 gets ConcurrentUpdateException, while a caller at 5, or even 7, passes and
		// the row becomes 6.
		if (versionInRow > updatingVersion) {
			ConcurrentUpdateException ex = new ConcurrentUpdateException();
			ex.setVersionInStore(versionInRow);
			ex.setVersionInUpdateRequest(updatingVersion);
			throw ex;
		}

		// step: create update WHERE filter
		NamedParameters filterParameters = new NamedParameters();
		filterParameters.addParam("UUID", deviceUUID);

		// step: detect updated attributes and values
		// build the updatingRow parameters
		NamedParameters updatingRow = detectChanges(updatedDevice);

		// step: increment version
		int newVersion = versionInRow + 1;
		// Derived from the version just read, not from the caller's value, so each successful call
		// moves the row exactly one step past what was read.
		updatingRow.addParam("VERSION", newVersion);

		// step: execute the update.
		new Update().execute("KMT_DEVICE", "", updatingRow, filterParameters);

		// step: update the UpdatedObject version
		updatedDevice.setVersion(newVersion);

		this.debug.exit("klmstoreapi",CLASS_NAME, METHOD_NAME);
	}


	/**
	 * Builds the SET columns for update. A column is included only when its field differs from the
	 * "not set" marker, which is -1 for the two device type ints and null for the object fields,
	 * so untouched fields keep their stored values.
	 */
	private NamedParameters detectChanges(KLMDevice updatedDevice) throws TklmDataStoreException {
		String METHOD_NAME = "detectChanges(KLMDevice)";
		this.debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[]{(updatedDevice != null ?  updatedDevice.toString() : null)});
		NamedParameters updatingRow = new NamedParameters();

		if (updatedDevice.getDeviceType() != -1) {
			updatingRow.addParam("DEVICETYPE", updatedDevice.getDeviceType());
		}
		if (updatedDevice.getOrigDeviceType() != -1) {
			updatingRow.addParam("ORIGDEVICETYPE", updatedDevice.getOrigDeviceType());
		}
		if (updatedDevice.getSerialNumber()  != null) {
			updatingRow.addParam("SERIALNO", updatedDevice.getSerialNumber());
		}
		if (updatedDevice.getWwn()  != null) {
			updatingRow.addParam("WWN", updatedDevice.getWwn());
		}
		// For SYMALIAS, KEYALIAS1, KEYALIAS2, DESCRIPTION and DEVICETEXT an empty string means
		// clear and goes through addNullParam, while null leaves the column alone; SERIALNO, WWN
		// and DEVICECERT have no such branch, so an empty value there is passed as given.
		if (updatedDevice.getSymAlias() != null) {
			if (updatedDevice.getSymAlias().equals("")) {
				updatingRow.addNullParam("SYMALIAS");
			} else {
				updatingRow.addParam("SYMALIAS", updatedDevice.getSymAlias());
			}
		}
		if (updatedDevice.getDeviceCertificate() != null) {
			updatingRow.addParam("DEVICECERT", updatedDevice.getDeviceCertificate());
		}
		if (updatedDevice.getKeyAlias1() != null) {
			if (updatedDevice.getKeyAlias1().equals("")) {
				updatingRow.addNullParam("KEYALIAS1");
			} else {
				updatingRow.addParam("KEYALIAS1", updatedDevice.getKeyAlias1());
			}
		}
		if (updatedDevice.getKeyAlias2() != null) {
			if (updatedDevice.getKeyAlias2().equals("")) {
				updatingRow.addNullParam("KEYALIAS2");
			} else {
				updatingRow.addParam("KEYALIAS2", updatedDevice.getKeyAlias2());
			}
		}
		if (updatedDevice.getDescription() != null) {
			if (updatedDevice.getDescription().equals("")) {
				updatingRow.addNullParam("DESCRIPTION");
			} else {
				updatingRow.addParam("DESCRIPTION", updatedDevice.getDescription());
			}
		}
		if (updatedDevice.getDeviceText() != null) {
			if (updatedDevice.getDeviceText().equals("")) {
				updatingRow.addNullParam("DEVICETEXT");
			} else {
				updatingRow.addParam("DEVICETEXT", updatedDevice.getDeviceText());
			}
		}
		// the pending flag is always written
		if ( updatedDevice.isPending() ){
			updatingRow.addParam("DEVICEPENDING", 1);
		}else{
			updatingRow.addParam("DEVICEPENDING", 0);
		}
		//pending date
		if ( updatedDevice.getPendingDate() != null  ){
			// The date is copied into a java.sql.Timestamp from its millisecond value for the JDBC
			// write; a null date leaves the stored date unchanged even when DEVICEPENDING is
			// written as 0.
			updatingRow.addParam( "DEVICEPENDINGDATE", new Timestamp(updatedDevice.getPendingDate().getTime()) );
		}

		this.debug.exit("klmstoreapi",CLASS_NAME, METHOD_NAME);
		return updatingRow;
	}

	/**
	 * Returns the current row, or null when no device has this UUID, so both public methods can
	 * report a missing device and compare versions from one read.
	 */
	private KLMDevice lookupDeviceForUpdate(String uuid) throws TklmDataStoreException {
		String METHOD_NAME = "lookupCertificateForUpdate(String)";
		this.debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[]{uuid});

		KLMDevice foundDevice = new DeviceMetaDataSearch().lookupForUpdate(uuid);

		debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, (foundDevice == null ? null :  "Device = " + foundDevice.toString()) );
		return foundDevice;
	}

	/**
	 * Runs the same version and existence checks as update but ignores the device's field values:
	 * it sets SYMALIAS, KEYALIAS1, KEYALIAS2, DEVICETEXT and DEVICEPENDINGDATE to null and
	 * DEVICEPENDING to 0, then raises the version by one.
	 */
	public void updateAliases(String deviceUUID, KLMDevice updatedDevice) throws TklmDataStoreException {
		String METHOD_NAME = "updatAliases(String, KLMDevice)";
		if (updatedDevice == null  ||  deviceUUID == null) {
			this.debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[]{"Null parameters"});
			this.debug.exit("klmstoreapi",CLASS_NAME, METHOD_NAME);
			return;
		}
		this.debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[]{deviceUUID, updatedDevice.toString()} );

		// step: check version
		int updatingVersion = updatedDevice.getVersion();

		if (updatingVersion < 0) {
			InvalidVersionException ex = new InvalidVersionException();
			ex.setVersion(updatingVersion);
			throw ex;
		}

		//step: lookup device
		KLMDevice foundDevice = lookupDeviceForUpdate(deviceUUID);
		if (foundDevice == null) {
			// throw an exception
			ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
			ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			ex.setObjectUUID(deviceUUID);
			throw ex;
		}

		// step: check if the version of the row in DB is newer than the updated object's version.
		int versionInRow = foundDevice.getVersion();
		if (versionInRow > updatingVersion) {
			ConcurrentUpdateException ex = new ConcurrentUpdateException();
			ex.setVersionInStore(versionInRow);
			ex.setVersionInUpdateRequest(updatingVersion);
			throw ex;
		}

		// step: create update WHERE filter
		NamedParameters filterParameters = new NamedParameters();
		filterParameters.addParam("UUID", deviceUUID);

		// step: build the updatingRow parameters, clearing aliases, text and pending state
		
		NamedParameters updatingRow = new NamedParameters();
		
		// The (String) and (Timestamp) casts choose which addParam overload receives the null;
		// unlike detectChanges, these columns are always part of the SET list.
		updatingRow.addParam("SYMALIAS", (String) null);
		updatingRow.addParam("KEYALIAS1", (String) null);
		updatingRow.addParam("KEYALIAS2", (String) null);

		// step: increment version
		int newVersion = versionInRow + 1;
		updatingRow.addParam("VERSION", newVersion);
		
		updatingRow.addParam("DEVICETEXT", (String) null);
		updatingRow.addParam("DEVICEPENDING", 0);
		updatingRow.addParam( "DEVICEPENDINGDATE", (Timestamp) null);
		
		// step: execute the update.
		new Update().execute("KMT_DEVICE", "", updatingRow, filterParameters);

		// step: update the UpdatedObject version
		updatedDevice.setVersion(newVersion);

		this.debug.exit("klmstoreapi",CLASS_NAME, METHOD_NAME);
	}

}
