/*
 * Implements the server API's handling of pending devices and of pending machine-to-device
 * relationships: it lists them, tests them, accepts them and rejects them. Each public method
 * resolves the device type involved and checks the session's permission on it through the shared
 * authorization service. It then reads or writes through the data store from APIUtil and records
 * an audit event for success or failure. The accept and reject methods take KLMLock locks before
 * changing data and release them in reverse order in a finally block. Machine-device relationships
 * are named by a "deviceUuid#machineUuid" string, which listPendingMachineDevices builds and the
 * accept, reject and pending-test methods split on '#'. Rejecting a DS5K-family device also
 * deletes the key group named after its sym alias, with that group's keys and certificates.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.EntityDeleteException;
import com.ibm.tklm.common.exception.db.dao.GroupDeleteException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Keeps one piece of per-instance state, the authorization service. Every other value is read from
 * the data store on each call, so an instance holds no device data between calls.
 */
public class PendingAutoServiceImpl extends PendingAutoServiceSpi {

	/**
	 * Shared tracer used for the entry, exit and trace records of every method, under the "klmapi"
	 * and "KLMLOCKS" components.
	 */
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * Fully qualified class name passed as the source of each trace record.
	 */
	private static String className = PendingAutoServiceImpl.class.getName();
	/**
	 * Set once in the constructor and used by every permission check in this class.
	 */
	private AuthorizationService authService;

	/**
	 * The authorization service is fetched before anything else, so a KLMException from
	 * ServiceFactory propagates and no instance exists without one.
	 */
	public PendingAutoServiceImpl() throws KLMException {
		super();
		this.authService = ServiceFactory.getAuthorizationService();
		debug.entry("klmapi", className, "PendingAutoServiceImpl()");

		debug.exit("klmapi", className, "PendingAutoServiceImpl()");
	}

	/**
	 * Returns the pending devices of one named type, or of every type the session may list when
	 * the name is null. The result is never null. An authorization failure is thrown before the
	 * try block, so it is not audited as a failure here; only data store errors are.
	 */
	@Override
	public Collection<KLMDevice> listPendingDevices(KLMUserSession klmUserSession, String deviceTypeName)
			throws KLMException {

		debug.entry("klmapi", className, "listPendingDevices");
		Collection<KLMDevice> retValue = null;
		KLMException kmsException = null;

		// Privilege check
		// Check if user has the privilege to view the device info

		String[] deviceTypes = null;
		// With a type name, permission is checked against a type object that carries only that
		// name, and the search is limited to that single name, e.g. "TypeA" becomes {"TypeA"}.
		if (deviceTypeName != null) {
			KLMDeviceType deviceType = new KLMDeviceType();
			deviceType.setName(deviceTypeName);
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(deviceType);
			authService.checkPermission(klmUserSession, KLMOperation.Device_List, dto);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceTypeName;

		} else {
			// Without a type name, the search spans every type the session may list. For example,
			// two accessible types give a two-element array filled in iteration order.
			Collection<KLMDeviceTypeObject> accessibleDeviceTypes = authService
					.getAccessibleResources(klmUserSession, KLMOperation.Device_List);
			if (accessibleDeviceTypes == null || accessibleDeviceTypes.isEmpty()) {
				// A session with no listable type fails at once and never reaches the data store.
				throw new KLMAuthorizationException("CTGKM3033E");
			}
			deviceTypes = new String[accessibleDeviceTypes.size()];
			int index = 0;
			for (KLMDeviceTypeObject accessibleDeviceType : accessibleDeviceTypes) {
				String tmpName = accessibleDeviceType.getDeviceType().getName();
				debug.trace("klmapi", className, "listPendingDevices",
						"accessible device type name is " + tmpName);
				deviceTypes[index] = tmpName;
				index = index + 1;
			}
		}

		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			// The KLMDevice serves only as a search template. Only the pending flag is set, so the
			// query matches pending devices within the collected type names.
			KLMDevice device = new KLMDevice();
			device.setPending(true);
			retValue = dataStore.searchDevicesMeta(device, deviceTypes);
			// A null result is replaced by an empty list, so the size trace and the caller never
			// get null.
			if (retValue == null) {
				retValue = new ArrayList<KLMDevice>(0);
			}
			debug.trace("klmapi", className, "listPendingDevices",
					"searchAllDevices found " + retValue.size() + " devices");
			// Audit resource access
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceTypeName);
		} catch (KLMException e) {
			// The exception is remembered so that the finally block can audit the failure. The
			// success audit above is reached only when the search finishes without an exception.
			kmsException = e;
			debug.exit("klmapi", className, "listPendingDevices",
					"Error listing all devices: " + e.getMessage());
			throw e;
		} finally {
			// A failure audit is written only when the catch block ran. The exit trace runs on
			// both paths, so a failure produces an exit record in the catch block and another one
			// here.
			if (kmsException != null) {
				debug.trace("klmapi", className, "listPendingDevices", kmsException);
				// Audit resource access
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceTypeName,
						kmsException);
			}
			debug.exit("klmapi", className, "listPendingDevices");
		}
		return retValue;
	}

	/**
	 * Paged and sorted form of the listing above, with the same authorization rules. Offset,
	 * limit, sort column, filters, direction and the count holder are passed to the data store
	 * unchanged, and a null result again becomes an empty list.
	 */
	@Override
	public Collection<KLMDevice> listPendingDevices(KLMUserSession klmUserSession, String deviceType, int offset,
			int limit, String sortByColumn, Map<String, String> filters, boolean ascending, CountHolder countHolder)
			throws KLMException {
		debug.entry("klmapi", className,
				"KLMUserSession,String , int , int , String , Map<String,String> , boolean , CountHolder ");
		Collection<KLMDevice> retValue = null;
		KLMException kmsException = null;
		// Privilege check
		// Check if user has the privilege to view the device info
		String[] deviceTypes = null;
		if (deviceType != null) {
			KLMDeviceType tmp = new KLMDeviceType();
			tmp.setName(deviceType);
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmp);
			authService.checkPermission(klmUserSession, KLMOperation.Device_List, dto);
			deviceTypes = new String[1];
			deviceTypes[0] = deviceType;

		} else {
			Collection<KLMDeviceTypeObject> accessibleDeviceTypes = authService
					.getAccessibleResources(klmUserSession, KLMOperation.Device_List);
			if (accessibleDeviceTypes == null || accessibleDeviceTypes.isEmpty()) {
				throw new KLMAuthorizationException("CTGKM3033E");
			}
			deviceTypes = new String[accessibleDeviceTypes.size()];
			int i = 0;
			for (KLMDeviceTypeObject tmp : accessibleDeviceTypes) {
				String tmpName = tmp.getDeviceType().getName();
				debug.trace("klmapi", className, "listPendingDevices",
						"accessible device type name is " + tmpName);
				deviceTypes[i] = tmpName;
				i++;
			}
		}
		try {
			// Always true here; it is passed as the last argument of the paged search.
			boolean getKeyCountOnly = true;
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice device = new KLMDevice();
			device.setPending(true);
			retValue = dataStore.searchDevicesMeta(device, deviceTypes, offset, limit, sortByColumn, filters, ascending,
					countHolder, getKeyCountOnly);
			if (retValue == null) {
				retValue = new ArrayList<KLMDevice>(0);
			}

			debug.trace("klmapi", className, "listPendingDevices",
					"searchAllDevices found " + retValue.size() + " devices");
			// Audit resource access
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceType);
		} catch (KLMException e) {
			kmsException = e;
			debug.exit("klmapi", className, "listPendingDevices",
					"Error listing all devices: " + e.getMessage());
			throw e;

		} finally {
			if (kmsException != null) {
				debug.trace("klmapi", className, "listPendingDevices", kmsException);
				// Audit resource access
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType,
						kmsException);
			}
			debug.exit("klmapi", className, "listPendingDevices");
		}
		return retValue;
	}

	/**
	 * Accepts a pending device by clearing its pending flag. It may also move the device to
	 * another type of the same base family and, for DS5K devices, set its device text. It returns
	 * 0 on success and throws on every failure, auditing the failure in the finally block.
	 */
	@Override
	public int acceptPendingDevice(KLMUserSession klmUserSession, String deviceUUID, String deviceTypeName,
			String deviceText) throws KLMException {
		debug.entry("klmapi", className, "acceptPendingDevice");
		KLMException kmsException = null;
		boolean addLock = false;
		try {
			// A null uuid is rejected before any lock is taken, so addLock stays false and the
			// finally block releases nothing.
			if (deviceUUID == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });
			}

			DataStoreLocal dataStore = APIUtil.getDataStore();
			// deviceToUpdate starts empty and collects only the fields to write: the device type,
			// the optional device text, the cleared pending flag and the new version.
			KLMDevice tmpDevice = null, deviceToUpdate = new KLMDevice();
			if (deviceUUID != null) {
				tmpDevice = dataStore.lookupDevice(deviceUUID, true);
			}

			// check the uuid
			if (tmpDevice == null) {
				throw new KLMException("CTGKM0569E", new Object[] { deviceUUID });
			} else {
				debug.trace("klmapi", className, "acceptPendingDevice",
						"device type will be updated ");
			}
			// Acquire the lock
			debug.trace("KLMLOCKS", className, "acceptPendingDevice", "acquire locks");
			try {
				// Locks are requested as backup/restore read and then device write, and they are
				// released in the reverse order in the finally block. Any exception from tryLocks
				// becomes CTGKM3101E while addLock is still false, so nothing is unlocked.
				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock });
			} catch (Exception e) {
				debug.trace("klmapi", className, "acceptPendingDevice", e);
				throw new KLMException("CTGKM3101E");
			}
			// Set only after tryLocks returns, so the finally block unlocks exactly when the locks
			// were requested successfully.
			addLock = true;
			if (deviceText != null) {
				// The length limit is checked against the device's current type. Text on a
				// non-DS5K device passes here and is rejected by the DS5K test further down.
				validateDeviceTextForDS5k(tmpDevice, deviceText);
			}
			// Check if the pending attribute is false for the device
			if (tmpDevice.isPending() == true) {
			} else {
				// Reached when the stored device is no longer pending, e.g. already accepted, so
				// accepting the same device twice fails with CTGKM1425E.
				throw new KLMException("CTGKM1425E", new Object[] { deviceUUID });
			}
			// check the device type
			if (deviceTypeName != null) {
				// The String helper throws CTGKM3020E for an unknown type name, so an unknown
				// target type ends the call here.
				KLMDeviceType deviceType = lookupDeviceType(deviceTypeName);
				if (deviceType != null) {
					int deviceTypeID = deviceType.getInstanceId();
					// Permission is checked on a type object that carries only the target type's
					// instance id. The session must have both Device_Add and Device_Update on the
					// target type.
					KLMDeviceType tmpDeviceType1 = new KLMDeviceType();
					tmpDeviceType1.setInstanceId(deviceTypeID);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType1);
					authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
					authService.checkPermission(klmUserSession, KLMOperation.Device_Update, dto);
					// get the device type from the uuid of the device
					KLMDeviceType deviceType1 = lookupDeviceType(tmpDevice.getDeviceType());
					// A type change must stay inside one base device family. Moving between two
					// types of the same family is allowed; otherwise CTGKM1129E names the current
					// type and the requested type.
					if (deviceType.getBaseDeviceFamily() != deviceType1.getBaseDeviceFamily()) {
						throw new KLMException("CTGKM1129E",
								new Object[] { deviceType1.getName(), deviceType.getName() });
					} else if (deviceTypeID != -1) {
						// Skipped for a target id of -1, so the device keeps its stored type.
						deviceToUpdate.setDeviceType(deviceTypeID);
						debug.trace("klmapi", className, "acceptPendingDevice",
								"device type is updated to:" + deviceTypeName);
					} else {
						// deviceTypeID is -1, do not update the device type
						debug.trace("klmapi", className, "acceptPendingDevice",
								"device type is not updated");
					}
				} else {
					throw new KLMException("CTGKM3020E", new Object[] { deviceTypeName });
				}

			} else {
				// Without a type name, both permissions are checked on the device's current type,
				// and that same id is written back.
				int currentTypeId = tmpDevice.getDeviceType();
				KLMDeviceType currentDT = new KLMDeviceType();
				currentDT.setInstanceId(currentTypeId);
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(currentDT);
				authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
				authService.checkPermission(klmUserSession, KLMOperation.Device_Update, dto);

				deviceToUpdate.setDeviceType(currentTypeId);
				debug.trace("klmapi", className, "acceptPendingDevice",
						"device type is not updated");
			}
			if (deviceText != null) {
				// device text is applicable only for DS5K
				if (lookupDeviceType(tmpDevice.getDeviceType())
						.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
					// check all devices and verify if there is another device with
					// device text
					KLMDevice tmpDevice1 = new KLMDevice();
					// Device text applies only when the device's current type is in the DS5K
					// family. A device of any other family given text fails with CTGKM1423E. The
					// template holds only the text, so the search finds any device that already
					// uses it.
					tmpDevice1.setDeviceText(deviceText);
					Collection<KLMDevice> deviceList = dataStore.searchDevicesMeta(tmpDevice1);
					if (deviceList != null && !deviceList.isEmpty()) {
						// Only the first match is compared. A match whose uuid equals the given
						// one, ignoring case, is the same device, so setting a device's own text
						// again succeeds; any other holder fails with CTGKM1420E.
						KLMDevice device = deviceList.iterator().next();
						if (!device.getDeviceUuid().equalsIgnoreCase(deviceUUID)) {
							throw new KLMException("CTGKM1420E");
						}
					}
					deviceToUpdate.setDeviceText(deviceText);
				} else {
					throw new KLMException("CTGKM1423E",
							new Object[] { "deviceText" });
				}
			}
			// Clearing the pending flag is what marks the device as accepted.
			deviceToUpdate.setPending(false);
			deviceToUpdate.setVersion(tmpDevice.getVersion());
			debug.trace("klmapi", className, "acceptPendingDevice", deviceToUpdate.toString());

			// The version written is the stored version plus one, e.g. 4 becomes 5. This replaces
			// the value set two lines up, so the trace above shows the version before the
			// increment.
			deviceToUpdate.setVersion(tmpDevice.getVersion() + 1);
			// Only the fields collected in deviceToUpdate are sent, keyed by the given uuid.
			dataStore.updateDeviceMeta(deviceUUID, deviceToUpdate);
			// Audit successful resource access
			APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUID);
		} catch (KLMException e) {
			kmsException = e;
			debug.exit("klmapi", className, "acceptPendingDevice",
					"Error accept pending devices: " + e.getMessage());
			throw e;
		} finally {
			// Locks go first, in reverse acquisition order, and the failure audit follows.
			if (addLock) {
				debug.trace("KLMLOCKS", className, "acceptPendingDevice", "release locks");
				KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock });
			}
			if (kmsException != null) {
				debug.trace("klmapi", className, "acceptPendingDevice", kmsException);
				// Audit failure resource access
				APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUUID, kmsException);
			}
			debug.exit("klmapi", className, "acceptPendingDevice");
		}

		// Success always returns 0; every failure leaves by an exception.
		return 0;
	}

	/**
	 * Rejects a pending device. It removes each pending machine relationship of the device,
	 * deletes the device and, for the DS5K family, deletes its key group. Only Device_Add
	 * permission on the device's current type is needed. The delete is audited as a success before
	 * the group cleanup, so a cleanup failure adds a failure audit after that success record.
	 */
	@Override
	public int rejectPendingDevice(KLMUserSession klmUserSession, String deviceUUID) throws KLMException {
		debug.entry("klmapi", className, "rejectPendingDevice");

		KLMException kmsException = null;
		boolean addLock = false;

		try {
			// A null uuid fails before the lookup and before any lock is taken.
			if (deviceUUID == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });
			}

			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice tmpDevice = null;
			if (deviceUUID != null) {
				debug.trace("KLMLOCKS", className, "rejectPendingDevice",
						"TEST 1 DEVICEUUID IS NOT NULL" + deviceUUID);
				tmpDevice = dataStore.lookupDevice(deviceUUID, true);
			}

			// check if the device UUID is valid
			if (tmpDevice == null)

			{
				debug.trace("KLMLOCKS", className, "rejectPendingDevice", "TEST 2 DEVICE IS NULL");
				throw new KLMException("CTGKM0569E", new Object[] { deviceUUID });

			} else {
				debug.trace("KLMLOCKS", className, "rejectPendingDevice", "TEST 3 DEVICE IS NOT NULL");
				debug.trace("klmapi", className, "rejectPendingDevice", "device will be removed ");

			}

			// Check if the pending attribute is false for the device
			if (tmpDevice.isPending() == true) {
			} else {
				// The pending check happens before locking, so a device that is not pending fails
				// without touching the locks.
				throw new KLMException("CTGKM1425E", new Object[] { deviceUUID });
			}

			// Acquire the lock
			debug.trace("KLMLOCKS", className, "rejectPendingDevice", "acquire locks");
			try {
				// Same lock pair and order as acceptPendingDevice, released in reverse in the
				// finally block.
				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock });
			} catch (Exception e) {
				debug.trace("klmapi", className, "rejectPendingDevice", e);
				throw new KLMException("CTGKM3101E");
			}
			addLock = true;

			// Check authorization
			int deviceTypeId = tmpDevice.getDeviceType();
			KLMDeviceType tmpDeviceType = new KLMDeviceType();
			tmpDeviceType.setInstanceId(deviceTypeId);
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
			authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);

			/*
			 * First get all pending machines and delete relationships of the device through
			 * the pending machines Then delete the device
			 */
			Collection<KLMMachineDevice> pendingMachine = dataStore.listPendingMachineDevices();
			// Scans every pending machine-device relationship and removes each one whose device
			// uuid matches, ignoring case, using the machine id. A device with two pending machine
			// links gets two removeDevice calls before the device row is deleted.
			if (pendingMachine != null && !pendingMachine.isEmpty()) {
				for (KLMMachineDevice machineDevice : pendingMachine) {
					if (machineDevice.isPending()) {
						String deviceUUID1 = machineDevice.getDevice().getDeviceUuid();
						if (deviceUUID.equalsIgnoreCase(deviceUUID1)) {
							String tmpMachineId = machineDevice.getMachineID().getMachineID();
							(dataStore).removeDevice(deviceUUID, tmpMachineId, null);
						}
					}
				}
			}
			// The type is read before the device row is deleted because the DS5K test after the
			// delete needs its family.
			KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(tmpDevice.getDeviceType());
			// Check the pending attribute again before deleting
			if (tmpDevice.isPending() == true) {
			} else {
				throw new KLMException("CTGKM1425E", new Object[] { deviceUUID });
			}
			(dataStore).deleteDevice(deviceUUID);
			APIUtil.auditResourceMgmtEventSuccess(this, "delete", deviceUUID);

			// when reject a device, check if it is a DS5K
			// If it is a DS5K, delete the group
			// delete the key group for the device sym alias
			if (deviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				// The key group is found by the device's sym alias and type id, so the device
				// object read before deletion still provides both values.
				deleteGroupForDS5K(tmpDevice);
			}
		} catch (KLMException e) {
			kmsException = e;
			debug.exit("klmapi", className, "rejectPendingDevice",
					"Error rejecting pending devices: " + e.getMessage());
			throw e;
		} finally {

			if (addLock) {
				debug.trace("KLMLOCKS", className, "acceptPendingDevice", "release locks");
				KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock });
			}
			if (kmsException != null) {
				debug.trace("klmapi", className, "rejectPendingDevice", kmsException);
				APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceUUID, kmsException);
			}

			debug.exit("klmapi", className, "rejectPendingDevice");
		}
		return 0;

	}

	/**
	 * Sets the pending flag to the given value after a Device_Update check on the device's current
	 * type. It writes back the whole looked-up device with its version plus one. It takes no
	 * locks. Failure audits are written only for a null uuid and for an unknown device; permission
	 * or update errors propagate without an audit.
	 */
	@Override
	public int setDevicePending(KLMUserSession klmUserSession, String deviceUUID, Boolean pending) throws KLMException {

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDevice tmpDevice = null;
		if (deviceUUID != null) {
			tmpDevice = dataStore.lookupDevice(deviceUUID, true);
			if (tmpDevice == null) {
				// The failure audit receives a new KLMException with no message, and the thrown
				// exception carries the real message code.
				APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUUID,
						new KLMException());
				throw new KLMException("CTGKM0569E", new Object[] { deviceUUID });
			} else {
				int deviceTypeId = tmpDevice.getDeviceType();
				KLMDeviceType tmpDeviceType = new KLMDeviceType();
				tmpDeviceType.setInstanceId(deviceTypeId);
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
				authService.checkPermission(klmUserSession, KLMOperation.Device_Update, dto);
				debug.trace("klmapi", className, "setDevicePending",
						"device will be set autopending false and updated");
				// The version is raised by one, e.g. 7 to 8, before the device is written back.
				tmpDevice.setVersion(tmpDevice.getVersion() + 1);
				tmpDevice.setPending(pending);
				dataStore.updateDeviceMeta(deviceUUID, tmpDevice);
			}

		} else {
			APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUUID, new KLMException());
			throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });
		}
		APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUID);
		return 0;
	}

	/**
	 * Returns true only for an existing pending device, and only after a Device_List check on its
	 * type passes. A device that exists but is not pending returns false with no permission check.
	 * A missing device throws CTGKM0569E and a null uuid throws CTGKM0560E.
	 */
	@Override
	public boolean isDevicePending(KLMUserSession klmUserSession, String deviceUUID) throws KLMException {
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDevice tmpDevice = null;
		boolean retValue = false;
		if (deviceUUID != null) {
			tmpDevice = dataStore.lookupDevice(deviceUUID, true);
			if (tmpDevice != null) {
				if (tmpDevice.isPending()) {
					int deviceTypeId = tmpDevice.getDeviceType();
					KLMDeviceType tmpDeviceType = new KLMDeviceType();
					tmpDeviceType.setInstanceId(deviceTypeId);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
					authService.checkPermission(klmUserSession, KLMOperation.Device_List, dto);
					retValue = true;
				}
			} else {
				throw new KLMException("CTGKM0569E", new Object[] { deviceUUID });
			}

		} else {
			throw new KLMException("CTGKM0560E", new Object[] { "device uuid" });
		}
		return retValue;
	}

	/**
	 * Lists the pending machine-device relationships whose device type the session may see under
	 * DeviceMachine_List, giving each one its composite id. As with listPendingDevices, an
	 * authorization failure is thrown before the try block and is not audited here.
	 */
	@Override
	public Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession klmUserSession) throws KLMException {
		debug.entry("klmapi", className, "listPendingMachineDevices");

		// Privilege check
		// Check if user has the privilege to view the device info

		Collection<KLMMachineDevice> retValue = null;

		KLMException kmsException = null;

		Collection<KLMDeviceTypeObject> accessibleDeviceTypes = authService.getAccessibleResources(klmUserSession,
				KLMOperation.DeviceMachine_List);
		// Only a null or empty set of accessible types is rejected. The list below keeps only
		// pending machine relationships of these types.
		if (accessibleDeviceTypes == null || accessibleDeviceTypes.isEmpty()) {
			throw new KLMAuthorizationException("CTGKM3033E");
		}

		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			KLMDevice tmpDevice = new KLMDevice();
			tmpDevice.setPending(true);

			// Starts empty, so when nothing matches the caller gets an empty list rather than
			// null.
			retValue = new ArrayList<KLMMachineDevice>(0);
			Collection<KLMMachineDevice> machineDeviceList = dataStore.listPendingMachineDevices();
			if (machineDeviceList != null && !machineDeviceList.isEmpty()) {
				for (KLMMachineDevice machineDevice : machineDeviceList) {
					// A relationship is kept only when it is itself pending and its device's type
					// name is one of the accessible types.
					if (machineDevice.isPending()
							&& isAccessibleType(dataStore, machineDevice.getDevice(), accessibleDeviceTypes)) {
						KLMDevice device = machineDevice.getDevice();
						KLMMachineIdentifier macIdentifier = machineDevice.getMachineID();

						String deviceUUID = device.getDeviceUuid();
						String macUUID = macIdentifier.getUuid();

						// Builds the composite id used by the accept, reject and test methods,
						// e.g. device "d1" and machine uuid "m9" give "d1#m9". The second part is
						// the machine identifier's uuid, not its machine id.
						machineDevice.setMachineDeviceUuid(deviceUUID + "#" + macUUID);
						retValue.add(machineDevice);
					}

				}
			}
			debug.trace("klmapi", className, "listPendingMachineDevices",
					"searchAllDevices found " + retValue.size() + " devices");
			// The cast picks the String overload of the audit call with no resource name.
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", (String) null);
		} catch (KLMException e) {
			kmsException = e;
			debug.exit("klmapi", className, "listPendingMachineDevices",
					"Error listing all devices: " + e.getMessage());
			throw e;
		} finally {
			if (kmsException != null) {
				debug.trace("klmapi", className, "listPendingMachineDevices", kmsException);
				APIUtil.auditResourceMgmtEventFailure(this, "retrieve", (String) null,
						kmsException);
			}
			debug.exit("klmapi", className, "listPendingMachineDevices");

		}
		return retValue;
	}

	/**
	 * Accepts a device or a machine relationship according to the shape of machineDeviceIn. With a
	 * device and no machine, it creates or updates that device. With both, it accepts their
	 * pending relationship. With no object, it uses the id string. With an object but no device,
	 * it changes nothing and returns 1. Otherwise it returns 0 or throws.
	 */
	@Override
	public int acceptPendingMachineDevice(KLMUserSession klmUserSession, KLMMachineDevice machineDeviceIn,
			String deviceUUIDin) throws KLMException {
		debug.entry("klmapi", className, "acceptPendingMachineDevice");

		KLMException kmsException = null;
		try {

			// A null id fails before tryLocks, and so before the inner try whose finally unlocks.
			if (deviceUUIDin == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "machine device uuid" });
			}
			debug.trace("KLMLOCKS", className, "acceptPendingMachineDevice", "acquire locks");
			try {
				// Three locks are requested here and released in reverse order by the inner
				// finally. A tryLocks failure is thrown before that inner try, so nothing is
				// unlocked for it.
				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.machineWriteLock,
						KLMLock.deviceWriteLock });
			} catch (Exception e) {
				debug.trace("klmapi", className, "acceptPendingMachineDevice", e);
				throw new KLMException("CTGKM3101E");
			}
			// The inner finally releases the locks on every path after acquisition, including the
			// early return of 1.
			try {
				if (machineDeviceIn != null && machineDeviceIn.getDevice() != null
						&& machineDeviceIn.getMachineID() == null) {
					DataStoreLocal dataStore = APIUtil.getDataStore();
					KLMDevice device = machineDeviceIn.getDevice();
					// The caller's device object is changed directly; it is marked not pending and
					// is later either created or written over the stored device.
					device.setPending(false);

					KLMDevice tmpDevice = null;
					if (deviceUUIDin != null) {
						try {
							// Any lookup exception is treated the same as "not found", which sends
							// the call to the create path.
							tmpDevice = dataStore.lookupDevice(deviceUUIDin, true);
						} catch (Exception e) {
							tmpDevice = null;
						}
					}
					if (tmpDevice == null) {
						int deviceTypeId = device.getDeviceType();
						KLMDeviceType tmpDeviceType = new KLMDeviceType();
						tmpDeviceType.setInstanceId(deviceTypeId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
						authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
						// Creation is checked against the type carried by the supplied device,
						// since no stored device exists.
						dataStore.createDeviceMeta(device);
					} else {
						int deviceTypeId = tmpDevice.getDeviceType();
						KLMDeviceType tmpDeviceType = new KLMDeviceType();
						tmpDeviceType.setInstanceId(deviceTypeId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
						authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);

						// Read again to take the current version. The caller's device is then
						// written with that version plus one under deviceUUIDin.
						KLMDevice deviceToUpdate = dataStore.lookupDevice(deviceUUIDin, true);
						if (deviceToUpdate == null) {
							throw new KLMException("CTGKM0202E",
									new Object[] { deviceUUIDin });
						} else {
							device.setVersion(deviceToUpdate.getVersion() + 1);
							debug.trace("klmapi", className, "acceptPendingMachineDevice",
									"device will be set autopending false and updated");
							dataStore.updateDeviceMeta(deviceUUIDin, device);
						}
					}
					APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUIDin);

				} else if (machineDeviceIn != null && machineDeviceIn.getDevice() != null
						&& machineDeviceIn.getMachineID() != null) {

					// Device plus machine. The device is looked up by its own uuid, not by
					// deviceUUIDin, and must exist. The machine must be found by its id and text,
					// and the relationship must still be pending. Then the device is marked not
					// pending, the relationship is accepted and the machine text may be updated.
					DataStoreLocal dataStore = APIUtil.getDataStore();
					KLMDevice device = machineDeviceIn.getDevice();
					KLMDevice tmpDevice = dataStore.lookupDevice(device.getDeviceUuid(), true);
					if (tmpDevice == null) {
						throw new KLMException("CTGKM0202E", new Object[] { device.getDeviceUuid() });
					}
					// The version is set to the stored version plus one before the checks, so it
					// is ready for the update further down.
					device.setVersion(tmpDevice.getVersion() + 1);
					KLMMachineIdentifier machineIdentifier = machineDeviceIn.getMachineID();
					String machineType = machineIdentifier.getMachineID();
					// The machine identifier's id and text are passed as stored, with -1 as the
					// third argument. An empty or null result fails with CTGKM1408E.
					Collection<KLMMachineIdentifier> machineList = dataStore.lookupMachines(machineType,
							machineIdentifier.getMachineText(), -1);
					if (machineList != null && !machineList.isEmpty()) {
						int deviceTypeId = tmpDevice.getDeviceType();
						KLMDeviceType tmpDeviceType = new KLMDeviceType();
						tmpDeviceType.setInstanceId(deviceTypeId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
						authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
						if (dataStore.isRelationshipPending(device.getDeviceUuid(), machineIdentifier.getMachineID(),
								machineIdentifier.getMachineText())) {
							device.setPending(false);
							dataStore.updateDeviceMeta(device.getDeviceUuid(), device);
							dataStore.acceptDevice(device.getDeviceUuid(), machineIdentifier.getMachineID(),
									machineIdentifier.getMachineText());
							String typeName = null;
							// A family type of -1 skips the type lookup. The type name only
							// decides whether the machine is updated, and only the machine text is
							// sent, e.g. family -1 with null text means no machine update.
							if (machineIdentifier.getFamilyType() != -1) {
								KLMDeviceType familyType = dataStore
										.lookupDeviceType(machineIdentifier.getFamilyType());
								if (familyType != null) {
									typeName = familyType.getName();
								}
							}
							if (typeName != null || machineIdentifier.getMachineText() != null) {
								dataStore.updateMachine(machineIdentifier.getUuid(),
										machineIdentifier.getMachineText(), null);
							}
							debug.trace("klmapi", className, "acceptPendingMachineDevice",
									"machine relationship will be accepted ");

						} else {
							throw new KLMException("CTGKM1425E", new Object[] { device
									.getDeviceUuid() });
						}
					} else {
						throw new KLMException("CTGKM1408E");

					}
					APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUIDin);

				} else if (machineDeviceIn == null) {
					// Id string only. It is first tried as a plain device uuid; if no device is
					// found, including when the lookup throws, it is treated as a composite
					// "device#machine" id.
					DataStoreLocal dataStore = APIUtil.getDataStore();

					KLMDevice tmpDevice = null;
					if (deviceUUIDin != null) {
						try {
							tmpDevice = dataStore.lookupDevice(deviceUUIDin, true);
						} catch (Exception e) {
							tmpDevice = null;
						}
					}

					if (tmpDevice != null) {

						int deviceTypeId = tmpDevice.getDeviceType();
						KLMDeviceType tmpDeviceType = new KLMDeviceType();
						tmpDeviceType.setInstanceId(deviceTypeId);
						KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
						authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);

						// check if the device is pending
						if (tmpDevice.isPending()) {
							debug.trace("klmapi", className, "acceptPendingMachineDevice",
									"device will be set autopending false ");
							tmpDevice.setPending(false);
							tmpDevice.setVersion(tmpDevice.getVersion() + 1);
							dataStore.updateDeviceMeta(deviceUUIDin, tmpDevice);

						} else {
							throw new KLMException("CTGKM1425E", new Object[] { deviceUUIDin });
						}
					}

					else {
						debug.trace("klmapi", className, "acceptPendingMachineDevice",
								"mach/Dev UUID: " + deviceUUIDin);
						// Exactly two tokens are required, e.g. "d1#m9" gives device d1 and
						// machine m9. StringTokenizer merges adjacent delimiters, so "d1##m9" also
						// yields two tokens, while any other count leaves both as null.
						StringTokenizer st = new StringTokenizer(deviceUUIDin, "#");
						String tmpDeviceUUID = null, tmpMachine = null;
						if (st.countTokens() == 2) {
							tmpDeviceUUID = st.nextToken();
							tmpMachine = st.nextToken();
						}
						// The second part is the machine uuid from the composite id. Its machine
						// id, not its uuid, is what the relationship check and acceptDevice
						// receive.
						KLMMachineIdentifier mac = dataStore.lookupMachine(tmpMachine);
						String macId = null;
						if (mac == null) {
							throw new KLMException("CTGKM1408E");
						} else {
							macId = mac.getMachineID();
						}
						boolean pending = dataStore.isRelationshipPending(tmpDeviceUUID, macId, null);
						if (pending) {
							KLMDevice tmpDevice1 = null;
							try {
								tmpDevice1 = dataStore.lookupDevice(tmpDeviceUUID, true);
							} catch (Exception e) {
								tmpDevice1 = null;
							}
							if (tmpDevice1 == null) {
								throw new KLMException("CTGKM0202E", new Object[] { tmpDeviceUUID });
							}

							int deviceTypeId = tmpDevice1.getDeviceType();
							KLMDeviceType tmpDeviceType = new KLMDeviceType();
							tmpDeviceType.setInstanceId(deviceTypeId);
							KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
							authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
							// Only the pending flag and the new version are sent, in a fresh
							// KLMDevice. A device that is already accepted is left unchanged,
							// while the relationship is still accepted below.
							if (tmpDevice1 != null && tmpDevice1.isPending()) {
								KLMDevice tmp = new KLMDevice();
								tmp.setPending(false);
								tmp.setVersion(tmpDevice1.getVersion() + 1);
								dataStore.updateDeviceMeta(tmpDeviceUUID, tmp);
							}
							dataStore.acceptDevice(tmpDeviceUUID, macId, null);
							debug.trace("klmapi", className, "acceptPendingMachineDevice",
									"machine relationship will be accepted ");
						} else {
							throw new KLMException("CTGKM1425E", new Object[] { tmpDeviceUUID,
									macId });
						}

					}
					APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUIDin);
				} else {

					APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUUIDin);

					// A machine-device object without a device changes nothing. It is audited as a
					// success and signalled to the caller by returning 1 instead of 0.
					return 1;
				}
			} finally {
				debug.trace("KLMLOCKS", className, "acceptPendingMachineDevice", "release locks");
				KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock, KLMLock.machineWriteLock,
						KLMLock.backupRestoreReadLock });
			}

		} catch (KLMException e) {
			kmsException = e;
			debug.exit("klmapi", className, "acceptPendingMachineDevice",
					"Error acceptPendingMachineDevice: " + e.getMessage());
			throw e;

		} finally {
			if (kmsException != null) {
				debug.trace("klmapi", className, "acceptPendingMachineDevice", kmsException);
				APIUtil.auditResourceMgmtEventFailure(this, "create", deviceUUIDin,
						kmsException);
			}
			debug.exit("klmapi", className, "acceptPendingMachineDevice");

		}
		return 0;
	}

	/**
	 * Rejects by id string. A plain device uuid deletes that pending device, plus its DS5K key
	 * group. A composite "device#machine" id removes the pending relationship and also deletes the
	 * device when the device itself is still pending. Only Device_Add permission is checked.
	 * Returns 0 on success.
	 */
	@Override
	public int rejectPendingMachineDevice(KLMUserSession klmUserSession, String deviceUUIDin) throws KLMException {
		debug.entry("klmapi", className, "rejectPendingMachineDevice");

		KLMException kmsException = null;
		boolean addLock = false;
		try {

			if (deviceUUIDin == null) {
				throw new KLMException("CTGKM0560E", new Object[] { "machine device uuid" });
			} else {

				DataStoreLocal dataStore = APIUtil.getDataStore();

				KLMDevice tmpDevice = null;
				if (deviceUUIDin != null) {
					try {
						// The lookup runs before locking, and any exception it throws is treated
						// as "no such device", which selects the composite-id path.
						tmpDevice = dataStore.lookupDevice(deviceUUIDin, true);
					} catch (Exception e) {
						tmpDevice = null;
					}
				}
				debug.trace("KLMLOCKS", className, "rejectPendingMachineDevice", "acquire locks");
				// Same three locks and order as acceptPendingMachineDevice; addLock makes the
				// finally block release them only after they were granted.
				try {
					KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.machineWriteLock,
							KLMLock.deviceWriteLock });
				} catch (Exception e) {
					debug.trace("KLMLOCKS", className, "rejectPendingMachineDevice", e);
					throw new KLMException("CTGKM3101E");
				}
				addLock = true;
				if (tmpDevice == null) {

					// Split the same way as in acceptPendingMachineDevice; exactly two tokens fill
					// both parts.
					StringTokenizer st = new StringTokenizer(deviceUUIDin, "#");
					String tmpDeviceUUID = null, tmpMachine = null;
					if (st.countTokens() == 2) {
						tmpDeviceUUID = st.nextToken();
						tmpMachine = st.nextToken();
					}
					KLMDevice device = null;
					device = dataStore.lookupDevice(tmpDeviceUUID, true);

					if (device == null) {
						throw new KLMException("CTGKM0202E", new Object[] { tmpDeviceUUID });
					}
					int deviceTypeId = device.getDeviceType();
					KLMDeviceType tmpDeviceType = new KLMDeviceType();
					tmpDeviceType.setInstanceId(deviceTypeId);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
					authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
					// The second part is resolved to a machine and its machine id is used; an
					// unknown machine fails with CTGKM1408E.
					KLMMachineIdentifier mac = dataStore.lookupMachine(tmpMachine);
					String macId = null;

					if (mac != null) {
						macId = mac.getMachineID();
					} else {
						throw new KLMException("CTGKM1408E");
					}
					Boolean pending = true;
					try {
						// The first check passes the machine id in the second position. Any
						// exception in this block, including the CTGKM1425E thrown below when the
						// relationship is not pending, sends control to the catch block, which
						// retries with the id in the third position. So 1425E escapes only when
						// both forms report not pending.
						pending = dataStore.isRelationshipPending(tmpDeviceUUID, macId, null);
						if (pending) {
							dataStore.removeDevice(tmpDeviceUUID, macId, null);
						} else {
							throw new KLMException("CTGKM1425E", new Object[] { tmpDeviceUUID });
						}

					} catch (Exception e) {
						pending = dataStore.isRelationshipPending(tmpDeviceUUID, null, macId);
						if (pending) {
							dataStore.removeDevice(tmpDeviceUUID, null, macId);
						} else {
							throw new KLMException("CTGKM1425E", new Object[] { tmpDeviceUUID });
						}

					}
					// The device row is deleted only when the device itself is still pending. For
					// an accepted device, only the relationship is removed.
					if (device.isPending()) {
						KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(device.getDeviceType());
						(dataStore).deleteDevice(device.getDeviceUuid());
						if (deviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
							deleteGroupForDS5K(device);
						}
					}
					// The success audit names the device uuid rather than the composite id that
					// was passed in.
					APIUtil.auditResourceMgmtEventSuccess(this, "delete", device.getDeviceUuid());
				} else {
					int deviceTypeId = tmpDevice.getDeviceType();
					KLMDeviceType tmpDeviceType = new KLMDeviceType();
					tmpDeviceType.setInstanceId(deviceTypeId);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
					authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
					debug.trace("klmapi", className, "rejectPendingMachineDevice",
							"device will be deleted");

					// Check the pending attribute before deleting
					if (tmpDevice.isPending() == true) {
					} else {
						// A plain device id must refer to a pending device; an accepted one cannot
						// be rejected this way.
						throw new KLMException("CTGKM1425E", new Object[] { deviceUUIDin });
					}
					// The type is read before the delete because the DS5K cleanup after it needs
					// the device's family.
					KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(tmpDevice.getDeviceType());
					(dataStore).deleteDevice(deviceUUIDin);

					if (deviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
						// delete the key group for the device sym alias
						deleteGroupForDS5K(tmpDevice);
					}

					APIUtil.auditResourceMgmtEventSuccess(this, "delete", deviceUUIDin);

				}
			}
		} catch (KLMException e) {
			kmsException = e;
			debug.exit("klmapi", className, "rejectPendingMachineDevice",
					"Error rejectPendingMachineDevice: " + e.getMessage());
			throw e;
		} finally {
			if (addLock) {
				debug.trace("KLMLOCKS", className, "rejectPendingMachineDevice", "release locks");
				KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock, KLMLock.machineWriteLock,
						KLMLock.backupRestoreReadLock });
			}
			if (kmsException != null) {
				debug.trace("klmapi", className, "rejectPendingMachineDevice", kmsException);

				APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceUUIDin,
						kmsException);
			}
			debug.exit("klmapi", className, "rejectPendingMachineDevice");

		}
		return 0;

	}

	/**
	 * Reports whether a relationship is pending. The object form needs both a device and a
	 * machine. It returns false for an unknown device, checks Device_Add and then asks the data
	 * store with the device uuid, machine uuid and machine text. The string form asks the data
	 * store directly, without a permission check, only for a two-part composite id. Every other
	 * string form returns false or throws.
	 */
	@Override
	public boolean isMachineDevicePending(KLMUserSession klmUserSession, KLMMachineDevice machineDeviceIn,
			String deviceUUIDin) throws KLMException {
		debug.entry("klmapi", className, "isMachineDevicePending");
		DataStoreLocal dataStore = APIUtil.getDataStore();

		if (machineDeviceIn != null) {
			KLMMachineIdentifier registeredMachine = machineDeviceIn.getMachineID();
			KLMDevice tmpDevice = machineDeviceIn.getDevice();
			if (tmpDevice != null && registeredMachine != null) {
				String deviceUUID = tmpDevice.getDeviceUuid();
				String machineUUID = registeredMachine.getUuid();
				// Despite its name, this variable holds the machine text, which is passed as the
				// third argument of the check below.
				String machineId = registeredMachine.getMachineText();
				KLMDevice device = dataStore.lookupDevice(deviceUUID, true);
				if (device == null) {
					debug.exit("klmapi", className, "isMachineDevicePending");
					return false;
				}
				int deviceTypeId = device.getDeviceType();
				KLMDeviceType tmpDeviceType = new KLMDeviceType();
				tmpDeviceType.setInstanceId(deviceTypeId);
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
				authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
				debug.exit("klmapi", className, "isMachineDevicePending");

				return dataStore.isRelationshipPending(deviceUUID, machineUUID, machineId);
			} else {
				debug.exit("klmapi", className, "isMachineDevicePending");

				return false;
			}
		} else {
			if (deviceUUIDin != null) {
				String deviceUUID = null;
				String machineUUID = null;
				StringTokenizer st = new StringTokenizer(deviceUUIDin, "#");
				if (st.countTokens() == 2) {
					deviceUUID = st.nextToken();
					machineUUID = st.nextToken();
				}

				if (deviceUUID != null && machineUUID != null) {
					debug.exit("klmapi", className, "isMachineDevicePending");
					return dataStore.isRelationshipPending(deviceUUID, machineUUID, null);
				} else {
					KLMDevice device = dataStore.lookupDevice(deviceUUID, true);
					if (device == null) {
						return false;
					}
					int deviceTypeId = device.getDeviceType();
					KLMDeviceType tmpDeviceType = new KLMDeviceType();
					tmpDeviceType.setInstanceId(deviceTypeId);
					KLMDeviceTypeObject dto = new KLMDeviceTypeObject(tmpDeviceType);
					authService.checkPermission(klmUserSession, KLMOperation.Device_Add, dto);
					debug.exit("klmapi", className, "isMachineDevicePending");
					return false;
				}
			} else {
				debug.exit("klmapi", className, "isMachineDevicePending");
				return false;
			}

		}
	}

	/**
	 * Resolves the device's type id to its type and compares names exactly, with case, against the
	 * accessible types. For example, type "A" against {"A","B"} gives true. An unknown type id
	 * gives false instead of an exception.
	 */
	private boolean isAccessibleType(DataStoreLocal dataStore, KLMDevice device,
			Collection<KLMDeviceTypeObject> accessibleDeviceTypes) throws KLMException {
		KLMDeviceType type = dataStore.lookupDeviceType(device.getDeviceType());
		if (type == null) {
			return false;
		}
		for (KLMDeviceTypeObject accessibleDeviceType : accessibleDeviceTypes) {
			if (type.getName().equals(accessibleDeviceType.getDeviceType().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns a null lookup into CTGKM3020E with the name, so callers never receive null.
	 */
	public KLMDeviceType lookupDeviceType(String deviceTypeName) throws KLMException {
		KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(deviceTypeName);
		if (deviceType == null) {
			throw new KLMException("CTGKM3020E", new Object[] { deviceTypeName });
		}
		return deviceType;
	}

	/**
	 * Turns a null lookup into CTGKM3088E with the id, so callers never receive null.
	 */
	public KLMDeviceType lookupDeviceType(int deviceTypeId) throws KLMException {
		KLMDeviceType deviceType = APIUtil.getDataStore().lookupDeviceType(deviceTypeId);
		if (deviceType == null) {
			throw new KLMException("CTGKM3088E", new Object[] { deviceTypeId });
		}
		return deviceType;
	}

	/**
	 * deleteGroupForDS5K
	 * 
	 * 
	 * @param klmDevice1,
	 * 
	 *            delete the group guid and all the keys associated with this device
	 */
	private void deleteGroupForDS5K(KLMDevice klmDevice1) throws KLMException {
		debug.entry("klmapi", className, "deleteGroupForDS5K(KLMDevice)");
		String guid = null;
		KLMGroup group = new KLMGroup();
		KLMException klmException = null;
		// The search template matches a KEY group whose name is the device's sym alias and whose
		// device type is the device's type. Only the first group found is deleted, and no match
		// means nothing is done.
		group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		group.setGroupName(klmDevice1.getSymAlias());
		group.setDeviceType(klmDevice1.getDeviceType());
		Collection<KLMGroup> groupList = APIUtil.getDataStore().searchGroups(group, true);
		if (groupList != null && !groupList.isEmpty()) {
			KLMGroup groupSearched = groupList.iterator().next();

			debug.trace("klmapi", className, "deleteGroupForDS5K",
					"Find the group " + groupSearched.getGroupName());

			guid = groupSearched.getUuid();

			Collection<?> expiredKeys = null;
			// deleteGroup is called again on the same group uuid until it returns null. Each
			// non-null result lists removed entries to clean up, e.g. a first call returning three
			// keys and a second returning null makes two calls. An empty non-null result also
			// loops.
			do {
				try {
					expiredKeys = APIUtil.getDataStore().deleteGroup(guid);
					debug.trace("klmapi", className, "deleteGroupForDS5K", "group uuid " + guid
							+ ", device sym alias " + klmDevice1.getSymAlias() + ", device type"
							+ klmDevice1.getDeviceType());
				} catch (KeyAttachedToDeviceException e) {
					// Each data store failure is audited against the group uuid before leaving.
					// Key-attached and data store exceptions are rethrown as they are, while
					// group-delete and entity-delete exceptions become CTGKM0436E and CTGKM0437E.
					debug.trace("klmapi", className, "deleteGroupForDS5K", e);
					klmException = e;
					// Audit resource access
					APIUtil.auditResourceMgmtEventFailure(this, "delete", guid, klmException);
					throw e;
				} catch (GroupDeleteException e) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", e);
					klmException = e;
					// Audit resource access
					APIUtil.auditResourceMgmtEventFailure(this, "delete", guid, klmException);
					throw new KLMException("CTGKM0436E");
				} catch (EntityDeleteException e) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", e);
					klmException = e;
					// Audit resource access
					APIUtil.auditResourceMgmtEventFailure(this, "delete", guid, klmException);
					throw new KLMException("CTGKM0437E");
				} catch (TklmDataStoreException e) {
					debug.trace("klmapi", className, "deleteGroupForDS5K", e);
					klmException = e;
					// Audit resource access
					APIUtil.auditResourceMgmtEventFailure(this, "delete", guid, klmException);
					throw e;
				}
				if ((expiredKeys != null) && (expiredKeys.size() > 0)) {
					debug.trace("klmapi", className, "deleteGroupForDS5K",
							"deleted one or more entries in the group");
					KLMKeyStore ks = null;
					// Entries that are not KLMKey instances are skipped.
					for (Object keyobject : expiredKeys) {
						if (keyobject instanceof KLMKey) {
							KLMKey key = (KLMKey) keyobject;
							debug.trace("klmapi", className, "deleteGroupForDS5K",
									"deleted KLMKey=" + key);
							// The key store is cached across keys and fetched again only when the
							// key's store name changes, ignoring case. For example, keys from
							// stores S, S and T cause two fetches.
							if (ks == null) {
								KLMKeyStore tmpKeyStore = new KLMKeyStore();
								tmpKeyStore.setKeyStoreName(key.getKeyStoreName());
								ks = APIUtil.getKeyStore(APIUtil.getDataStore(), tmpKeyStore);
							} else {
								if (!ks.getKeyStoreName().equalsIgnoreCase(key.getKeyStoreName())) {
									KLMKeyStore tmpKeyStore = new KLMKeyStore();
									tmpKeyStore.setKeyStoreName(key.getKeyStoreName());
									ks = APIUtil.getKeyStore(APIUtil.getDataStore(), tmpKeyStore);
								}
							}
							debug.trace("klmapi", className, "deleteGroupForDS5K",
									"key store is " + ks);
							KLMCertificate keyCertificate = APIUtil.getDataStore().lookupCertificateByAlias(
									key.getAlias(), key.getKeyStoreName());
							if (keyCertificate != null) {
								debug.trace("klmapi", className, "deleteGroupForDS5K",
										"this entry has certificate chain");
								// A failure to delete the certificate metadata is only traced, so
								// the key material removal below still runs.
								try {
									APIUtil.getDataStore().deleteCertificateMeta(key.getAlias(), key.getKeyStoreName());
								} catch (KLMException e1) {
									debug.trace("klmapi", className, "deleteGroupForDS5K", e1);
								}
							} else {
								debug.trace("klmapi", className, "deleteGroupForDS5K",
										"this entry does not have certificate chain");
							}
							if (keyobject != null) {
								debug.trace("klmapi", className, "deleteGroupForDS5K",
										"delete key");
								// Key material is removed by key uuid for every KLMKey entry.
								APIUtil.getDataStore().removeKeyMaterial(key.getUUID());
							}
							if (keyCertificate != null) {
								debug.trace("klmapi", className, "deleteGroupForDS5K",
										"delete certificate");
								// Certificate material is removed by the key's uuid only when a
								// certificate existed under the key's alias and store.
								APIUtil.getDataStore().removeCertificateMaterial(key.getUUID());
							}
						}
					}
				}

			} while (expiredKeys != null);
			debug.trace("klmapi", className, "deleteGroupForDS5K",
					"deleted the key group UUID :" + guid);
			// Audit resource access
			APIUtil.auditResourceMgmtEventSuccess(this, "delete", "deleted the key group UUID :"
					+ guid);

		}
		debug.exit("klmapi", className, "deleteGroupForDS5K(KLMDevice)");

	}

	/**
	 * Applies only to DS5K-family devices, which may hold at most 96 characters of device text.
	 * The type lookup throws CTGKM3088E for an unknown type id before the length is checked.
	 */
	private void validateDeviceTextForDS5k(KLMDevice device, String deviceText) throws KLMException {
		KLMDeviceType deviceType = lookupDeviceType(device.getDeviceType());
		if (device != null && deviceType != null
				&& deviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			// Counts Java string length, so 96 characters pass and 97 fail with CTGKM1701E.
			if (deviceText.length() > 96) {
				throw new KLMException("CTGKM1701E");
			}
		}
	}
}
