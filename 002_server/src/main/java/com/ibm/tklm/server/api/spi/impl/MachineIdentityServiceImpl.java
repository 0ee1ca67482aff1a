/*
 * Manages machine records, the links (affinities) between devices and machines, and the reads over
 * both, with each operation gated by the authorization service. A typical method checks its
 * arguments and reads the machine or device record from the data store that APIUtil supplies. It
 * then picks a permission target by scanning the resources the session may access for the
 * operation, calls checkPermission, and only afterwards makes the data store call and writes a
 * success audit. Failures surface as KLMException with a message id, many of them audited first.
 * The authorization service is an instance field fetched at construction and shared by all
 * methods, while the debug tracer and class name are static.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.Collection;
import java.util.Map;

/**
 * Every permission target in this class is built the same way. A fresh KLMDeviceType has only its
 * instance id set, is wrapped in a KLMDeviceTypeObject, and is passed to checkPermission together
 * with the operation.
 */
public class MachineIdentityServiceImpl extends MachineIdentityServiceSpi {
	/**
	 * Shared by all instances. Most public methods write an entry trace with their arguments and,
	 * on the success path, an exit trace.
	 */
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * Fully qualified class name, passed as the source on every trace call.
	 */
	private static String className = MachineIdentityServiceImpl.class.getName();
	/**
	 * Fetched from ServiceFactory once per instance, during construction. Every
	 * getAccessibleResources and checkPermission call in this class goes through it.
	 */
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();

	/**
	 * Does no work beyond tracing; the authorization service field is set by its initializer
	 * before this body runs.
	 */
	public MachineIdentityServiceImpl() throws KLMException {
		debug.entry("klmapi", className, "PendingAutoServiceImpl()");
		debug.exit("klmapi", className, "PendingAutoServiceImpl()");
	}

	/**
	 * Creates a machine of the given device type after a Machine_Add check. A null deviceType
	 * gives CTGKM3026E, and the type must resolve to a stored one. machineID must be non-null and
	 * not used by any machine, and a non-empty machineText must not be used either. Each
	 * uniqueness failure writes a failure audit before the throw, and success writes a "create"
	 * audit for machineID.
	 */
	@Override
	public void addMachine(KLMUserSession session, String machineID, String machineText, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "addMachine", new Object[]{machineID, machineText});
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType kdt = new KLMDeviceType();
		KLMDeviceTypeObject kdto = null;
		
		if (deviceType != null){
			// This class's lookupDeviceType throws CTGKM3020E when the name is unknown, so an
			// unknown type fails here, before any permission check or data store write.
			KLMDeviceType deviceTypeItem = lookupDeviceType(deviceType);
			if (deviceTypeItem != null){
				KLMDeviceTypeObject existingKDTO = null;
				
				// Take the first resource the session may add machines on whose base device
				// family equals that of the requested type. Its instance id becomes the target of
				// the Machine_Add check below. For example, if a matching object has instance id
				// 17 and family 3, the check runs against 17. With no match it runs against the
				// family number 3 itself.
				Collection machineDeleteDeviceTypes = authService.getAccessibleResources(session, KLMOperation.Machine_Add);
				if (machineDeleteDeviceTypes != null && !machineDeleteDeviceTypes.isEmpty()){
					for (Object deviceTypeObj : machineDeleteDeviceTypes) {
						if (deviceTypeObj instanceof KLMDeviceTypeObject){
							KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
							if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == deviceTypeItem.getBaseDeviceFamily()){
								existingKDTO = theDeviceTypeObject;
								break;
							}
						}
					}
				}
				if (existingKDTO != null){
					kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
				}else{
					kdt.setInstanceId(deviceTypeItem.getBaseDeviceFamily());
				}

				kdto = new KLMDeviceTypeObject(kdt);
				authService.checkPermission(session, KLMOperation.Machine_Add, kdto);
				
				// This check runs only after the permission check, so a null id still goes through
				// authorization first; the failure audit then names the null id.
				if (machineID == null) {
					APIUtil.auditResourceMgmtEventFailure(this, "create", machineID, new KLMException());
					throw new KLMException("CTGKM1400E", new Object[]{machineID});
				}
				
				// Any machine already holding this id rejects the add with CTGKM1426E, which is
				// reported and audited under machineText rather than the id.
				Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineID, null, -1);
				if (machines != null && !machines.isEmpty()) {
					APIUtil.auditResourceMgmtEventFailure(this, "create", machineText, new KLMException());
					throw new KLMException("CTGKM1426E", new Object[]{machineText});
				}
				// A null or empty text skips the name check. For example, adding ("M1", "") and
				// then ("M2", "") passes both of this method's checks, because only the ids are
				// compared.
				if (machineText != null && !machineText.equalsIgnoreCase("")) {
					machines = dataStore.lookupMachines(null, machineText, -1);

					if (machines != null && !machines.isEmpty()) {
						APIUtil.auditResourceMgmtEventFailure(this, "create", machineText, new KLMException());
						throw new KLMException("CTGKM1418E", new Object[]{machineText});
					}
				}
				// The device type name is passed to the data store as given, not the resolved
				// instance id that was used for the permission check.
				dataStore.addMachine(machineID, machineText, deviceType);

				APIUtil.auditResourceMgmtEventSuccess(this, "create", machineID);
				debug.exit("klmapi", className, "addMachine");
			}else{
				throw new KLMException("CTGKM3020E", new Object[]{deviceType});
			}
		}else{
			throw new KLMException("CTGKM3026E", new Object[]{deviceType});
		}
	}

	/**
	 * Deletes one machine, which the caller may name by machineID (looked up as the uuid), by
	 * machineID2, by machineText, or by any combination; if all three are null the result is
	 * CTGKM1401E. The machine must exist (CTGKM1408E), pass a Machine_Delete check against its
	 * family, and have no devices left, else CTGKM1419E.
	 */
	@Override
	public void deleteMachine(KLMUserSession session, String machineID, String machineID2, String machineText)
			throws KLMException {
		debug.entry("klmapi", className, "deleteMachine", new Object[]{machineID, machineText});
		if (machineID == null && machineText == null && machineID2 == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType kdt = new KLMDeviceType();
		KLMDeviceTypeObject kdto = null;

		KLMMachineIdentifier mi = null;
		// When the uuid is given, it alone decides the record, and the other two values act only
		// as consistency checks. Each non-null one must equal the stored value ignoring case, else
		// CTGKM1435E. Example: a uuid whose record stores id "M1" passes with machineID2 "m1" and
		// fails with "M2".
		if (machineID != null) {
			mi = dataStore.lookupMachine(machineID);
			if (mi == null) {
				APIUtil.auditResourceMgmtEventFailure(this, "delete", machineID, new KLMException());
				throw new KLMException("CTGKM1408E");
			}

			if(machineID2!=null && !machineID2.equalsIgnoreCase(mi.getMachineID()))
			{
				debug.trace("klmapi", className, "deleteMachine","Machine ID="+machineID2+" does not match UUID="+machineID);
				throw new KLMException("CTGKM1435E");
			}
			
			if(machineText!=null && !machineText.equalsIgnoreCase(mi.getMachineText()))
			{
				debug.trace("klmapi", className, "deleteMachine","Machine Text="+machineText+" does not match UUID="+machineID);
				throw new KLMException("CTGKM1435E");
			}
			
			// Both values are replaced with the stored ones, so the device check and the delete
			// below use the record's exact spelling rather than the caller's.
			machineID2 = mi.getMachineID() ;
			machineText = mi.getMachineText();
		} 
		else {
			// Without a uuid, the record comes from a lookup by id and text. When several machines
			// match, only the first from the collection's iterator is used, and its uuid becomes
			// machineID for the delete.
			Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineID2, machineText, -1);
			if ((machines == null) || machines.isEmpty()) {
				throw new KLMException("CTGKM1408E");
			}

			mi = machines.iterator().next();
			machineID = mi.getUuid();
			machineText = mi.getMachineText();
			
		
		}
			// get one of the Device Type Objects for this action associated to 
			// this subject defined in the session

			KLMDeviceTypeObject existingKDTO = null;

			// Takes the first accessible KLMDeviceTypeObject whose base family equals the stored
			// machine's family, so the target follows the machine record rather than anything the
			// caller passes.
			Collection machineDeleteDeviceTypes = authService.getAccessibleResources(session, KLMOperation.Machine_Delete);
			if (machineDeleteDeviceTypes != null && !machineDeleteDeviceTypes.isEmpty()){
				for (Object deviceTypeObj : machineDeleteDeviceTypes) {
					if (deviceTypeObj instanceof KLMDeviceTypeObject){
						KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
						if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == mi.getFamilyType()){
							existingKDTO = theDeviceTypeObject;
							break;
						}
					}
				}
			}
			if (existingKDTO != null){
				kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
			}else{
				kdt.setInstanceId(mi.getFamilyType());
			}

			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.Machine_Delete, kdto);
			
			// check that there are no more devices associated with this machine
			// before delete
			Collection<KLMDevice> devices = dataStore.listDevices(machineID2, machineText);
			if (devices != null && !devices.isEmpty()) {
				APIUtil.auditResourceMgmtEventFailure(this, "delete", machineID, new KLMException());
				throw new KLMException("CTGKM1419E", new Object[]{machineID, machineText});
			}
			// Reached only after the permission and device checks, so a machine that still has
			// devices is not deleted by this method.
			dataStore.deleteMachine(machineID, machineText);
			dataStore.deleteMachine(machineID, machineText);
			APIUtil.auditResourceMgmtEventSuccess(this, "delete", machineID);
			debug.exit("klmapi", className, "deleteMachine");
	
	}

	/**
	 * Updates the text and/or device type of the machine whose uuid is machineID. A null machineID
	 * gives CTGKM1402E and an unknown one gives CTGKM1417E, and neither is audited. Machine_Update
	 * is checked first against the machine's current family and, when a new type is given, again
	 * against that type.
	 */
	@Override
	public void updateMachine(KLMUserSession session, String machineID, String machineText, String deviceType)
			throws KLMException {
		debug.entry("klmapi", className, "updateMachine", new Object[]{machineID, machineText});
		if (machineID == null) {
			throw new KLMException("CTGKM1402E", new Object[]{machineID});
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType kdt = new KLMDeviceType();
		KLMDeviceTypeObject kdto = null;
		
		KLMMachineIdentifier mi = dataStore.lookupMachine(machineID);
		if (mi == null) {
			throw new KLMException("CTGKM1417E", new Object[]{machineID});
		}
		// get one of the Device Type Objects for this action associated to 
		// this subject defined in the session
		
		KLMDeviceTypeObject existingKDTO = null;
		
		// The scan matches by base family against the stored machine, as in deleteMachine; when
		// nothing matches, the family number itself becomes the instance id.
		Collection machineUpdateDeviceTypes = authService.getAccessibleResources(session, KLMOperation.Machine_Update);
		if (machineUpdateDeviceTypes != null && !machineUpdateDeviceTypes.isEmpty()){
			for (Object deviceTypeObj : machineUpdateDeviceTypes) {
				if (deviceTypeObj instanceof KLMDeviceTypeObject){
					KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
					if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == mi.getFamilyType()){
						existingKDTO = theDeviceTypeObject;
						break;
					}
				}
			}
		}
		if (existingKDTO != null){
			kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
		}else{
			kdt.setInstanceId(mi.getFamilyType());
		}

		kdto = new KLMDeviceTypeObject(kdt);
		authService.checkPermission(session, KLMOperation.Machine_Update, kdto);
		
		KLMDeviceType kdt2 = null;
		// A new type must exist (CTGKM1403E) and belong to the DS5K base family (CTGKM1404E),
		// where the stored family number is compared with the enum ordinal. Both failures are
		// audited as "modify".
		if (deviceType != null) {
			kdt2 = dataStore.lookupDeviceType(deviceType);
			if (kdt2 == null) {
				APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceType, new KLMException());
				throw new KLMException("CTGKM1403E", new Object[]{deviceType});
			}

			if (kdt2.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceType, new KLMException());
				throw new KLMException("CTGKM1404E");
			}
			// kdt is reused: its instance id is overwritten with the new type's, so this second
			// check targets the type the machine is moving to. For example, a family-3 machine
			// moving to a type with instance id 42 is checked first against 3 (or a matched
			// resource's id) and then against 42.
			kdt.setInstanceId(kdt2.getInstanceId());
			KLMDeviceTypeObject kdto2 = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.Machine_Update, kdto2);
		}
		
		// A non-empty new text may be held only by this same machine. The first machine found with
		// that text must have the same uuid (ignoring case), so keeping the current text passes,
		// while taking another machine's text fails with CTGKM1418E.
		if (machineText != null && !machineText.equalsIgnoreCase("")) {
			Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(null, machineText, -1);

			if (machines != null && !machines.isEmpty()) {
				KLMMachineIdentifier kmi = machines.iterator().next();
				if (!kmi.getUuid().equalsIgnoreCase(mi.getUuid())) {
					APIUtil.auditResourceMgmtEventFailure(this, "create", machineText, new KLMException());
					throw new KLMException("CTGKM1418E", new Object[]{machineText});
				}
			}
		}
		// The id, text and type are passed as the caller gave them, including nulls.
		dataStore.updateMachine(machineID, machineText, deviceType);
		APIUtil.auditResourceMgmtEventSuccess(this, "modify", machineID);
		debug.exit("klmapi", className, "updateMachine");
	}

	/**
	 * Five-argument form: forwards with checkForPendingKeys set to false, so a device still marked
	 * pending is rejected.
	 */
	@Override
	public void addDevice(KLMUserSession session, String deviceSerial, String deviceType, String machineText, boolean overwriteAffinity)
			throws KLMException {
		addDevice(session, deviceSerial, deviceType, machineText, overwriteAffinity, false);
	}

	/**
	 * Links an existing DS5K-family device, given by serial, to an existing machine. The machine
	 * is found by lookupMachines with deviceType in the id position plus machineText, and the same
	 * two values key the affinity check and the add. At least one of them must be non-null
	 * (CTGKM1401E), and a null serial gives CTGKM1405E. An existing link gives CTGKM1427E.
	 */
	@Override
	public void addDevice(KLMUserSession session, String deviceSerial, String deviceType, String machineText, boolean overwriteAffinity,
						  boolean checkForPendingKeys) throws KLMException {
		debug.entry("klmapi", className, "addDevice", new Object[]{deviceType, machineText});
		if (deviceType == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{deviceType});
		}
		if (deviceSerial == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceSerial});
		}

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDevice device = null;
		try{
			// A data store exception with id CTGKM0914W is rethrown unchanged. Any other data
			// store failure is audited and reported as CTGKM1406E, the same id used for a pending
			// device.
			device = dataStore.lookupDevice(deviceSerial, true);
			// A pending device is accepted only when checkForPendingKeys is true.
			if (device.isPending() && !checkForPendingKeys) {
				APIUtil.auditResourceMgmtEventFailure(this, "create", deviceSerial, new KLMException());
				throw new KLMException("CTGKM1406E", new Object[]{deviceSerial});
			}
		} catch (TklmDataStoreException tde){
			if (tde.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw tde;				
			} else {
				APIUtil.auditResourceMgmtEventFailure(this, "create", deviceSerial, new KLMException());
				throw new KLMException("CTGKM1406E", new Object[]{deviceSerial});
			}
		}
		KLMDeviceType kdt = null;
		// The device's stored type is resolved to read its base family. Only DS5K-family devices
		// may be linked; any other family gives CTGKM1404E without an audit.
		kdt = dataStore.lookupDeviceType(device.getDeviceType());
		
		if (kdt.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			throw new KLMException("CTGKM1404E");
		}

		// The device checks run before the machine lookup, so an unknown device is reported ahead
		// of an unknown machine, which gives CTGKM1408E.
		Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(deviceType, machineText, -1);
		if ((machines != null) && !machines.isEmpty()) {
			KLMMachineIdentifier mi = machines.iterator().next();
			kdt = new KLMDeviceType();
			KLMDeviceTypeObject kdto = null;

			KLMDeviceTypeObject existingKDTO = null;

			// Resources are fetched for Machine_Add, but the checks below are for
			// DeviceMachine_Add. Matching here is by exact instance id against the device's type,
			// not by base family as in the machine methods.
			Collection machineDeleteDeviceTypes = authService.getAccessibleResources(session, KLMOperation.Machine_Add);
			if (machineDeleteDeviceTypes != null && !machineDeleteDeviceTypes.isEmpty()){
				for (Object deviceTypeObj : machineDeleteDeviceTypes) {
					if (deviceTypeObj instanceof KLMDeviceTypeObject){
						KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
						if (theDeviceTypeObject.getDeviceType().getInstanceId() == device.getDeviceType()){
							existingKDTO = theDeviceTypeObject;
							break;
						}
					}
				}
			}
			// A resource matches only when its instance id equals the device's type, so both
			// branches set the same id and both checks below target the device's type.
			if (existingKDTO != null){
				kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
			}else{
				kdt.setInstanceId(device.getDeviceType());
			}

			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.DeviceMachine_Add, kdto);

			kdt.setInstanceId(device.getDeviceType());
			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.DeviceMachine_Add, kdto);

			// The link must not exist yet. Only then is overwriteAffinity handed to the data store
			// with the add, and the success audit names the serial.
			if (dataStore.isMachineAffinity(deviceSerial, deviceType, machineText) == false) {
				dataStore.addDevice(deviceSerial, deviceType, machineText, overwriteAffinity);
				APIUtil.auditResourceMgmtEventSuccess(this, "create", deviceSerial);
			} else {
				throw new KLMException("CTGKM1427E", new Object[]{deviceType, deviceSerial, machineText});
			}
			debug.exit("klmapi", className, "addDevice");
		} else {
			throw new KLMException("CTGKM1408E");
		}
	}

	/**
	 * Unlinks a device from a machine named by id and/or text. Both names missing, or a null
	 * serial, is audited and rejected (CTGKM1401E, CTGKM1405E). Device lookup errors are mapped as
	 * in addDevice, the machine must exist (CTGKM1408E), two DeviceMachine_Delete checks run, and
	 * the link must exist, else CTGKM1436E.
	 */
	@Override
	public void removeDevice(KLMUserSession session, String deviceSerial, String machineID, String machineText)
			throws KLMException {
		debug.entry("klmapi", className, "removeDevice", new Object[]{machineID, machineText, deviceSerial});
		if (machineID == null && machineText == null) {
			APIUtil.auditResourceMgmtEventFailure(this, "delete", machineID, new KLMException());
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}
		if (deviceSerial == null) {
			APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceSerial, new KLMException());
			throw new KLMException("CTGKM1405E", new Object[]{deviceSerial});
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDevice device = null;
		try{
			device = dataStore.lookupDevice(deviceSerial, true);
		} catch (TklmDataStoreException tde){
			if (tde.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw tde;				
			} else {
				APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceSerial, new KLMException());
				throw new KLMException("CTGKM1406E", new Object[]{deviceSerial});
			}
		}
		// The machine only needs to exist here; the permission targets below come from the
		// device's type.
		Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineID, machineText, -1);
		if (machines != null && !machines.isEmpty()) {
			KLMMachineIdentifier mi = machines.iterator().next();
			KLMDeviceType kdt = new KLMDeviceType();
			KLMDeviceTypeObject kdto = null;
			
			KLMDeviceTypeObject existingKDTO = null;

			// Resources for Machine_Delete are scanned and matched by exact instance id against
			// the device's type, as in addDevice.
			Collection machineDeleteDeviceTypes = authService.getAccessibleResources(session, KLMOperation.Machine_Delete);
			if (machineDeleteDeviceTypes != null && !machineDeleteDeviceTypes.isEmpty()){
				for (Object deviceTypeObj : machineDeleteDeviceTypes) {
					if (deviceTypeObj instanceof KLMDeviceTypeObject){
						KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
						if (theDeviceTypeObject.getDeviceType().getInstanceId() == device.getDeviceType()){
							existingKDTO = theDeviceTypeObject;
							break;
						}
					}
				}
			}
			if (existingKDTO != null){
				kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
			}else{
				kdt.setInstanceId(device.getDeviceType());
			}
			
			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.DeviceMachine_Delete, kdto);

			kdt.setInstanceId(device.getDeviceType());
			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.DeviceMachine_Delete, kdto);
			
			// The link is checked and removed by the caller's id and text, not by values read from
			// the stored machine record.
			if (dataStore.isMachineAffinity(deviceSerial, machineID, machineText)) {
				dataStore.removeDevice(deviceSerial, machineID, machineText);
				APIUtil.auditResourceMgmtEventSuccess(this, "delete", deviceSerial);
			} else {
				throw new KLMException("CTGKM1436E", new Object[]{deviceSerial, machineID});
			}
			debug.exit("klmapi", className, "removeDevice");
		} else {
			throw new KLMException("CTGKM1408E");
		}
	}

	/**
	 * Reports whether a device, given by serial, is linked to a machine named by id and/or text.
	 * Arguments and device lookup errors are handled as in removeDevice, but without audits, and
	 * an unknown machine gives CTGKM1408E. Two IsMachineAffinity checks run, one against the
	 * machine's family and one against the device's type, before the data store answers.
	 */
	@Override
	public boolean isMachineAffinity(KLMUserSession session, String deviceSerialNumber, String machineID, String machineText)
			throws KLMException {
		debug.entry("klmapi", className, "isMachineAffinity", new Object[]{machineID, machineText, deviceSerialNumber});
		if (machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}

		if (deviceSerialNumber == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceSerialNumber});
		}
		KLMDevice device = null;
		DataStoreLocal dataStore = APIUtil.getDataStore();
		try{
			device = dataStore.lookupDevice(deviceSerialNumber, true);
		} catch (TklmDataStoreException tde){
			if (tde.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw tde;				
			} else {
				throw new KLMException("CTGKM1406E", new Object[]{deviceSerialNumber});
			}
		}
		// get the machine
		Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineID, machineText, -1);
		if (machines != null && !machines.isEmpty()) {
			KLMMachineIdentifier mi = machines.iterator().next();
			KLMDeviceType kdt = new KLMDeviceType();
			KLMDeviceTypeObject kdto = null;

			KLMDeviceTypeObject existingKDTO = null;

			// Matched by base family against the stored machine, unlike addDevice and
			// removeDevice, which match the device's instance id.
			Collection machineAffinityDeviceTypes = authService.getAccessibleResources(session, KLMOperation.IsMachineAffinity);
			if (machineAffinityDeviceTypes != null && !machineAffinityDeviceTypes.isEmpty()){
				for (Object deviceTypeObj : machineAffinityDeviceTypes) {
					if (deviceTypeObj instanceof KLMDeviceTypeObject){
						KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
						if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == mi.getFamilyType()){
							existingKDTO = theDeviceTypeObject;
							break;
						}
					}
				}
			}
			if (existingKDTO != null){
				kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
			}else{
				kdt.setInstanceId(mi.getFamilyType());
			}

			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.IsMachineAffinity, kdto);

			// The second target is always the device's own type, whatever the scan found.
			kdt.setInstanceId(device.getDeviceType());
			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.IsMachineAffinity, kdto);
			debug.exit("klmapi", className, "isMachineAffinity");
			// The success audit and exit trace are written before the data store query runs, so
			// they are recorded even if that query then throws.
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceSerialNumber);
			return dataStore.isMachineAffinity(deviceSerialNumber, machineID, machineText);
		} else {
			throw new KLMException("CTGKM1408E");
		}
	}

	/**
	 * Uses the same argument checks, machine lookup and two IsMachineAffinity permission checks as
	 * isMachineAffinity, then asks the data store whether the device-machine link is pending. No
	 * audit is written on any path.
	 */
	@Override
	public boolean isRelationshipPending(KLMUserSession session, String deviceSerialNumber, String machineID, String machineText)
			throws KLMException {
		debug.entry("klmapi", className, "isRelationshipPending", new Object[]{machineID, machineText, deviceSerialNumber});
		if (machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}

		if (deviceSerialNumber == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceSerialNumber});
		}
		KLMDevice device = null;
		DataStoreLocal dataStore = APIUtil.getDataStore();
		// There is no try/catch here: any data store exception, CTGKM0914W included, propagates as
		// thrown, and only a null result is mapped to CTGKM1406E.
		device = dataStore.lookupDevice(deviceSerialNumber, true);
		if (device == null) {
			throw new KLMException("CTGKM1406E", new Object[]{deviceSerialNumber});
		}

		// get the machine
		Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineID, machineText, -1);
		if (machines != null && !machines.isEmpty()) {
			KLMMachineIdentifier mi = machines.iterator().next();
			KLMDeviceType kdt = new KLMDeviceType();
			KLMDeviceTypeObject kdto = null;

			KLMDeviceTypeObject existingKDTO = null;

			Collection machineAffinityDeviceTypes = authService.getAccessibleResources(session, KLMOperation.IsMachineAffinity);
			if (machineAffinityDeviceTypes != null && !machineAffinityDeviceTypes.isEmpty()){
				for (Object deviceTypeObj : machineAffinityDeviceTypes) {
					if (deviceTypeObj instanceof KLMDeviceTypeObject){
						KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
						if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == mi.getFamilyType()){
							existingKDTO = theDeviceTypeObject;
							break;
						}
					}
				}
			}
			if (existingKDTO != null){
				kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
			}else{
				kdt.setInstanceId(mi.getFamilyType());
			}

			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.IsMachineAffinity, kdto);

			kdt.setInstanceId(device.getDeviceType());
			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.IsMachineAffinity, kdto);
			debug.exit("klmapi", className, "isRelationshipPending");
			return dataStore.isRelationshipPending(deviceSerialNumber, machineID, machineText);
		} else {
			throw new KLMException("CTGKM1408E");
		}
	}

	/**
	 * Lists the machines of one device type after a Machine_List check. A null type gives
	 * CTGKM3026E, and a name the data store does not know gives CTGKM3020E. The two paged
	 * overloads further down repeat these steps and differ only in the arguments of the final data
	 * store call.
	 */
	@Override
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String deviceType) throws KLMException {
		debug.entry("klmapi", className, "listMachines", new Object[]{deviceType});
		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDeviceType kdt = new KLMDeviceType();
		KLMDeviceTypeObject kdto = null;
		// The type is resolved directly from the data store, not through this class's
		// lookupDeviceType, so an unknown name falls through to the CTGKM3020E throw after this
		// block.
		if (deviceType != null) {
			KLMDeviceType kdto2 = dataStore.lookupDeviceType(deviceType);
			if (kdto2 != null) {
				KLMDeviceTypeObject existingKDTO = null;

				Collection machineUpdateDeviceTypes = authService.getAccessibleResources(session, KLMOperation.Machine_List);
				if (machineUpdateDeviceTypes != null && !machineUpdateDeviceTypes.isEmpty()){
					for (Object deviceTypeObj : machineUpdateDeviceTypes) {
						if (deviceTypeObj instanceof KLMDeviceTypeObject){
							KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
							if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == kdto2.getBaseDeviceFamily()){
								existingKDTO = theDeviceTypeObject;
								break;
							}
						}
					}
				}
				if (existingKDTO != null){
					kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
				}else{
					// With no accessible resource of the same base family, the family number
					// itself is the check target; for example, family 3 with no match is checked
					// against instance id 3.
					kdt.setInstanceId(kdto2.getBaseDeviceFamily());
				}

				kdto = new KLMDeviceTypeObject(kdt);
				authService.checkPermission(session, KLMOperation.Machine_List, kdto);
				debug.exit("klmapi", className, "listMachines");
				APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceType);
				// The data store filters by the type name, not by the resolved type.
				return dataStore.listMachines(deviceType);
			}
			throw new KLMException("CTGKM3020E", new Object[] { deviceType });
        } else {
            throw new KLMException("CTGKM3026E", new Object[] { deviceType });
        }
	}

	/**
	 * Lists the devices linked to a machine named by id and/or text, giving CTGKM1401E if both are
	 * null. The machine must exist (CTGKM1408E) and the session must pass DeviceMachine_List for
	 * the machine's family. The list is read with the caller's id and text, not the stored
	 * record's values.
	 */
	@Override
	public Collection<KLMDevice> listDevices(KLMUserSession session, String machineID, String machineText) throws KLMException {
		debug.entry("klmapi", className, "listDevices", new Object[]{machineID, machineText});
		if (machineID == null && machineText == null) {
			throw new KLMException("CTGKM1401E", new Object[]{machineID});
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();
		
		Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineID, machineText, -1);
		if ((machines != null) && !machines.isEmpty()) {
		
			// get one of the Device Type Objects for this action associated to 
			// this subject defined in the session
			KLMMachineIdentifier mi = machines.iterator().next();
			KLMDeviceType kdt = new KLMDeviceType();
			KLMDeviceTypeObject kdto = null;
			
			KLMDeviceTypeObject existingKDTO = null;
			
			Collection machineUpdateDeviceTypes = authService.getAccessibleResources(session, KLMOperation.DeviceMachine_List);
			if (machineUpdateDeviceTypes != null && !machineUpdateDeviceTypes.isEmpty()){
				for (Object deviceTypeObj : machineUpdateDeviceTypes) {
					if (deviceTypeObj instanceof KLMDeviceTypeObject){
						KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
						if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == mi.getFamilyType()){
							existingKDTO = theDeviceTypeObject;
							break;
						}
					}
				}
			}
			if (existingKDTO != null){
				kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
			}else{
				kdt.setInstanceId(mi.getFamilyType());
			}

			kdto = new KLMDeviceTypeObject(kdt);
			authService.checkPermission(session, KLMOperation.DeviceMachine_List, kdto);
			debug.exit("klmapi", className, "listDevices");
			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", machineID);
			return dataStore.listDevices(machineID, machineText);
		} else {
			throw new KLMException("CTGKM1408E");
		}
	}

	/**
	 * Lists the machines a device is linked to. No resource scan is made: the only permission
	 * target is the device's own type, checked for MachineAffinity_List. A null serial gives
	 * CTGKM1405E, and lookup errors are mapped as in addDevice but without an audit.
	 */
	@Override
	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession session, String deviceSerialNumber)
			throws KLMException {
		debug.entry("klmapi", className, "listMachinesAffinities", new Object[]{deviceSerialNumber});

		if (deviceSerialNumber == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceSerialNumber});
		}

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDevice device = null;
		try{
			device = dataStore.lookupDevice(deviceSerialNumber, true);
		} catch (TklmDataStoreException tde){
			if (tde.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw tde;				
			} else {
				throw new KLMException("CTGKM1406E", new Object[]{deviceSerialNumber});
			}
		}
		KLMDeviceType kdt = new KLMDeviceType();
		KLMDeviceTypeObject kdto = null;
		kdt.setInstanceId(device.getDeviceType());
		kdto = new KLMDeviceTypeObject(kdt);
		authService.checkPermission(session, KLMOperation.MachineAffinity_List, kdto);
		debug.exit("klmapi", className, "listMachinesAffinities");
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceSerialNumber);
		return dataStore.listMachinesAffinities(deviceSerialNumber);
	}

	/**
	 * Paged and filtered form of the method above, with the same checks. start, count,
	 * orderByColumn, filters, ascending and totalCount are passed to the data store unchanged.
	 */
	@Override
	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession session, String deviceSerialNumber,
			int start, int count, String orderByColumn,
			Map<String, String> filters, boolean ascending,
			CountHolder totalCount) throws KLMException {
		debug.entry("klmapi", className, "listMachinesAffinities", new Object[]{deviceSerialNumber});

		if (deviceSerialNumber == null) {
			throw new KLMException("CTGKM1405E", new Object[]{deviceSerialNumber});
		}

		DataStoreLocal dataStore = APIUtil.getDataStore();
		KLMDevice device = null;
		try{
			device = dataStore.lookupDevice(deviceSerialNumber, true);
		} catch (TklmDataStoreException tde){
			if (tde.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw tde;				
			} else {
				throw new KLMException("CTGKM1406E", new Object[]{deviceSerialNumber});
			}
		}
		KLMDeviceType kdt = new KLMDeviceType();
		KLMDeviceTypeObject kdto = null;
		kdt.setInstanceId(device.getDeviceType());
		kdto = new KLMDeviceTypeObject(kdt);
		authService.checkPermission(session, KLMOperation.MachineAffinity_List, kdto);
		debug.exit("klmapi", className, "listMachinesAffinities");
		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceSerialNumber);
		return dataStore.listMachinesAffinities(deviceSerialNumber, start, count, orderByColumn, filters, ascending, totalCount);
	}

    /**
     * Resolves a type by name and throws CTGKM3020E instead of returning null, so callers such as
     * addMachine need no null check of their own.
     */
    public KLMDeviceType lookupDeviceType(String one) throws KLMException {
        KLMDeviceType kdt = APIUtil.getDataStore().lookupDeviceType(one);
        if (kdt == null)
            throw new KLMException("CTGKM3020E", new Object[] { one });
        return kdt;
    }

    /**
     * Same as the name lookup, but by numeric instance id; a miss throws CTGKM3088E with the id as
     * the message argument.
     */
    public KLMDeviceType lookupDeviceType(int instanceId) throws KLMException {
        KLMDeviceType kdt = APIUtil.getDataStore().lookupDeviceType(instanceId);
        if (kdt == null)
            throw new KLMException("CTGKM3088E", new Object[] { Integer.valueOf(instanceId) });
        return kdt;
    }

    /**
     * Paged listDevices with the same checks as the unpaged one, written with early throws instead
     * of if/else; start and count go to the data store unchanged.
     */
    @Override
    public Collection<KLMDevice> listDevices(KLMUserSession session, String machineID, String machineText, int start, int count) throws KLMException {
        debug.entry("klmapi", className, "listDevices", new Object[] { machineID, machineText, Integer.valueOf(start), Integer.valueOf(count) });
        if (machineID == null && machineText == null)
            throw new KLMException("CTGKM1401E", new Object[] { machineID });
        DataStoreLocal dataStore = APIUtil.getDataStore();
        Collection<KLMMachineIdentifier> machines = dataStore.lookupMachines(machineID, machineText, -1);
        if (machines == null || machines.isEmpty())
            throw new KLMException("CTGKM1408E");
        KLMMachineIdentifier mi = machines.iterator().next();
        KLMDeviceType kdt = new KLMDeviceType();
        KLMDeviceTypeObject kdto = null;
        KLMDeviceTypeObject existingKDTO = null;
        Collection machineUpdateDeviceTypes = this.authService.getAccessibleResources(session, KLMOperation.DeviceMachine_List);
        if (machineUpdateDeviceTypes != null && !machineUpdateDeviceTypes.isEmpty())
            for (Object deviceTypeObj : machineUpdateDeviceTypes) {
                if (deviceTypeObj instanceof KLMDeviceTypeObject) {
                    KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
                    if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == mi.getFamilyType()) {
                        existingKDTO = theDeviceTypeObject;
                        break;
                    }
                }
            }
        if (existingKDTO != null) {
            kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
        } else {
            kdt.setInstanceId(mi.getFamilyType());
        }
        kdto = new KLMDeviceTypeObject(kdt);
        this.authService.checkPermission(session, KLMOperation.DeviceMachine_List, kdto);
        debug.exit("klmapi", className, "listDevices");
        APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", machineID);
        return dataStore.listDevices(machineID, machineText, start, count);
    }

    /**
     * Paged listMachines; start and count are passed through after the same type and Machine_List
     * checks as the unpaged form.
     */
    @Override
    public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String deviceType, int start, int count) throws KLMException {
        debug.entry("klmapi", className, "listMachines", new Object[] { deviceType, Integer.valueOf(start), Integer.valueOf(count) });
        DataStoreLocal dataStore = APIUtil.getDataStore();
        KLMDeviceType kdt = new KLMDeviceType();
        KLMDeviceTypeObject kdto = null;
        if (deviceType != null) {
            KLMDeviceType kdto2 = dataStore.lookupDeviceType(deviceType);
            if (kdto2 != null) {
                KLMDeviceTypeObject existingKDTO = null;
                Collection machineUpdateDeviceTypes = this.authService.getAccessibleResources(session, KLMOperation.Machine_List);
                if (machineUpdateDeviceTypes != null && !machineUpdateDeviceTypes.isEmpty())
                    for (Object deviceTypeObj : machineUpdateDeviceTypes) {
                        if (deviceTypeObj instanceof KLMDeviceTypeObject) {
                            KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
                            if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == kdto2.getBaseDeviceFamily()) {
                                existingKDTO = theDeviceTypeObject;
                                break;
                            }
                        }
                    }
                if (existingKDTO != null) {
                    kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
                } else {
                    kdt.setInstanceId(kdto2.getBaseDeviceFamily());
                }
                kdto = new KLMDeviceTypeObject(kdt);
                this.authService.checkPermission(session, KLMOperation.Machine_List, kdto);
                debug.exit("klmapi", className, "listMachines");
                APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceType);
                return dataStore.listMachines(deviceType, start, count);
            }
            throw new KLMException("CTGKM3020E", new Object[] { deviceType });
        }
        throw new KLMException("CTGKM3026E", new Object[] { deviceType });
    }

    /**
     * Adds ordering, filters and totalCount to the paged listMachines. The checks are identical,
     * and every extra argument is handed to the data store unchanged.
     */
    @Override
    public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String deviceType, int start, int count, String orderByColumn, Map<String, String> filters, boolean ascending, CountHolder totalCount) throws KLMException {
        debug.entry("klmapi", className, "listMachines", new Object[] { deviceType, Integer.valueOf(start), Integer.valueOf(count) });
        DataStoreLocal dataStore = APIUtil.getDataStore();
        KLMDeviceType kdt = new KLMDeviceType();
        KLMDeviceTypeObject kdto = null;
        if (deviceType != null) {
            KLMDeviceType kdto2 = dataStore.lookupDeviceType(deviceType);
            if (kdto2 != null) {
                KLMDeviceTypeObject existingKDTO = null;
                Collection machineUpdateDeviceTypes = this.authService.getAccessibleResources(session, KLMOperation.Machine_List);
                if (machineUpdateDeviceTypes != null && !machineUpdateDeviceTypes.isEmpty())
                    for (Object deviceTypeObj : machineUpdateDeviceTypes) {
                        if (deviceTypeObj instanceof KLMDeviceTypeObject) {
                            KLMDeviceTypeObject theDeviceTypeObject = (KLMDeviceTypeObject)deviceTypeObj;
                            if (theDeviceTypeObject.getDeviceType().getBaseDeviceFamily() == kdto2.getBaseDeviceFamily()) {
                                existingKDTO = theDeviceTypeObject;
                                break;
                            }
                        }
                    }
                if (existingKDTO != null) {
                    kdt.setInstanceId(existingKDTO.getDeviceType().getInstanceId());
                } else {
                    kdt.setInstanceId(kdto2.getBaseDeviceFamily());
                }
                kdto = new KLMDeviceTypeObject(kdt);
                this.authService.checkPermission(session, KLMOperation.Machine_List, kdto);
                debug.exit("klmapi", className, "listMachines");
                APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceType);
                return dataStore.listMachines(deviceType, start, count, orderByColumn, filters, ascending, totalCount);
            }
            throw new KLMException("CTGKM3020E", new Object[] { deviceType });
        }
        throw new KLMException("CTGKM3026E", new Object[] { deviceType });
    }
}
