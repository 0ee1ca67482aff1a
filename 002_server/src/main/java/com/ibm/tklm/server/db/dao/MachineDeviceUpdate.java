/*
 * Updates one existing machine-device link after checking versions. update checks its arguments
 * and rejects negative versions, then reads the stored row through MachineDeviceSearch.lookup. A
 * request that carries an older version than the stored row fails. Otherwise, the pending fields
 * found by detectChanges are written to the row matched by both ids.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

public class MachineDeviceUpdate {
	private static final String CLASS_NAME = MachineDeviceUpdate.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static MachineDeviceUpdate theInstance = null;
	
	private MachineDeviceUpdate() {
		
	}
	
	public static MachineDeviceUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new MachineDeviceUpdate();
		}
		return theInstance;
	}
	
	/**
	 * If any argument is null, it logs and returns without writing. The exceptions follow a fixed
	 * order: invalid version first, then missing row, then version conflict.
	 */
	public void update(String machineUUID, String deviceUUID, KLMMachineDevice klmMachineDevice) throws TklmDataStoreException {
		String methodName = "update(uuid, KLMMachineDevice)";
		if (klmMachineDevice == null || machineUUID == null || deviceUUID == null) {
			debug.entry("klmstoreapi", CLASS_NAME, methodName, 
					new Object[] {"Null parameters"});
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			return;
		}
		debug.entry("klmstoreapi", CLASS_NAME, methodName, 
				new Object[] {machineUUID, deviceUUID, klmMachineDevice.toString()});
		int newVersion = klmMachineDevice.getVersion();
		// A negative version in the request is rejected before any database read.
		if (newVersion < 0) {
			InvalidVersionException invalidVersionEx = new InvalidVersionException();
			invalidVersionEx.setVersion(newVersion);
			throw invalidVersionEx;
		}
		KLMMachineDevice klmMachineDeviceData = lookupMachineDeviceForUpdate(machineUUID, deviceUUID);
		// A missing link is reported as a missing DEVICE object, carrying the device UUID.
		if (klmMachineDeviceData == null) {
			ObjectDoesNotExistException objectDoesNotExistExeception = new ObjectDoesNotExistException();
			objectDoesNotExistExeception.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			objectDoesNotExistExeception.setObjectUUID(deviceUUID);
			throw objectDoesNotExistExeception;
		}
		int oldVersion = klmMachineDeviceData.getVersion();
		// Fails only when the stored version is greater. With stored 3, a request of 2 throws,
		// while 3 or 4 goes through.
		if (oldVersion > newVersion) {
			ConcurrentUpdateException concurrentUpdateException = new ConcurrentUpdateException();
			concurrentUpdateException.setVersionInStore(oldVersion);
			concurrentUpdateException.setVersionInUpdateRequest(newVersion);
			throw concurrentUpdateException;
		}
		NamedParameters filters = new NamedParameters();
		filters.addParam("DEVICEID", deviceUUID);
		filters.addParam("MACHINEID", machineUUID);
		// The values written are only PENDINGAUTO and, when set, PENDING_DATE; the version column
		// is not among them.
		NamedParameters parms = detectChanges(klmMachineDevice);
		Update update = new Update();
		update.execute("KMT_MACHINE_DEVICE", "", parms, filters);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	private KLMMachineDevice lookupMachineDeviceForUpdate(String machineUUID, String deviceUUID) throws TklmDataStoreException {
		return MachineDeviceSearch.getInstance().lookup(machineUUID, deviceUUID);
	}
	
	private NamedParameters detectChanges(KLMMachineDevice klmMachineDevice) throws TklmDataStoreException {
		String methodName = "detectChanges(KLMMachineDevice)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, 
				new Object[] {klmMachineDevice!=null?klmMachineDevice.toString():null});
		NamedParameters parms = new NamedParameters();
		// A null pending date is left out of the update, so the stored PENDING_DATE stays as it
		// is.
		if (klmMachineDevice.getPendingDate()  != null){
			parms.addParam("PENDING_DATE", MachineDevice.convertToTimestamp(klmMachineDevice.getPendingDate()));
		}
		
		// The boolean is stored as 1 or 0, the same encoding the search side decodes.
		parms.addParam("PENDINGAUTO", klmMachineDevice.isPending() ? 1 : 0);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return parms;
	}
}
