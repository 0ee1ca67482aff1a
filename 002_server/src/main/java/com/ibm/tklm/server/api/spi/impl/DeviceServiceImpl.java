/*
 * Adds, updates, deletes, looks up and lists devices, and creates, deletes, searches and edits
 * device types, working through a data store obtained from APIUtil on each call. Most public
 * operations check permission with the shared AuthorizationService against the device type
 * involved, and device writes hold KLMLock locks that are released in reverse order in finally
 * blocks. Caller attributes arrive as parallel name and value arrays. createAttributesMap folds
 * them into a lower-cased map, and createDeviceTemplate turns that map into a KLMDevice template,
 * which validateUpdateDevicePrerequisites checks against rules chosen by the type's base family.
 * DS5K devices also get a generated key group and an optional machine link, while other families
 * refuse those attributes. On update, a type change goes through validateDeviceMove, which retypes
 * the keys, groups or certificates the device refers to.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.misc.BASE64Decoder;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.DeviceNotFoundException;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.DeviceServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DeviceServiceImpl extends DeviceServiceSpi {
	
	/**
	 * Message ID thrown by createAttributesMap when only one of the name and value arrays is
	 * given, or when their lengths differ.
	 */
	private final static String EXCPT_INVALID_PARAMETER = "CTGKM0525E";
	/**
	 * Message ID used for several bad-value cases: a WWN character outside WWN_SET, a Base64
	 * string that fails to decode in getByteArrayAttribute, and device text on a non-DS5K source
	 * in validateDeviceMove.
	 */
	private final static String EXCPT_INVALID_PARAMETER_VALUE = "CTGKM0630E";

	/**
	 * Serial-number failure IDs. The validators pick the LTO variant when the type's base family
	 * is LTO and this one otherwise.
	 */
	private final static String EXCPT_INVALID_SERIAL_NUMBER = "CTGKM0222E";
	private final static String EXCPT_INVALID_LTO_SERIAL_NUMBER = "CTGKM0253E";
	private final static String EXCPT_INVALID_WWN = "CTGKM0224E";
	private final static String EXCPT_DEVICE_ALREADY_EXISTS = "CTGKM0223E";
	private final static String EXCPT_METHOD_NOT_IMPLEMENTED = "CTGKM0600E";
    private final static String EXCPT_INVALID_DEVICE_KEY = "CTGKM0225E";
	/**
	 * The add ID is thrown when a DS5K machine ID or text matches no machine. The delete ID is
	 * thrown by deleteDevice when machine affinity is on and machines are still attached.
	 */
	private final static String EXCPT_INVALID_MACHINEAFFINITY_ADD = "CTGKM1416E";
	private final static String EXCPT_INVALID_MACHINEAFFINITY_DELETE = "CTGKM1409E";

	private static final String CLASS_NAME = DeviceServiceImpl.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Characters a WWN may hold after it is upper-cased: the ten digits and A through F. A valid
	 * WWN is therefore 16 hexadecimal characters.
	 */
	private static final String WWN_SET = "ABCDEF1234567890";

	/**
	 * Fetched once when the instance is built, then shared by every method for permission checks
	 * and accessible-resource queries.
	 */
	private AuthorizationService authService = ServiceFactory.getAuthorizationService();
	/**
	 * Configuration key for the switch that turns on certificate validity-window checks.
	 * validateUpdateDevicePrerequisites treats true or on as enabled, while validateProperties
	 * accepts only true.
	 */
	private static final String CERTVALIDATE = "cert.valiDATE";

	public DeviceServiceImpl() throws KLMException {

	}

	/**
	 * Adds one device. It resolves the type name to an instance ID, checks Device_Add on that
	 * type, builds a template from the attributes, then validates and writes it under locks.
	 * Afterwards it stamps certificates and, for DS5K, creates a key group and a machine link. The
	 * explicit serial number argument replaces any serialNumber attribute. Any KLMException inside
	 * the try passes through checkSqlDuplicateKey, so a duplicate-key failure is rethrown as the
	 * device-already-exists message.
	 */
	@Override
  	public boolean addDevice(KLMUserSession session, String deviceSerialNumber, String deviceType, String[] attributeTypes, Object[] attributeValues) throws KLMException {
   	   	debug.entry("klmapi", CLASS_NAME, "addDevice", new Object[] {deviceSerialNumber, deviceType });
   	   	debug.trace("klmapi", CLASS_NAME, "addDevice", "get device serial num, length=" + deviceSerialNumber.length() + ", serialnum=" + deviceSerialNumber);
   	   	KLMException exception = null;
   	    DataStoreLocal dataStore = null;
		// Steps up to checkAttrAndDeviceType run before the try block. Their failures (unknown
		// type, permission denial, bad attribute arrays, a disallowed attribute mix) propagate
		// without the failure audit in the finally block.
		int deviceTypeId = checkDeviceType(deviceType);
		KLMDeviceType deviceTypeObject = new KLMDeviceType();
		deviceTypeObject.setInstanceId(deviceTypeId);
		KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObject);
   	    authService.checkPermission(session, KLMOperation.Device_Add, deviceTypeResourceObject);
   	   	Map attrs = createAttributesMap( attributeTypes, attributeValues);
   	    KLMDevice device;
      	// The base family is looked up by name a second time. It selects the lock set, the DS5K
      	// branch and the attribute rules below.
      	int base_device_family = checkDeviceBaseType(deviceType);
   	    KLMKeyGroup keyGroup = null;
   	    /* create a device template */
		device = createDeviceTemplate(attrs);
    	checkAttrAndDeviceType(device, base_device_family);
    	boolean lockAcquired = false;

  	   	try {	
   	   		/* adding a device */
   	   		deviceSerialNumber = padLTODeviceSerialNumber(deviceSerialNumber, deviceTypeId);
   	   		device.setSerialNumber(deviceSerialNumber);
   	   		device.setDeviceType(deviceTypeId);
   	   		// On add, the original type equals the current type. updateDevice later changes the
   	   		// original type only when it was UNKNOWN.
   	   		device.setOrigDeviceType(deviceTypeId);
	   	   	debug.trace("KLMLOCKS", CLASS_NAME, "addDevice", "acquire locks");
   	   		try {
   	   			// DS5K adds take the machine read lock, which covers the machine lookup and link,
   	   			// in place of the group and key/certificate read locks the other families take.
   	   			// The release lists in the finally block hold these same sets in reverse order.
   	   			if (base_device_family ==  KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
	   	   			KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.machineReadLock, KLMLock.deviceWriteLock });
   	   			} else {
   	   				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock, KLMLock.groupReadLock, KLMLock.keyCertReadLock });
   	   			}
   	   			
   	   		} catch (Exception e) {
   	   			debug.trace("klmapi", CLASS_NAME, "addDevice", e);
   	   			// Any failure to get the locks is reported with one fixed message. lockAcquired
   	   			// stays false, so the finally block does not unlock.
   	   			throw new KLMException("CTGKM3101E"); 
   	   		}
   	   		lockAcquired = true;
				// Validation runs before symAlias is filled in for DS5K. Because of this order,
				// the add-mode rule refusing a caller-supplied DS5K symAlias is not tripped by the
				// generated key group name set below.
				validateAddDevicePrerequisites(device);
				if (base_device_family ==  KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
	    	   		// machineID and machineText are read here only for validation. The link itself
	    	   		// is made after the device row exists, in createDS5KDeviceMachineAssociation,
	    	   		// which reads them again.
	    	   		String machineID = (String) getStringAttribute("machineID", attrs);
	     	   		String machineText = (String) getStringAttribute("machineText", attrs);
	    	   		validateDeviceTextForDS5k(device);
	      	   		// for 5k, machine is required before they could be added
	    	   		Collection<KLMMachineIdentifier> machines = validateExistingMachineIdProvided(machineID, machineText);
					// A null UUID puts checkDeviceText in add mode, where any existing device with
					// the same device text is a conflict.
					checkDeviceText(null, device, base_device_family);
			   	    // Generates the DS5K key group named from the serial number, then points
			   	    // symAlias at the returned group's name.
			   	    keyGroup = createDS5KDeviceKeyGroup (session, device, deviceType, attrs);
			   	    if (keyGroup != null) device.setSymAlias(keyGroup.getGroupName());
				} else {
					// Machine and key-group attributes belong only to DS5K. Any of them on another
					// family is refused, with the attribute name in the message.
					if (getStringAttribute("machineID", attrs) != null) {
						throw new KLMException("CTGKM1423E", new Object[]{"machineID"});
		    		}    		
					if (getStringAttribute("machineText", attrs) != null) {
						throw new KLMException("CTGKM1423E", new Object[]{"machineText"});
		    		}    		
					if (getStringAttribute("keyPrefix", attrs) != null) {
						throw new KLMException("CTGKM1423E", new Object[]{"keyPrefix"});
		    		}    		
					if (getStringAttribute("numberOfKeys", attrs) != null) {
						throw new KLMException("CTGKM1423E", new Object[]{"numberOfKeys"});
		    		}   					
				}
				dataStore = APIUtil.getDataStore();
	        	debug.trace("klmapi", CLASS_NAME, "addDevice", device.toString());
	    		// createDeviceMeta returns the new device's UUID, which is used below to reread
	    		// the stored row for the machine link.
	    		String deviceUuid = dataStore.createDeviceMeta(device);
	    		ConfigServiceImpl configService =  new ConfigServiceImpl();
	    		// Certificates are looked up in the keystore named by this configuration entry.
	    		String kstore = (String) configService.getConfigEntry("config.keystore.name"); 
	        	
	    		// A certificate whose device type is still UNKNOWN is claimed for this device's
	    		// type. Certificates that already have a type are left as they are. The same step
	    		// repeats for the second alias.
	    		String keyAlias = device.getKeyAlias1();
	    		if (keyAlias != null && keyAlias.length() > 0) {
		    		KLMCertificate certificate = dataStore.lookupCertificateByAlias(keyAlias, kstore);
		        	if (certificate != null ) {
		        		if ( certificate.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	        				String uuid = certificate.getUUID();
	        				certificate.setDeviceType(device.getDeviceType());
	        				APIUtil.updateCertificate(uuid, certificate);         			
		        		}
		        	}
	    		}
	    		
	    		keyAlias = device.getKeyAlias2();
	    		if (keyAlias != null && keyAlias.length() > 0) {
		    		KLMCertificate certificate = dataStore.lookupCertificateByAlias(keyAlias, kstore);
		        	if (certificate != null ) {
		        		if ( certificate.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	        				String uuid = certificate.getUUID();
	        				certificate.setDeviceType(device.getDeviceType());
	        				APIUtil.updateCertificate(uuid, certificate);         			
		        		}
		        	}
	    		}
	    		// The stored row is reread with true as the second argument, the position
	    		// listDevices fills from devicePending.
	    		KLMDevice deviceObj = dataStore.lookupDevice(deviceUuid, true);
	    		if (base_device_family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
	        		createDS5KDeviceMachineAssociation (deviceObj, attrs);
	        	}
				APIUtil.auditResourceMgmtEventSuccess(this, "create", device.toString());
   	   		return true;
    } catch (KLMException eventException) {
    	exception = eventException;
		// checkSqlDuplicateKey returns either a rebuilt duplicate-serial exception or the original
		// one. exception is set first so the finally block audits the failure.
		throw checkSqlDuplicateKey(eventException, device, dataStore);
   	    } finally {
   	    	// Unlocking uses the same family test as locking, so the released set matches the
   	    	// acquired set.
   	    	if (lockAcquired) {
   	   	    	debug.trace("KLMLOCKS", CLASS_NAME, "addDevice", "release locks");
   	   	    	if (base_device_family ==  KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
   	   	    		KLMLock.unlock(new KLMLock[] {KLMLock.deviceWriteLock, KLMLock.machineReadLock, KLMLock.backupRestoreReadLock});
   	   	    	} else {
   	   	    		KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupReadLock, KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock });
   	   	    	}
   	   		}
   	    	// Only failures raised inside the try reach this audit. It records the serial number
   	    	// after any padding.
   	    	if (exception != null) {
	   			debug.trace("klmapi", CLASS_NAME, "addDevice", "Exception: " + exception.getMessage());
	   			APIUtil.auditResourceMgmtEventFailure(this, "create", deviceSerialNumber, exception);
	   		}
   	    	debug.exit("klmapi", CLASS_NAME, "addDevice");
   	    }
   	}
  	
  	/**
  	 * Finds existing machines matching the given ID and text. Returns null when both are null or
  	 * empty, so callers treat a machine as optional. Throws EXCPT_INVALID_MACHINEAFFINITY_ADD when
  	 * values are given but the store returns nothing. The -1 limit is passed straight to
  	 * lookupMachines.
  	 */
  	private Collection<KLMMachineIdentifier> validateExistingMachineIdProvided(String machineID, String machineText) throws KLMException {
  		// either ID or text is provided
  		DataStoreLocal dataStore = APIUtil.getDataStore();
  		if ((machineID == null || "".equals(machineID)) && ((machineText == null || "".equals(machineText)))) return null;
	   	Collection<KLMMachineIdentifier> machineIdentifiers = dataStore.lookupMachines(machineID, machineText, -1);
		if (machineIdentifiers == null || machineIdentifiers.size() == 0) {
			debug.trace("klmapi", CLASS_NAME, "validateMachineID", "did not find  a machine to associate with :");
	   		throw new KLMException (EXCPT_INVALID_MACHINEAFFINITY_ADD);
		} else {
			return machineIdentifiers;
		}
  	}

  	/**
  	 * Add-mode validation. The serial number must be present and valid for the type's base family
  	 * before the shared checks run in add mode. Example: a null serial fails here without reaching
  	 * validateSerialNumber, and gets the LTO message when the family is LTO.
  	 */
  	private void validateAddDevicePrerequisites(KLMDevice device) throws KLMException{
   		String deviceSerialNumber = device.getSerialNumber();
   		int deviceType = device.getDeviceType();
   	    DataStoreLocal dataStore = APIUtil.getDataStore();
  	    KLMDeviceType deviceTypeObj = lookupDeviceType(deviceType);
   	    int base_device_family = deviceTypeObj.getBaseDeviceFamily();
   		if (deviceSerialNumber == null || !validateSerialNumber(deviceSerialNumber, base_device_family)) {
		  if (base_device_family == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
     	     throw new KLMException (EXCPT_INVALID_LTO_SERIAL_NUMBER, new Object[] {deviceSerialNumber});  
		  } else {
     	     throw new KLMException (EXCPT_INVALID_SERIAL_NUMBER, new Object[] {deviceSerialNumber });  
		  }
   		}
		// Clearing the UUID means there is no own UUID to match. The uniqueness check in
		// validateUpdateDevicePrerequisites then treats any existing device with this serial
		// number, pending or not, as a conflict.
		device.setDeviceUuid(null);
   		validateUpdateDevicePrerequisites(device, true);
   		return;
  	}
  	
  	/**
  	 * Validates a device template in place for add (isAddMode true) or update, and normalizes it
  	 * while doing so. It trims the description, upper-cases the WWN, and lower-cases key aliases
  	 * and a key-based symAlias. It throws on the first rule broken. Null fields are skipped, so an
  	 * update can send only what changes.
  	 */
  	private void validateUpdateDevicePrerequisites(KLMDevice device, boolean isAddMode) throws KLMException {
		String base_device_family_name;
   		String symAlias = device.getSymAlias();
   		String keyAlias1 = device.getKeyAlias1();
   		String keyAlias2 = device.getKeyAlias2();
   		int type = device.getDeviceType();
   		String wwn = device.getWwn();
   		String serialNumber = device.getSerialNumber();
   		String description = device.getDescription();
   	    DataStoreLocal dataStore = APIUtil.getDataStore();
  	    // lookupDeviceType throws when the type ID is unknown, so deviceTypeObj is not null below.
  	    // Its name fills the type-mismatch messages.
  	    KLMDeviceType deviceTypeObj = lookupDeviceType(device.getDeviceType());
  	    base_device_family_name = deviceTypeObj.getName();		
  	    int base_device_family = deviceTypeObj.getBaseDeviceFamily();		
  	    if (description != null) {
  	    	// The stored description is trimmed, but the 255-character limit below is checked
  	    	// against the value as passed in, before trimming.
  	    	device.setDescription(description.trim());
  	    }
  	    
  	    if (description != null && description.length() > 255 ) {
  	    	throw new KLMException("CTGKM1704E");
  	    }
   		if (wwn != null) {
  	    	// Length is checked before upper-casing and the character scan, so a 15- or
  	    	// 17-character WWN fails with the length message even if every character is hex.
  	    	// Example: 500507630aff1234 has 16 characters, becomes 500507630AFF1234, and every
  	    	// character is found in WWN_SET.
  	    	if (wwn.length() != 16) {
  	    		throw new KLMException("CTGKM0634E", new Object[] {"worldwideName", wwn}); 	    		
  	    	}
	   		wwn = wwn.toUpperCase();			
	   		device.setWwn(wwn);
	   		for (int i=0; i < wwn.length(); i++) {
	   		  char charArray[] = new char[1];
	   		  charArray[0] = wwn.charAt(i);
	   		  int offset = WWN_SET.indexOf(new String(charArray));
	   		  if (offset < 0) {
		   			debug.trace("klmapi", CLASS_NAME, "validateUpdateDevicePrerequites", "character is not valid " + new String(charArray));
		   			throw new KLMException(EXCPT_INVALID_PARAMETER_VALUE, new Object[] {"worldwideName", wwn}); 
	   		  }
	   		}
   		}
   		/* validate the keyAlias1, keyAlias2 */
   		KLMCertificate certificate;
    	// The keystore name and the validation switch are read once and used for both aliases.
    	ConfigServiceImpl configService =  new ConfigServiceImpl();
   		String kstore = (String) configService.getConfigEntry("config.keystore.name");
    	String validate = (String) configService.getConfigEntry (CERTVALIDATE);
   		if (keyAlias1 != null && keyAlias1.length() > 0 ) {
	   		// Aliases are matched in lower case. The certificate must exist in the configured
	   		// keystore and must have a private key, or the not-found message names the alias and
	   		// keystore.
	   		keyAlias1 = keyAlias1.toLowerCase();
	     	certificate = dataStore.lookupCertificateByAlias(keyAlias1, kstore);
	     	if (certificate == null) throw new KLMException("CTGKM0587E", new Object[] {keyAlias1, kstore });
	      	Collection certificates = dataStore.searchCertificatesMetaWithPrivateKey(certificate);
	      	if (certificates.isEmpty()) throw new KLMException("CTGKM0587E", new Object[] {keyAlias1, kstore });
	  		debug.trace("klmapi", CLASS_NAME, "validateUpdateDevicePrerequites", "devType of cert alias1: " + certificate.getDeviceType() + " devType of the Device:" + type);
	   		
	   		// The certificate's type must be the device's type, or one of the two placeholder
	   		// types UNKNOWN and CONFLICTED, which any device may use.
	   		if (certificate.getDeviceType() != type && certificate.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() 
	    			&& certificate.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
	         	String certDeviceTypeObj = lookupDeviceType(certificate.getDeviceType()).getName();
	         	throw new KLMException("CTGKM0831E", new Object[] { certDeviceTypeObj, base_device_family_name});	     		
	     	}
		   	if (certificate.getState() == KeyState.COMPROMISED || certificate.getState() == KeyState.DESTROYED_COMPROMISED) {
			   	    throw new KLMException ("CTGKM0933E", new Object[]{keyAlias1});
		   	  }
	     	// When the switch is true or on, in any case, validateCert refuses a certificate whose
	     	// activation date is still ahead or whose deactivation date has passed.
	     	if (validate != null &&
					(validate.equalsIgnoreCase("true")  || validate.equalsIgnoreCase("on"))) {
				if (!validateCert(certificate)) {
					throw new KLMException("CTGKM0930E");
				}
			}
	  		// The lower-cased alias is written back, so the stored alias has the same form as the
	  		// one used in the lookups.
	  		device.setKeyAlias1(keyAlias1);
   		}
   		// The second alias goes through the same checks as the first: keystore lookup, private
   		// key, type, state and the optional validity window.
   		if (keyAlias2 != null && keyAlias2.length() > 0) {
	   		keyAlias2 = keyAlias2.toLowerCase();
	   		certificate = dataStore.lookupCertificateByAlias(keyAlias2, kstore);
	     	if (certificate == null) throw new KLMException("CTGKM0587E", new Object[] {keyAlias2, kstore });
	     	Collection certificates = dataStore.searchCertificatesMetaWithPrivateKey(certificate);
	     	if (certificates.isEmpty()) throw new KLMException("CTGKM0587E", new Object[] {keyAlias1, kstore });
     		if (certificate.getDeviceType() != type && certificate.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() 
	    			&& certificate.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
			    // deviceTypeObj is reused here only to name the certificate's type in the message.
			    // The method throws right after.
			    deviceTypeObj = dataStore.lookupDeviceType(certificate.getDeviceType());
	          	String certDeviceType = deviceTypeObj.getName();
	         	throw new KLMException("CTGKM0831E", new Object[] { certDeviceType, base_device_family_name});	     		
	     	}
		   	if (certificate.getState() == KeyState.COMPROMISED || certificate.getState() == KeyState.DESTROYED_COMPROMISED) {
			   	    throw new KLMException ("CTGKM0933E", new Object[]{keyAlias2});
		   	  }
	     	if (validate != null &&
					(validate.equalsIgnoreCase("true")  || validate.equalsIgnoreCase("on"))) {
				if (!validateCert(certificate)) {
					throw new KLMException("CTGKM0930E");
				}
			}
	  		device.setKeyAlias2(keyAlias2);
   		}
   		// symAlias may name either a key group or a single key. The group search decides which.
   		if (symAlias != null && symAlias.length() > 0) {
	  		// For DS5K on add, symAlias is generated by createDS5KDeviceKeyGroup after validation,
	  		// so a value from the caller is refused.
	  		if (isAddMode && deviceTypeObj.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) { 
	   			throw new KLMException("CTGKM1153E");  // user cannot specify symAlias
	   		}
	   		KLMKeyGroup keyGroupTemplate = new KLMKeyGroup();
	   		keyGroupTemplate.setGroupName(symAlias);
	   		Collection <KLMGroup> keyGroups = dataStore.searchGroups(keyGroupTemplate, false);
		   	// A null search result is treated as no group, and symAlias is then checked as a key
		   	// alias in lower case. Only the first key with that alias is tested for type and
		   	// state.
		   	if (keyGroups == null) {
		   			symAlias = symAlias.toLowerCase();
		    		KLMKey keys[] = dataStore.lookupKeyByAlias(symAlias, kstore);
			     	if (keys == null || keys.length == 0) {
						throw new KLMException("CTGKM0587E", new Object[] {symAlias, kstore });
			     	}
			     	int keyTypeInt = keys[0].getDeviceType(); 
			     	if (keyTypeInt != type) {
			           	String lookupKeyDeviceType = dataStore.lookupDeviceType(keyTypeInt).getName();
			           	String lookupDeviceType = dataStore.lookupDeviceType(type).getName();
			        	throw new KLMException("CTGKM0848E", new Object[] { lookupKeyDeviceType, lookupDeviceType });				   		
					}
			    	if (keys[0].getState() == KeyState.COMPROMISED || keys[0].getState() == KeyState.DESTROYED_COMPROMISED) {
					   	    throw new KLMException ("CTGKM0934E", new Object[]{symAlias});
				   	}
			} else { // a key group found
	     		// For a group, only the first match is checked. Its type must equal the device's,
	     		// it must hold at least one key, and isOneKeyInNonCompromisedState must report
	     		// true for it.
	     		Iterator<KLMGroup> keyGroupIter = keyGroups.iterator();
		     	if (keyGroupIter.hasNext()) {
		     		KLMGroup foundKeyGroup = keyGroupIter.next();
		     	    if (foundKeyGroup.getDeviceType() != type) {
		           	String groupDeviceTypeObj = dataStore.lookupDeviceType(foundKeyGroup.getDeviceType()).getName();
		           	String selectedDeviceTypeObj = dataStore.lookupDeviceType(type).getName();
		       		throw new KLMException("CTGKM0848E", new Object[] { groupDeviceTypeObj, selectedDeviceTypeObj });
		     	    }
		    	    int keyCount = dataStore.getKeyCountInGroup(foundKeyGroup.getUuid(), null);
		     	    if (keyCount <= 0) {
		     	    	throw new KLMException("CTGKM1154E");
		     	    } 
		     	    boolean found = dataStore.isOneKeyInNonCompromisedState(foundKeyGroup.getUuid(), keyCount);
		     	    if (!found) {
					  	throw new KLMException("CTGKM1301E", new Object[] {symAlias });
		     	    }
	     		}
	    	}
	  		// The key branch stores symAlias in lower case. The group branch keeps the case given.
	  		device.setSymAlias(symAlias);
   		}
   		// Serial-number rules apply on update as well as on add. A value that fails the family's
   		// format is refused before the uniqueness check.
   		if (serialNumber != null) {
   			if (!validateSerialNumber(serialNumber, base_device_family)) {
   			  if (base_device_family == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
         	     throw new KLMException (EXCPT_INVALID_LTO_SERIAL_NUMBER, new Object[] {serialNumber});  
   			  } else {
         	     throw new KLMException (EXCPT_INVALID_SERIAL_NUMBER, new Object[] {serialNumber });  
   			  }
   			}
	    	// same serial number on an update is permitted as long as it is to the same device as the one being updated.
	    	KLMDevice device1 = null;
	    	
	    	// First looks for exactly one device with this serial. getDeviceEntry throws for zero
	    	// or several matches, and that is mapped to null here.
	    	try {	
	    		device1 = getDeviceEntry(serialNumber);
	    	} catch (Exception e) {
	    		device1 = null;
	    	}
	    	if (device1 == null) {
		    	// Falls back to a search that includes pending devices. An empty result makes
		    	// iterator().next() throw, which is also mapped to null, so null means no other
		    	// device was found.
		    	try {	
		    		dataStore = APIUtil.getDataStore();
		    		KLMDevice foundDeviceTemplate = new KLMDevice();
			     	foundDeviceTemplate.setPending(true);
			     	foundDeviceTemplate.setSerialNumber(serialNumber);
			     	Collection devices = dataStore.searchDevicesMeta(foundDeviceTemplate, null);
			     	device1 = (KLMDevice) devices.iterator().next();
		    	} catch (Exception e) {
		    		device1 = null;
		    	}	    		
	    	}
	    	// Update mode: the serial may stay on the device being updated (same UUID, compared
	    	// ignoring case) but may not belong to another device. Example: updating device A with
	    	// device B's serial finds B, whose UUID differs, and fails.
	    	if (device1 != null &&
	    			device.getDeviceUuid() != null && 
	    			!device.getDeviceUuid().equalsIgnoreCase(device1.getDeviceUuid())) {  // this serial number is associated with another device
	      	   	throw new KLMException ("CTGKM0648I", new Object[]{serialNumber});
	    	  }
	    	// Add mode: validateAddDevicePrerequisites cleared the UUID, so any match at all is a
	    	// duplicate.
	    	if (device1 != null && device.getDeviceUuid() == null) {
		        // the serial number can associate to only one device
		       	throw new KLMException ("CTGKM0648I", new Object[]{serialNumber});		    			
	    	}
   		}
   		// On update, only DS5K devices may carry a serial number in the template. For other
   		// families a non-empty serial is refused, even when it passed the own-device check above.
   		if (!isAddMode && (base_device_family != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) ) {
			if (serialNumber != null && serialNumber.length() > 0) {
          	     throw new KLMException ("CTGKM1422E");  
			}
   		}
   		return;
  	}

	/**
	 * Returns whether a serial fits its base family. Length must be 12 for any non-DS5K family, 1
	 * to 48 for DS5K, or 10, 12 or 24 for LTO. Allowed characters are letters, digits, whitespace,
	 * period, semicolon, underscore and hyphen. Example: LTO AB12345678 (10 characters) passes,
	 * and a non-DS5K ABC/12345678 fails on the slash.
	 */
	private boolean validateSerialNumber (String serialNumber, int base_device_family) {
		boolean valid = true;
		// Comparing with trim() refuses leading or trailing whitespace. Whitespace inside the
		// value is allowed by the character test below. Example: a DS5K serial with a leading
		// space fails here.
		if (!serialNumber.equals(serialNumber.trim())) return false;
		debug.entry("klmapi", CLASS_NAME, "validateSerialNumber");
	  	// The first clause already accepts any 12-character LTO serial, so the LTO clause adds
	  	// only the 10- and 24-character lengths.
	  	if ((serialNumber.length() == 12 && base_device_family != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) || 
	  			( base_device_family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() && serialNumber.length() >=1 && serialNumber.length() <= 48) ||
	  			( base_device_family == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() && validLTOSerialNumLength(serialNumber) )) {
   	       debug.trace("klmapi", CLASS_NAME, "validateSerialNumber", "is 12 char long or 1,48 char long");
	       for (int i=0; i < serialNumber.length(); i++) {
	    	      char testChar = serialNumber.charAt(i);
	    	      if (!(Character.isLetter(testChar) ||
	    	    		Character.isDigit(testChar) ||
	    	    		Character.isWhitespace(testChar) ||
	    	    		testChar == '.' ||
	    	    		testChar == ';' ||
	    	    		testChar == '_' ||
	    	    		testChar == '-' 
	    	    		)) {
	    	      	  debug.trace("klmapi", CLASS_NAME, "validateSerialNumber", "serial number has invalid char:" + new Character(testChar).toString());
		    	      return false;
	    	      }
	       }
  	    } else {
  	      debug.trace("klmapi", CLASS_NAME, "validateSerialNumber", "is 12 char long(non-DS5K) or 1,48 char long(DS5K):[" + serialNumber + ", " + base_device_family +"]");
  		 valid = false;
  	    }
  	    return valid;
	}

	/**
	 * Turns a duplicate-key store failure into the device-already-exists message, carrying the
	 * serial, the existing device's type name and its WWN. If finding the existing device fails,
	 * it uses the new device's type name instead, or its numeric type ID when that lookup also
	 * fails, plus the new device's WWN. Any other exception is returned unchanged.
	 */
	private KLMException checkSqlDuplicateKey(KLMException eventException, KLMDevice device, DataStoreLocal dataStore) {
		KLMException exception = eventException;
		if (exception instanceof DuplicateKeyException) {
			// the duplication is caused by the device serial num
			KLMDevice duplicateDevice = null;
			try {
				KLMDevice searchTemplate = new KLMDevice();
				searchTemplate.setSerialNumber(device.getSerialNumber());
				Collection devices = dataStore.searchDevicesMeta(searchTemplate);
				// The duplicate is looked up by serial number. An empty search throws on next()
				// and leads to the fallback message.
				duplicateDevice = (KLMDevice) devices.iterator().next();
				String deviceTypeStr = dataStore.lookupDeviceType(duplicateDevice.getDeviceType()).getName();
				exception = new KLMException("CTGKM0223E", new Object[] {device.getSerialNumber(), deviceTypeStr, duplicateDevice.getWwn() });
			} catch (Exception e1) {
				debug.trace("klmapi", CLASS_NAME, "checkSqlDuplicateKey", e1);
				String typeStr;
				try {
					typeStr = dataStore.lookupDeviceType(device.getDeviceType()).getName();
				} catch (Exception e2) {
					typeStr = Integer.toString(device.getDeviceType());
				}
				exception = new KLMException("CTGKM0223E", new Object[] {device.getSerialNumber(), typeStr, device.getWwn() });
			}
		}
		return exception;
	}

	/**
	 * Builds a KLMDevice from the lower-cased attribute map. It is used for add, update and search
	 * templates, so fields not supplied stay at their defaults. A null map gives an empty
	 * template.
	 */
	private KLMDevice createDeviceTemplate(Map<String,Object> attributes) throws KLMException {
	    	KLMDevice template = new KLMDevice();

	    	// Each attribute is read with getStringAttribute, which lower-cases the name, so
	    	// callers may pass names in any case.
	    	if (attributes != null) {
	    		// Set hostAddress - optional
	    		template.setIpAddress(getStringAttribute("hostAddress", attributes));

				//Set key group alias name - optional
				String symAlias = getStringAttribute("symAlias", attributes);
				if(symAlias != null) {
					template.setSymAlias(symAlias);
				}
				
				// Set key aliases  - optional
				String keyAlias1 = getStringAttribute("aliasOne", attributes);
				if(keyAlias1 != null) {
					// Key aliases are lower-cased here and again in
					// validateUpdateDevicePrerequisites. symAlias keeps its case until validation.
					template.setKeyAlias1(keyAlias1.toLowerCase());
				}
				String keyAlias2 = getStringAttribute("aliasTwo", attributes);
				if(keyAlias2 != null) {
					template.setKeyAlias2(keyAlias2.toLowerCase());
				}
				// Set drive serial number - optional
				String serialNumber = getStringAttribute("serialNumber", attributes);
				template.setSerialNumber(serialNumber);

				// Set drive WWN 
				String worldwideName = getStringAttribute("worldwideName", attributes);
				template.setWwn(worldwideName);

				// Set drive description - optional
				String description = getStringAttribute("description", attributes);
				template.setDescription(description);

				// Set drive certificate - optional
				byte[] driveCert = getByteArrayAttribute("driveCert", attributes);
				template.setDeviceCertificate(driveCert);

				String deviceText = getStringAttribute("deviceText", attributes);
				template.setDeviceText(deviceText);
				// Set pending flag - optional
				String pending = getStringAttribute("autoPending", attributes);
				// autoPending true, in any case, marks the device pending and stamps the pending
				// date with the current time. false, absent or any other value gives not pending.
				// Example: TRUE sets pending, yes does not.
				if (pending != null && pending.equalsIgnoreCase("false")) {
					template.setPending(false);
				} else if (pending != null && pending.equalsIgnoreCase("true")) {
					template.setPending(true);
			    	template.setPendingDate(new Date());
				} else {
					template.setPending(false);
				}
				// Set deviceUuid
				template.setDeviceUuid(getStringAttribute("deviceUuid", attributes));
	    		// Set deviceType - optional
	    		String deviceTypeType=getStringAttribute("deviceType", attributes);
	    		// A device type name in the attributes is resolved to its instance ID. An empty or
	    		// unknown name leaves the template's type at its default. A deviceUuid attribute,
	    		// by contrast, is copied as is.
	    		if (deviceTypeType!=null && !deviceTypeType.equalsIgnoreCase("") ) {
	    			DataStoreLocal dataStore = APIUtil.getDataStore();
	    			KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeType);
	    			if (deviceType!= null) 
	    				template.setDeviceType(deviceType.getInstanceId());
	    		}
	    	}

	    	debug.trace("klmapi", CLASS_NAME, "createDeviceTemplate", "attributes size="
	    			+ ( (attributes == null) ? 0 : attributes.size() ) +": " +
	    			" template:\n" + template.toString());

	    	return template;
	}


	/**
	 * Zips the parallel name and value arrays into a map keyed by lower-cased names. Both null
	 * gives an empty map, while one null or unequal lengths is refused. Example: names
	 * SerialNumber and WWN with values x and y give the keys serialnumber and wwn. A name repeated
	 * in another case keeps the later value.
	 */
	private Map<String,Object> createAttributesMap( String[] attributeTypes, Object[] attributeValues)  throws KLMException {
		Map<String,Object> attributesMap = new HashMap<String, Object>();

		if (attributeTypes != null || attributeValues != null) {
			if (attributeTypes == null || attributeValues == null || attributeTypes.length != attributeValues.length) {
				debug.trace("klmapi", CLASS_NAME, "createAttributesMap", "Null or differing lengths for attributeTypes and attributeValues parameters");
				throw new KLMException(EXCPT_INVALID_PARAMETER);
			}

			for (int i=0; i<attributeTypes.length; i++) {
				attributesMap.put(attributeTypes[i].toLowerCase(), attributeValues[i]);
			}		
		}	

		return attributesMap;
	}

	/**
	 * Lookup ignores case. Any non-null value is returned through toString(), so numbers and
	 * booleans arrive as text.
	 */
	private String getStringAttribute(String name, Map<String,Object> attributes) {
		Object val = attributes.get(name.toLowerCase());
		return ((val == null) ? null : val.toString() );
	}

	/**
	 * Accepts a byte array as is and decodes a String as Base64. Returns null for an absent value
	 * or any other type. A decode failure becomes the invalid-value message naming the attribute.
	 */
	private byte[] getByteArrayAttribute(String name, Map<String,Object> attributes) throws KLMException {
		Object val = attributes.get(name.toLowerCase());
		if (val instanceof byte[]) {
			return (byte[]) val;
		}
		else if (val instanceof String) {
			BASE64Decoder base64Deoder = new BASE64Decoder();
			try {
				return base64Deoder.decodeBuffer((String) val);
			} catch (IOException e) {
				debug.trace("klmapi", CLASS_NAME, "getByteArrayAttribute", "Unable to decode value using Base64 decoder: " + e.getMessage());
				throw new KLMException(EXCPT_INVALID_PARAMETER_VALUE,new Object[] {name, val });
			}
		}
		return null;
	}


	/**
	 * Creates the DS5K device's key group and returns it. The key count comes from configuration
	 * or the numberOfKeys attribute. The group name is DS5K- plus the serial number, with a suffix
	 * from findKeyGroupName when that name is taken. KeyOperationService generates the group and
	 * its keys in the configured keystore.
	 */
	private KLMKeyGroup createDS5KDeviceKeyGroup (KLMUserSession session, KLMDevice device, String deviceType, Map<String,Object> attributes) 
	throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "createDS5KDeviceKeyGroup", new Object[] {device, deviceType});

		KLMKeyGroup keyGroup = null;
    	String keyPrefix = (String) getStringAttribute("keyPrefix", attributes);
    	String strNumberOfKeys = (String) getStringAttribute("numberOfKeys", attributes);
		debug.entry("klmapi", CLASS_NAME, "createDS5KDeviceKeyGroup");
		ConfigServiceImpl configService =  new ConfigServiceImpl();
		int numberOfKeys = 0;
		// use the default key prefix when none is given
		if (keyPrefix == null || "".equals(keyPrefix)) {
			keyPrefix = "DSK";
			debug.trace("klmapi", CLASS_NAME, "createDS5KDeviceKeyGroup", "Use default keyPrefix " + keyPrefix);
		}
		// get number of keys from config file and then the input. If both config and input exist, use the config first
		try {
			// A positive configured count wins over the attribute. A zero or negative configured
			// value is ignored, and a non-numeric one is refused with CTGKM1431E. Example: config
			// 20 with attribute 5 gives 20, and no config with attribute 5 gives 5.
			String ds5k_numkeys = (String) configService.getConfigEntry("numberOfKeys");
			if (ds5k_numkeys != null) {
				Integer numBerOfKeys_int = Integer.parseInt(ds5k_numkeys);
				if (numBerOfKeys_int != null && numBerOfKeys_int > 0) {
					numberOfKeys = numBerOfKeys_int;
				}
			}
		} catch (KLMException kle) {
				throw kle;
		} catch (Exception e) {
			throw new KLMException ("CTGKM1431E");
		}
		if (numberOfKeys == 0) {
			// The attribute must parse to a positive integer. 0, -2 and abc all end in CTGKM1431E.
			if (strNumberOfKeys != null && !"".equals(strNumberOfKeys)) {
				try {
					numberOfKeys = Integer.parseInt(strNumberOfKeys);
					if (numberOfKeys <= 0) {
						throw new KLMException ("CTGKM1431E");

					}
				} catch (KLMException kle) {
					throw kle;
				} catch (Exception e) {
					throw new KLMException ("CTGKM1431E");
				}
			} 
		}
		
		// More than 100 keys is refused. When neither source gave a count, 12 is used. Example:
		// nothing given gives 12, and 101 fails.
		if (numberOfKeys > 100) {
			throw new KLMException("CTGKM1429E", new Object[] {numberOfKeys});
		} else if (numberOfKeys == 0) numberOfKeys = 12;
		
		String kstore = (String) configService.getConfigEntry("config.keystore.name");

		// get the first available key group name in the format : DS5K-<serialNumber><_Num>
		StringBuffer ds5kGroupName = new StringBuffer("DS5K-");
		ds5kGroupName.append(device.getSerialNumber());
		// Example: serial SN01 gives DS5K-SN01, or DS5K-SN01_0, DS5K-SN01_1 and so on when that
		// name is already used.
		String derivedKeyGroupName = findKeyGroupName(ds5kGroupName.toString());


		KeyOperationService keyOpService = ServiceFactory.getKeyOperationService();
		debug.trace("klmapi", CLASS_NAME, "createDS5KDeviceKeyGroup", "createGroup, name " + derivedKeyGroupName);
		KeyGroupGenStatus keyGroupGenStatus = keyOpService.generateKeyGroup(session, deviceType, derivedKeyGroupName, keyPrefix, numberOfKeys, kstore);
		debug.trace("klmapi", CLASS_NAME, "createDS5KDeviceKeyGroup", "get the generated ds5k device key group: " + keyGroupGenStatus 
			+ "with numberOfKeys: " + numberOfKeys);
		keyGroup = keyGroupGenStatus.getKeyGroup();

	    return keyGroup;
	}

	/**
	 * Returns originalString when no group has that name. Otherwise it returns the first free name
	 * of the form originalString_N, counting N from 0, with one store query per candidate.
	 * Example: with DS5K-SN01 and DS5K-SN01_0 taken, it returns DS5K-SN01_1.
	 */
	private String findKeyGroupName(String originalString) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "findKeyGroupName", new Object[] {originalString} );
		DataStoreLocal dataStore;
		dataStore = APIUtil.getDataStore();
		KLMKeyGroup keyGroupTemplate = new KLMKeyGroup();
		keyGroupTemplate.setGroupName(originalString);
		Collection <KLMGroup> keyGroups = dataStore.searchGroups(keyGroupTemplate, false);
		if (keyGroups == null || keyGroups.isEmpty()) {
   			debug.trace("klmapi", CLASS_NAME, "findKeyGroupName", "key group: " + keyGroupTemplate.getGroupName() + " is unused.");
			return keyGroupTemplate.getGroupName();
		}
		int index = 0;
		do {
			StringBuffer buf = new StringBuffer(originalString);
			buf.append("_");
			buf.append(index);
			keyGroupTemplate = new KLMKeyGroup();
			keyGroupTemplate.setGroupName(buf.toString());
			keyGroups = dataStore.searchGroups(keyGroupTemplate, false);
			if (keyGroups == null || keyGroups.isEmpty()) break;
			else index++;
		} while (true);
		debug.trace("klmapi", CLASS_NAME, "findKeyGroupName", "key group: " + keyGroupTemplate.getGroupName() + " is unused.");
		return keyGroupTemplate.getGroupName();
	}

	/**
	 * Links the stored DS5K device to a machine matching the machineID and machineText attributes,
	 * as a non-pending association. Does nothing when both are blank. It repeats the machine
	 * lookup made during validation.
	 */
	private void createDS5KDeviceMachineAssociation(KLMDevice device, Map<String,Object> attributes) throws KLMException{
		String machineID = (String) getStringAttribute("machineID", attributes);
    	String machineText = (String) getStringAttribute("machineText", attributes);
    	
    	Collection<KLMMachineIdentifier> machines = validateExistingMachineIdProvided(machineID, machineText);
		if (null == machines) {
			return;
		}
		DataStoreLocal dataStore = APIUtil.getDataStore();
		// Only the first matching machine is linked, using that machine's own ID and text rather
		// than the raw attributes.
		KLMMachineIdentifier machineIdentifier = machines.iterator().next();
		dataStore.addDevice(device.getDeviceUuid(), machineIdentifier.getMachineID(), machineIdentifier.getMachineText(), false); //association not pending
		debug.trace("klmapi", CLASS_NAME, "createDS5KDeviceMachineAssociation", 
				"created association with device :" + device.getDeviceUuid() + " machine  identifier/text " 
				+ ((machineID != null) ? machineID : "") + ((machineText != null) ? machineText : "" ));
	}


	// will not delete the group name if it is used by other devices
	private void deleteDS5KDeviceKeysNKeyGroup(KLMUserSession session, KLMDevice device) throws KLMException {
		// Runs after the device row is deleted. A device without symAlias, or whose symAlias
		// matches no key group of its type, leaves nothing to delete. Otherwise the GroupService
		// removes the group only when countDevicesReferencingKeyGroup reports at most one device,
		// and the removal is audited.
		DataStoreLocal dataStore = APIUtil.getDataStore();
		debug.entry("klmapi", CLASS_NAME, "deleteDS5KDeviceKeysNKeyGroup");
		if (device.getSymAlias() == null || "".equals(device.getSymAlias())) {
			return;
		}

	    GroupService groupService = ServiceFactory.getGroupService();
		KLMGroup groupTemplate = new KLMGroup();
		groupTemplate.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		groupTemplate.setGroupName(device.getSymAlias());
		groupTemplate.setDeviceType(device.getDeviceType());
		KLMGroup keyGroup = groupService.getGroup(session, groupTemplate);
		if (keyGroup == null) {
			debug.trace("klmapi", CLASS_NAME, "deleteDS5KDeviceKeysNKeyGroup", "found no key group: " + groupTemplate.getGroupName() 
					+ " group type : " + groupTemplate.getType()  + " device type: " + groupTemplate.getDeviceType());
			return; 
		}
		String groupUuid = keyGroup.getUuid();
		int nDeviceRef = dataStore.countDevicesReferencingKeyGroup(keyGroup.getGroupName(), device.getDeviceType());
		if (nDeviceRef > 1) {
			debug.trace("klmapi", CLASS_NAME, "deleteDS5KDeviceKeysNKeyGroup", "key group UUID :" + groupUuid + " has number of reference :" 
					+ nDeviceRef + " the key group is not deleted.");
			return;
		}
		groupService.deleteGroup(session, groupUuid);
		debug.trace("klmapi", CLASS_NAME, "deleteDS5KDeviceKeysNKeyGroup", "deleted the key group UUID :" + groupUuid);
		APIUtil.auditResourceMgmtEventSuccess(this, "delete", "deleted the key group UUID :" + groupUuid );
	}
	
	/**
	 * Deletes one device after checking Device_Delete on its type. DS5K devices first have their
	 * machine links handled according to the type's device.enableMachineAffinity setting. The
	 * device is then removed from every group it belongs to and deleted, and for DS5K its key
	 * group is cleaned up.
	 */
	@Override
	public boolean deleteDevice(KLMUserSession session, String deviceUuid) throws KLMException {
		boolean lockHeld = false;
		debug.entry("klmapi", CLASS_NAME, "deleteDevice", new Object[] {deviceUuid} );
		DataStoreLocal dataStore = null;
		KLMDevice existingDevice = null;
		try {
			dataStore = APIUtil.getDataStore();
			// The device is looked up without the pending flag. A CTGKM0914W failure is rethrown
			// as is, and any other becomes the not-found message. getAccessibleResources is called
			// first, so an exception from it replaces the not-found error.
			existingDevice = dataStore.lookupDevice(deviceUuid, false);
		} catch (KLMException e) {
			if (e.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw e;
			}
			authService.getAccessibleResources(session, KLMOperation.Device_Delete);
			throw new KLMException("CTGKM0569E", new Object[] { deviceUuid });
		}
		KLMDeviceType deviceTypeObj = new KLMDeviceType();
		deviceTypeObj.setInstanceId(existingDevice.getDeviceType());
		KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
   	    authService.checkPermission(session, KLMOperation.Device_Delete, deviceTypeResourceObject);
		// The base family comes from the stored device, not from caller input.
		int base_device_family = checkDeviceBaseType(existingDevice.getDeviceType());
		
		if (base_device_family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
  	   		debug.trace("KLMLOCKS", CLASS_NAME, "deleteDevice", "acquire locks");
    		// Locks are taken outside the try block below. lockHeld is set only after tryLocks
    		// returns.
    		KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.machineReadLock, KLMLock.deviceWriteLock });
    		lockHeld = true;
    		KLMDeviceType  deviceType = findDeviceType(existingDevice.getDeviceType());
    		ConfigService configService = ServiceFactory.getConfigService();
    		debug.trace("klmapi", CLASS_NAME, "deleteDevice", "Machine Affinity Attrib:" + "device.enableMachineAffinity");
    		String machineAffinityConfig = (String)configService.getConfigEntry(session, "device.enableMachineAffinity", deviceType.getName());
    		debug.trace("klmapi", CLASS_NAME, "deleteDevice", "Machine Affinity:" + machineAffinityConfig);
    		// Only the exact lower-case string true turns affinity on. True, TRUE or on count as
    		// off.
    		boolean machineAffinityEnable = (null != machineAffinityConfig && machineAffinityConfig.equals("true")) ? true: false;					

	    	Collection machineIdentifiers = dataStore.listMachinesAffinities(existingDevice.getDeviceUuid());
	    	Collection pendingIdentifiers = dataStore.listPendingMachineDevices(); 
	    	// With affinity on, deletion is refused while any machine is attached or any pending
	    	// link points at this device, and nothing is removed.
	    	if (machineAffinityEnable) {
		    	debug.trace("klmapi", CLASS_NAME, "deleteDevice", "Machine Affinity True, Attached Machines:" + machineIdentifiers.size());
		    	if (machineIdentifiers.size() > 0 ) {
		    		throw new KLMException (EXCPT_INVALID_MACHINEAFFINITY_DELETE);
		    	} else if (pendingIdentifiers != null && !pendingIdentifiers.isEmpty()) {
	    	    	String existingDeviceUuidStr = existingDevice.getDeviceUuid();
	    	  		Iterator<KLMMachineDevice> assocs = pendingIdentifiers.iterator();
	    	  		while (assocs.hasNext()) {
		    	    	KLMMachineDevice assoc =  assocs.next();
			    	   	if (assoc.isPending() &&
						    existingDeviceUuidStr.equalsIgnoreCase(assoc.getDevice().getDeviceUuid())) {
		    	    		throw new KLMException("CTGKM1430E", new Object[] {existingDeviceUuidStr});		
			    	   	}
	    	    	}
	    	  	}	    
	    	} else {
		    	debug.trace("klmapi", CLASS_NAME, "deleteDevice", "Machine Affinity False, Attached Machines:" + machineIdentifiers.size());
		    	// With affinity off, every attached machine link is removed and audited. Then
		    	// every pending link to this device is removed by machine ID alone.
		    	for (Iterator it = machineIdentifiers.iterator(); it.hasNext();) {
		    		KLMMachineIdentifier machineIdentifier = (KLMMachineIdentifier) it.next();
		    		dataStore.removeDevice(existingDevice.getDeviceUuid(), machineIdentifier.getMachineID(), machineIdentifier.getMachineText());
					APIUtil.auditResourceMgmtEventSuccess(this, "delete", deviceUuid, machineIdentifier.getMachineID());
		    	}
		    	if (pendingIdentifiers != null && !pendingIdentifiers.isEmpty()) {
	    	    	String existingDeviceUuidStr = existingDevice.getDeviceUuid();
	    	  		Iterator<KLMMachineDevice> assocs = pendingIdentifiers.iterator();
	    	  		while (assocs.hasNext()) {
		    	    	KLMMachineDevice assoc =  assocs.next();
			    	   	if (assoc.isPending() &&
						    existingDeviceUuidStr.equalsIgnoreCase(assoc.getDevice().getDeviceUuid())) {
			    	   		dataStore.removeDevice(existingDeviceUuidStr, assoc.getMachineID().getMachineID(), null);
			    	   	}
	    	    	}
	    	  	}	    
	    	}
		} else {
  	   		debug.trace("KLMLOCKS", CLASS_NAME, "deleteDevice", "acquire locks");
    		// Other families need only the backup/restore read lock and the device write lock.
    		KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock });
    		lockHeld = true;
		}
	
    	// Group memberships are removed before the device row is deleted, with one
    	// removeGroupMembers call per group ID.
    	Collection groupIDs = existingDevice.getGroupIDs();
    	if (groupIDs != null) {
        	List<String> devices = Arrays.asList(new String[] { deviceUuid });
    		for (Object groupObj : groupIDs) {
        		String groupID = (String)groupObj;
    			debug.trace("klmapi", CLASS_NAME, "deleteDevice", "Removing device "+deviceUuid+" from groupId "+groupID);
    			dataStore.removeGroupMembers(devices, groupID, KLMGroup.MEMBER_TYPE.DEVICE.getMemberType());
    		}
    	}
		
		try {
			// The DS5K key group is cleaned up only after the device row is gone.
			dataStore.deleteDevice(deviceUuid); 
			if (base_device_family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
				deleteDS5KDeviceKeysNKeyGroup(session, existingDevice);
   			}
			APIUtil.auditResourceMgmtEventSuccess(this, "delete", existingDevice.toString());
			return true;
		} catch (KLMException eventException) {
			debug.exit("klmapi", CLASS_NAME, "deleteDevice", "Cannot find deviceUuid \"" + deviceUuid + "\": " + eventException.getMessage());
			APIUtil.auditResourceMgmtEventFailure(this, "delete", deviceUuid, eventException);
			throw eventException;
		} finally {
			// Locks are released in reverse order of acquisition, using the same family test that
			// chose the lock set.
			if (lockHeld && base_device_family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
	   	    	debug.trace("KLMLOCKS", CLASS_NAME, "deleteDevice", "release locks");
	   	    	KLMLock.unlock(new KLMLock[] {KLMLock.deviceWriteLock, KLMLock.machineReadLock, KLMLock.backupRestoreReadLock});			
			} else if (lockHeld){
	   	    	debug.trace("KLMLOCKS", CLASS_NAME, "deleteDevice", "release locks");
	   	    	KLMLock.unlock(new KLMLock[] {KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock});			
			}
			debug.exit("klmapi", CLASS_NAME, "deleteDevice");
		}
	}

	/**
	 * Array form of updateDevice. It builds the template from the attributes and delegates,
	 * returning true whenever no exception is thrown.
	 */
	@Override
	public boolean updateDevice(KLMUserSession session, String deviceUuid, String[] attributeTypes, Object[] attributeValues) throws KLMException {
		KLMDevice updatedDeviceTemplate = createDeviceTemplate(createAttributesMap(attributeTypes, attributeValues));
		updateDevice(session, deviceUuid, updatedDeviceTemplate);
		return true;
	}

	/**
	 * Updates a stored device from a template. Null fields mean unchanged, and a device type of -1
	 * means keep the current type. Permission is checked on the current type and, when the type
	 * changes, on the target type too. Validation, type-move handling and the DS5K text checks run
	 * before the locks are taken. Only the write and certificate stamping run under the locks.
	 */
	@Override
  	public void updateDevice(KLMUserSession session, String deviceUuid, KLMDevice device) throws KLMException {
	  	    debug.entry("klmapi", CLASS_NAME, "updateDevice");
	 	    KLMDevice existingDevice;
	 	   KLMException exception = null;
	 	   boolean lockAcquired = false;
	 	  try {
	    	  if (deviceUuid == null) {
	    	    	throw new KLMException("CTGKM0560E", new Object[] {"device uuid"});
	    	  }
  	          DataStoreLocal dataStore = APIUtil.getDataStore();
  				try {
  		 	    	// Not-found handling is the same as in deleteDevice, with the Device_Update
  		 	    	// accessible-resource query.
  		 	    	existingDevice = dataStore.lookupDevice(deviceUuid, false);
  				} catch (KLMException e) {
  					if (e.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
  						throw e;
  					}
  					authService.getAccessibleResources(session, KLMOperation.Device_Update);
  					throw new KLMException("CTGKM0569E", new Object[] { deviceUuid });
  				}
  				KLMDeviceType deviceTypeObj = new KLMDeviceType();
  				deviceTypeObj.setInstanceId(existingDevice.getDeviceType());
  				KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
  		  	    authService.checkPermission(session, KLMOperation.Device_Update, deviceTypeResourceObject);
  		  	    if (device != null) {
	  		  	    int deviceTypeFromAttrs = device.getDeviceType();
	  		  	    debug.trace("klmapi", CLASS_NAME, "updateDevice", "device type in deviceAttrs is "+ deviceTypeFromAttrs);
		    		
	  		  	    // A second permission check covers moving to a different type, so both the
	  		  	    // source and the target type must allow Device_Update.
	  		  	    if (deviceTypeFromAttrs != -1 &&
	  		  	    		deviceTypeFromAttrs != existingDevice.getDeviceType() ) {
	  		  	    	deviceTypeObj = new KLMDeviceType();
	  		  	    	deviceTypeObj.setInstanceId(deviceTypeFromAttrs);
	  		  	    	deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
	  		  	    	authService.checkPermission(session, KLMOperation.Device_Update, deviceTypeResourceObject);
	  		  	    }
  		  	    } 
	  		    int deviceTypeId = device.getDeviceType();

	  		    // -1 marks no type in the template. The stored type is copied in so later checks
	  		    // compare against it.
	  		    if (deviceTypeId == -1) {
	  		    	debug.trace("klmapi", CLASS_NAME, "updateDevice", "device type is not updated");
     	  		    deviceTypeId = existingDevice.getDeviceType();
	  		    	device.setDeviceType(deviceTypeId);
	  		    } else {
	  		    	debug.trace("klmapi", CLASS_NAME, "updateDevice", "device type will be updated "+ KLMDevice.getDeviceType(device.getDeviceType()));
	  		    }
	  		    // Setting the UUID before validation lets the serial-number check accept the
	  		    // device's own serial.
	  		    device.setDeviceUuid(deviceUuid);
				validateUpdateDevicePrerequisites(device, false);

				int deviceInstId = existingDevice.getDeviceType();
	  		   
	  		    int deviceTypeIdFinal = device.getDeviceType();
  		    
	  		    // Family rules use the stored type's family, not the target's.
	  		    int base_device_family = dataStore.lookupDeviceType(deviceInstId).getBaseDeviceFamily();
	  		 
	  		    checkAttrAndDeviceType(device, base_device_family);
	  		 
	  		    validateDeviceTextForDS5k(device);
	  		    checkDeviceText(deviceUuid, device, base_device_family);
	  		    // if devicetype is being modified, then check for move devicetype validation.
  		    	if (deviceTypeIdFinal != -1 && deviceInstId != deviceTypeIdFinal) {
  		    		// A real type change triggers validateDeviceMove, which can update keys,
  		    		// groups and certificates in the store before the device row itself is
  		    		// written.
  		    		validateDeviceMove(session, existingDevice, deviceTypeIdFinal);	
  	    		}
  	    	 
  	    		// A device whose stored type is UNKNOWN also gets its original type set to the
  	    		// target type. Other devices keep their stored original type.
  	    		if (deviceInstId == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
  	    			if (deviceTypeIdFinal != -1) {// original device type is unknown
  	    				debug.trace("klmapi", CLASS_NAME, "updateDevice", "Set the original device type to be the target device type");
  	    				device.setOrigDeviceType(deviceTypeIdFinal);
  	    			}
  	    		}
  	    		device.setVersion(existingDevice.getVersion()); // input template device does not include the version. always set it.
  	    		debug.trace("klmapi", CLASS_NAME, "updateDevice", device.toString());
  	   	   		try {
  	   	   		    debug.trace("KLMLOCKS", CLASS_NAME, "updateDevice", "acquire locks");	
  	   	   			// Locks are taken only around the write. The same four locks are released in
  	   	   			// reverse order in the finally block.
  	   	   			KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceWriteLock, KLMLock.groupReadLock, KLMLock.keyCertReadLock });
  	   	   		} catch (Exception e) {
  	   	   			debug.trace("klmapi", CLASS_NAME, "updateDevice", e);
  	   	   			throw new KLMException("CTGKM3101E"); 
  	   	   		}
  	   	   		lockAcquired = true;
  	     	    // After the write, certificates on either alias that are still UNKNOWN are claimed
  	     	    // for the device's type, unless the device itself is UNKNOWN.
  	     	    dataStore.updateDeviceMeta(deviceUuid, device);
	     	    ConfigServiceImpl configService =  new ConfigServiceImpl();
	    		String kstore = (String) configService.getConfigEntry("config.keystore.name"); 
	    		String keyAlias = device.getKeyAlias1();
	    		if (keyAlias != null && keyAlias.length() > 0) {
		    		KLMCertificate certificate = dataStore.lookupCertificateByAlias(keyAlias, kstore);
		        	if (certificate != null ) {
		        		if ( certificate.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	        		    	if (device.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	        				   String uuid = certificate.getUUID();
	        				   certificate.setDeviceType(device.getDeviceType());
	        				   APIUtil.updateCertificate(uuid, certificate);         			
	        		    	}
		        		}
		        	}
	    		}
	    		
	    		keyAlias = device.getKeyAlias2();
	    		if (keyAlias != null && keyAlias.length() > 0) {
		    		KLMCertificate certificate = dataStore.lookupCertificateByAlias(keyAlias, kstore);
		        	if (certificate != null ) {
		        		if ( certificate.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	        		    	if (device.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	        				   String uuid = certificate.getUUID();
	        				   certificate.setDeviceType(device.getDeviceType());
	        				   APIUtil.updateCertificate(uuid, certificate);         			
	        		    	}
		        		}
		        	}
	    		}

  	     	    APIUtil.auditResourceMgmtEventSuccess(this, "modify", deviceUuid);
    	    } catch (KLMException eventException) {
    	    	exception = eventException;
    			throw eventException;
    	    } finally {
    	    	if (lockAcquired) {
          	   	    debug.trace("KLMLOCKS", CLASS_NAME, "updateDevice", "release locks");
          	   	    KLMLock.unlock(new KLMLock[] {KLMLock.keyCertReadLock, KLMLock.groupReadLock, KLMLock.deviceWriteLock, KLMLock.backupRestoreReadLock });
      	    	}
  	    		if (exception != null) {
  	    			debug.trace("klmapi", CLASS_NAME, "updateDevice", exception);
  	    			APIUtil.auditResourceMgmtEventFailure(this, "modify", deviceUuid, exception);
  	    		}
  	    		debug.exit("klmapi", CLASS_NAME, "updateDevice");
  	    	}
  	}
  	/**
  	 * Keeps DS5K device text unique. For a non-empty text, a search for devices with that text
  	 * must come back empty on add (null UUID), and on update its first match must be the device
  	 * itself. Example: updating device A to text held by device B returns B, whose UUID differs,
  	 * so it fails.
  	 */
  	private void checkDeviceText(String uuid, KLMDevice device, int base_device_family) throws KLMException {
  		if (base_device_family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
  			DataStoreLocal dataStore = APIUtil.getDataStore();
  			KLMDevice devTemplate = new KLMDevice();
  			if (device.getDeviceText() != null && !"".equals(device.getDeviceText())) {
  				devTemplate.setDeviceText(device.getDeviceText());
  				Collection<KLMDevice> devices = dataStore.searchDevicesMeta(devTemplate);
  	    		if (devices != null && !devices.isEmpty()) {
  	    			if (uuid == null) {
  	  		  			throw new KLMException("CTGKM1420E");
  	    			}
  	    			String updateUuid = devices.iterator().next().getDeviceUuid();
  	    			if (!uuid.equals(updateUuid)) {
  	    	  			throw new KLMException("CTGKM1420E");
  	    			}
  	    		}
  			}
  	    }
  		
  	}
  	
  	/**
  	 * Refuses attribute mixes a base family does not use: key aliases on DS5K or LTO, symAlias on
  	 * DS8K or TS3592, and device text on any family but DS5K. Other families face only the
  	 * device-text rule.
  	 */
  	private void checkAttrAndDeviceType(KLMDevice device, int base_device_family) throws KLMException {
  		// keyAlias1 and keyAlias2 cannot be specified for DS5K and LTO
  		if (base_device_family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() || base_device_family == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
  			if (device.getKeyAlias1() != null || device.getKeyAlias2() != null ) {
  		  		throw new KLMException("CTGKM1141E");  				
  			}    		
  	    }
  		
  		if (base_device_family == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() || 
  				base_device_family == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
  			if (device.getSymAlias() != null) {
  		  		throw new KLMException("CTGKM1142E");  				
  			}    		
  	    }
  		if (base_device_family != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() ){
  			if (device.getDeviceText() != null){
  		  		throw new KLMException("CTGKM1423E", new Object[] {"deviceText"});  				
  			}    		
  	    }
  		
  	}
	// returns normally if the move target is valid, otherwise throws
	private void  validateDeviceMove(KLMUserSession session, KLMDevice device, int deviceTypeId) throws KLMException{
		// Checks a move from the device's stored type to deviceTypeId and, where allowed, retypes
		// what the device refers to so it matches the target. Both types must exist. An UNKNOWN
		// source may move only to an LTO or TS3592 family, and families may differ only when the
		// source family equals the UNKNOWN ordinal. DS8K needs nothing, an LTO source must have no
		// symAlias, DS5K retypes its key group or keys, and TS3592 retypes the certificates named
		// by its aliases.
		debug.entry("klmapi", CLASS_NAME, "validateDeviceMove");
		int deviceInstId = device.getDeviceType();
		DataStoreLocal dataStore = APIUtil.getDataStore();
  	    KLMDeviceType deviceTypeObj = dataStore.lookupDeviceType(deviceInstId);
  	    KLMDeviceType deviceTypeObj2 = dataStore.lookupDeviceType(deviceTypeId);
  	    KLMDeviceType deviceTypeSource = null;
  	    if (deviceTypeObj !=  null && deviceTypeObj2 != null) {
  	    	deviceTypeSource = deviceTypeObj;
  	    } else {
  	       // The message names whichever type ID was not found, checking the source first.
  	       throw new KLMException("CTGKM1703E", new Object [] {(deviceTypeObj == null) ? deviceInstId : deviceTypeId});
  	    }
  	    int baseFamily_source = deviceTypeObj.getBaseDeviceFamily();
  	    int instId_source = deviceTypeSource.getInstanceId();
  	   
  	    if (deviceTypeObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
  	    	if (deviceTypeObj2.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.LTO.ordinal() &&
  	    			deviceTypeObj2.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
  	    		throw new KLMException ("CTGKM1160E", new Object []{KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName(),KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()});
  	    	}
  	    }
  	    if (deviceTypeObj.getBaseDeviceFamily() != deviceTypeObj2.getBaseDeviceFamily()) {
  	    	if (deviceTypeObj.getBaseDeviceFamily() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() ) {
      	    	throw new KLMException ("CTGKM1129E");
  	    	}
 	    }
  		// Device text is allowed only on a DS5K source.
  		if(baseFamily_source != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() && device.getDeviceText() != null && !"".equals(device.getDeviceText().trim())){
  			throw new KLMException(EXCPT_INVALID_PARAMETER_VALUE,new Object[] {"deviceText", device.getDeviceText()});
  		}
  	   if (baseFamily_source == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
     	   debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "DS8000 device valid");
    		return;
  	    } else if (baseFamily_source == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() || baseFamily_source == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) { 
  	    	Properties deviceProps = deviceTypeSource.getExtendedProperties();
  	    	if (baseFamily_source == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
  	    		validateSerialNumber(device.getSerialNumber(), baseFamily_source);
     	    	debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "DS5000 device valid");
  	    	}
  	    	
  	    	// With no symAlias there is nothing to retype. An LTO source with a symAlias is
  	    	// refused, so the code after that test handles DS5K only.
  	    	String symAlias_source = device.getSymAlias();
  	    	if (symAlias_source == null) {
  	    		debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "no symalias detected in the device");
  	    		return;
  	    	}
  	    	if (baseFamily_source ==  KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
  	    		throw new KLMException("CTGKM1115E");
  	    	}

  	    	String symmetricKeySet = null;
  	    	if (deviceProps != null) {
  	    		 symmetricKeySet = deviceProps.getProperty("symmetricKeySet");
  	    	}
  	    	
  	    	// The type's default symmetricKeySet, read from its extended properties, cannot be
  	    	// moved. The comparison ignores case. When the property is missing, the test is false.
  	    	if (symAlias_source.equalsIgnoreCase(symmetricKeySet)) {
  	    		debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "device Symalias is the default symalias");
  	    		throw new KLMException("CTGKM1116E");    	
  	    	}
  	    	KLMGroup key_groupTemplate = new KLMGroup();
  	    	key_groupTemplate.setGroupName(symAlias_source);
	  	    key_groupTemplate.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
  	    	// When symAlias names a key group, nothing is done if the group already has the target
  	    	// type. Otherwise every key in the group and the group itself get the target type,
  	    	// unless the sharing check below refuses the move.
  	    	Collection<KLMGroup> groups = APIUtil.getDataStore().searchGroups(key_groupTemplate, true);
  	    	if (groups != null && !groups.isEmpty()) {
  	    		debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "symalias is a group ID");
  	    		Iterator<KLMGroup> it = groups.iterator();
  	    		KLMGroup keyGroup = it.next();
	    	  	if (keyGroup.getDeviceType() == deviceTypeId) {
	    	  		debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "source and target group device type are the same");
	    	  		return;
	    	  	}
	    	  	debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "source and target group device type differ");
	    	  	String groupID = keyGroup.getUuid();
   	    		// Counts devices against the source type ID, since the device still has that type
   	    		// at this point. More than one refuses the move.
   	    		int numDevices =dataStore.countDevicesReferencingKeyGroup(keyGroup.getGroupName(), instId_source);
	    	    if (numDevices > 1) {
	    	    	debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "Numenumber of Devices used" + numDevices);
	    	    	throw new KLMException("CTGKM1121E");
	    	    }	    	  	
  			    keyGroup.setDeviceType(deviceTypeId);
  			    keyGroup.setVersion(keyGroup.getVersion());
  			    // the key group device type needs to be changed.
  			    // the member keys device type needs to be changed to be the same as that of the dest device
  			    Collection keysInGroup = dataStore.searchKeysInGroup(groupID, null, -1);
  			   try {  	    	  
           	     	debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "update these group attributes: " + keyGroup);
	    	    	Iterator pt = keysInGroup.iterator();
	    	 	   	while (pt.hasNext()) {
	    	 	   		KLMKey key = (KLMKey) pt.next();
	    	 	   		String keyUuid = key.getUUID();
	    	 	   		// The update template carries only the version and the new device type.
	    	 	   		KLMKey keyToBeUpdated = new KLMKey();
	    	 	   		keyToBeUpdated.setVersion(key.getVersion());
	    	 	   		keyToBeUpdated.setDeviceType(deviceTypeId);
	    	 	   		dataStore.updateKeyMeta(keyUuid, keyToBeUpdated);
	    	 	   	}   
	    	 	   	dataStore.updateGroup(groupID, keyGroup);
  			   } catch (TklmDataStoreException dse) {
  				 debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", dse);
  				 throw dse;
  		       }
  	    	} else {
  				// When symAlias names keys, every matching key is checked for sharing in a
  				// separate first loop. A key used by more than one device of the source type stops
  				// the move before any key is retyped.
  				debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "symalias is a key ID");
  				KLMKey key_target= new KLMKey();
  				key_target.setAlias(symAlias_source);
  				Collection<KLMKey> keys = dataStore.searchKeysMeta(key_target);
  				if (!keys.isEmpty()) {
  					debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "LTO Keys found");
  					Iterator<KLMKey> iterator_keys = keys.iterator();
  					while (iterator_keys.hasNext()) {
  	    	    		KLMKey key = iterator_keys.next();
	    	  			int i = dataStore.countDevicesReferencingKey(key.getAlias(), instId_source);
	    	  			if (i > 1) throw new KLMException("CTGKM1122E");
  					}
  		    	  		    			
  					for  (iterator_keys = keys.iterator(); iterator_keys.hasNext();) {
  						KLMKey key = (KLMKey) iterator_keys.next();
  	    	    		String keyID = key.getUUID();
  	    	    		key.setDeviceType(deviceTypeId);
  	    	    		dataStore.updateKeyMeta(keyID, key);
  	    	    	}
  	    	    } 
  	    	}
        } else if (baseFamily_source == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
	 	    // For TS3592, each alias is resolved to its certificates. A certificate referenced by
	 	    // more than one device of the source type is refused. Otherwise it is retyped and
	 	    // saved right away within the same loop.
	 	    debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "3592 detected");
	 	    String keyAlias1 = device.getKeyAlias1();
	  		String keyAlias2 = device.getKeyAlias2();
	 	   	KLMCertificate certificate = null;
    		Collection<KLMCertificate> certs;
    		if (keyAlias1 != null) {
    			certificate = new KLMCertificate();
    			certificate.setAlias(keyAlias1);
    			certs = dataStore.searchCertificatesMeta(certificate);
	    	 	   if (!certs.isEmpty()) {
	    	 		   debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "DS8000 certs found for alias1");
	    	 	   	   for (Iterator <KLMCertificate> it = certs.iterator(); it.hasNext();) {
	    	 	   		   certificate = it.next();
	    	 	   		   String uuid = certificate.getUUID();
	    	 			   int numDevices = dataStore.countDevicesReferencingCertificate(certificate.getAlias(), instId_source);
	    	 	   		   debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "number of certs referencing alias1 cert:" + uuid + "is:" + numDevices);
	    	 	   			    
	    	 			   if (numDevices > 1) throw new KLMException("CTGKM1118E");
	    	 			   certificate.setDeviceType(deviceTypeId);
	    	   	    	   APIUtil.updateCertificate(uuid, certificate);         			
	    	 	   	   }
	    	 	   }
    		}
    		if (keyAlias2 != null) {
        		certificate = new KLMCertificate();
        		certificate.setAlias(keyAlias2);
	 	   	     certs = dataStore.searchCertificatesMeta(certificate);
	 	   		   if (!certs.isEmpty()) {
	 	   			debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "DS8000 certs found for alias2");
	 	   		   	   for (Iterator <KLMCertificate> it = certs.iterator(); it.hasNext();) {
	 	   		   		   certificate = it.next();
	 	   		   		   String uuid = certificate.getUUID();
	 		 			   int numDevices = dataStore.countDevicesReferencingCertificate(certificate.getAlias(), instId_source);
	 	   		   		   debug.trace("klmapi", CLASS_NAME, "validateDeviceMove", "nuber of certs referencing alias2 cert:" + uuid + "is:" + numDevices);
	 	   		   			    
	 	 			   if (numDevices > 1) throw new KLMException("CTGKM1118E");
	 	   		   		   certificate.setDeviceType(deviceTypeId);
	 	   		   		   APIUtil.updateCertificate(uuid, certificate);         			
	 	   		   		   
	 	   		   	   }
    		   }
    		}
    		return;
    	}
	}

	@Override
	public boolean renameDevice(KLMUserSession session, String deviceUuid, String newName) throws KLMException {
		throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "renameDevice" });
	}


	/**
	 * Returns the device by UUID after checking Device_List on its type. Lookup failures follow
	 * the deleteDevice pattern, with the Device_List resource query.
	 */
	@Override
	public KLMDevice getDeviceByUuid(KLMUserSession session, String deviceUuid) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getDeviceByUuid", new Object[] { deviceUuid } );
		KLMDevice deviceEntry = null;
		try {
			DataStoreLocal dataStore = APIUtil.getDataStore();
			deviceEntry = dataStore.lookupDevice(deviceUuid, false);
		} catch (KLMException e) {
			if (e.getMessageID().equalsIgnoreCase("CTGKM0914W")) {
				throw e;
			}
			authService.getAccessibleResources(session, KLMOperation.Device_List);
			throw new KLMException("CTGKM0569E", new Object[] { deviceUuid });
		}
		KLMDeviceType deviceTypeObj = new KLMDeviceType();
		deviceTypeObj.setInstanceId(deviceEntry.getDeviceType());
		KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
   	    authService.checkPermission(session, KLMOperation.Device_List, deviceTypeResourceObject);
		debug.exit("klmapi", CLASS_NAME, "getDeviceByUuid");
		return deviceEntry;
	}

	/**
	 * Lookup by serial number with no session, used by validateUpdateDevicePrerequisites. Exactly
	 * one match is required, and zero or several throw DeviceNotFoundException.
	 */
	private KLMDevice getDeviceEntry(String deviceSerialNumber)  throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getDeviceEntry", new Object[] { deviceSerialNumber } );
		KLMDevice deviceEntry = null;
	    try {
	    	KLMDevice deviceEntryTemplate = new KLMDevice();
	    	deviceEntryTemplate.setSerialNumber(deviceSerialNumber);
	    	DataStoreLocal dataStore = APIUtil.getDataStore();
	    	Collection deviceEntries = dataStore.searchDevicesMeta(deviceEntryTemplate);
	    	if (deviceEntries == null || deviceEntries.size() != 1) {
	    	 	debug.trace("klmapi", CLASS_NAME, "getDeviceEntry", "Found "+ ((deviceEntries == null) ? 0 : deviceEntries.size()) + " matches for deviceSerialNumber="+ deviceSerialNumber);
	    	 	throw new DeviceNotFoundException(new Object[] {deviceSerialNumber});
	    	}
	    	deviceEntry = (KLMDevice) deviceEntries.iterator().next();
	    } catch (KLMException e) {
	     	debug.exit("klmapi", CLASS_NAME, "getDeviceEntry", "Cannot find deviceSerialNumber \"" + deviceSerialNumber + "\"");
	     	throw e;
	    } finally {
	    	debug.exit("klmapi", CLASS_NAME, "getDeviceEntry");
	    }
	    return deviceEntry;
	}

	/**
	 * Public lookup by serial number. A search failure, or a result other than exactly one match,
	 * queries the Device_List accessible resources before throwing. A single match is returned
	 * only after Device_List is checked on its type.
	 */
	@Override
	public KLMDevice getDeviceEntry(KLMUserSession session, String deviceSerialNumber) throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "getDeviceEntry", new Object[] { deviceSerialNumber } );
		KLMDevice deviceEntry = null;
		Collection deviceEntries = null;
	    try {
	    	KLMDevice deviceEntryTemplate = new KLMDevice();
	    	deviceEntryTemplate.setSerialNumber(deviceSerialNumber);
	    	DataStoreLocal dataStore = APIUtil.getDataStore();
	    	deviceEntries = dataStore.searchDevicesMeta(deviceEntryTemplate);
	    } catch (KLMException e) {
	  	  authService.getAccessibleResources(session, KLMOperation.Device_List);
	     	debug.exit("klmapi", CLASS_NAME, "getDeviceEntry", "Cannot find deviceSerialNumber \"" + deviceSerialNumber + "\"");
	     	throw e;
	    }
	    try {
	    	if (deviceEntries == null || deviceEntries.size() != 1) {
	    	 	debug.trace("klmapi", CLASS_NAME, "getDeviceEntry", "Found "+ ((deviceEntries == null) ? 0 : deviceEntries.size()) + " matches for deviceSerialNumber="+ deviceSerialNumber);
	    		authService.getAccessibleResources(session, KLMOperation.Device_List);
	    		throw new DeviceNotFoundException(new Object[] {deviceSerialNumber});
	    	}
	    	deviceEntry = (KLMDevice) deviceEntries.iterator().next();
	    	KLMDeviceType deviceTypeObj = new KLMDeviceType();
			deviceTypeObj.setInstanceId(deviceEntry.getDeviceType());
			KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
	   	    authService.checkPermission(session, KLMOperation.Device_List, deviceTypeResourceObject);
	    } catch (KLMException e) {
	     	debug.exit("klmapi", CLASS_NAME, "getDeviceEntry", "Cannot find deviceSerialNumber \"" + deviceSerialNumber + "\"");
	     	throw e;
	    } finally {
	    	debug.exit("klmapi", CLASS_NAME, "getDeviceEntry");
	    }
	    return deviceEntry;
	}

	public boolean mergeTable(byte[] deviceTable) throws KLMException {
		throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "mergeTable" });
	}


	public boolean overrideTable(byte[] deviceTable) throws KLMException {
		throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "overrideTable" });
	}

	/**
	 * Returns up to 2000 audit entries matching the template, or an empty list when the store
	 * returns null. It takes no session.
	 */
	public Collection<KLMDeviceAudit> searchDeviceAudit(KLMDeviceAudit SearchTemplate) throws KLMException {
	    debug.entry("klmapi", CLASS_NAME, "searchDeviceAudit", new Object[] { SearchTemplate });
	    try {
     	    DataStoreLocal dataStore = APIUtil.getDataStore();
     	    Collection<KLMDeviceAudit> auditEntries = dataStore.searchDeviceAuditMeta(SearchTemplate, 2000);
     	    if (auditEntries == null) {
     	    	auditEntries = new ArrayList<KLMDeviceAudit>(0);
     	    }
     	    return auditEntries;
       } catch (KLMException e) {
    	     debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit", "Cannot find matching device audit entry for search template:\n " + SearchTemplate.toString());
    	     throw e;
       } finally {
    	 	debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit");
     }
	}

	/**
	 * Checks DeviceAudit_Query with no resource, then returns up to limit entries. Null from the
	 * store becomes an empty list.
	 */
	@Override
	public Collection<KLMDeviceAudit> searchDeviceAudit(KLMUserSession session, KLMDeviceAudit SearchTemplate, Integer limit) throws KLMException {
	    debug.entry("klmapi", CLASS_NAME, "searchDeviceAudit", new Object[] { SearchTemplate });
	    authService.checkPermission(session, KLMOperation.DeviceAudit_Query, null);
	    try {
     	    DataStoreLocal dataStore = APIUtil.getDataStore();
     	    Collection<KLMDeviceAudit> auditEntries = dataStore.searchDeviceAuditMeta(SearchTemplate, limit);
     	    if (auditEntries == null) {
     	    	auditEntries = new ArrayList<KLMDeviceAudit>(0);
     	    }
     	    return auditEntries;
	    } catch (KLMException e) {
	     	debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit", "Cannot find matching device audit entry for search template:\n " + SearchTemplate.toString());
	     	throw e;
	    } finally {
	     	debug.exit("klmapi", CLASS_NAME, "searchDeviceAudit");
	    }
	}

	/**
	 * Uses the same 2000-entry limit as the overload without a session.
	 */
	@Override
	public Collection<KLMDeviceAudit> searchDeviceAudit(KLMUserSession session, KLMDeviceAudit SearchTemplate) throws KLMException {
	    return searchDeviceAudit(session, SearchTemplate, Integer.valueOf(2000));
	}

	/**
	 * Returns the latest audit entries for one device, or an empty list when the store returns
	 * null.
	 */
	@Override
	public Collection<KLMDeviceAudit> searchLatestDeviceAuditMetaForDevice(KLMUserSession session, String deviceUuid) throws KLMException {
	    debug.entry("klmapi", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice", new Object[] { deviceUuid });
	    
	    try {
     	    DataStoreLocal dataStore = APIUtil.getDataStore();
     	    Collection<KLMDeviceAudit> auditEntries = dataStore.searchLatestDeviceAuditMetaForDevice(deviceUuid);
     	    if (auditEntries == null) {
     	    	auditEntries = new ArrayList<KLMDeviceAudit>(0);
     	    }
     	    return auditEntries;
	    } catch (KLMException e) {
	     	debug.exit("klmapi", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice", "Cannot find matching device audit entry for search template:\n " + deviceUuid);
	     	throw e;
	    } finally {
	     	debug.exit("klmapi", CLASS_NAME, "searchLatestDeviceAuditMetaForDevice");
	    }
	}

  	/**
  	 * Resolves a type name to its instance ID. findDeviceType throws CTGKM1703E for a null or
  	 * unknown name.
  	 */
  	private int checkDeviceType(String deviceType) throws KLMException {
	   	  KLMDeviceType type;
	   	  type = findDeviceType(deviceType);
	   	  return type.getInstanceId();
	 	}
   	    
 	 	/**
 	 	 * Returns the base family ordinal of a type named by string, with the same failure rules
 	 	 * as checkDeviceType.
 	 	 */
 	 	private int checkDeviceBaseType(String deviceType) throws KLMException {
	   	  KLMDeviceType type;
	   	  type = findDeviceType(deviceType);
	   	  return type.getBaseDeviceFamily();
	    }

  		/**
  		 * Returns the base family ordinal of a type given by ID. An unknown ID throws CTGKM1703E.
  		 */
  		private int checkDeviceBaseType(int deviceTypeId) throws KLMException {
	   	  KLMDeviceType type;
	   	  type = findDeviceType(deviceTypeId);
	   	  return type.getBaseDeviceFamily();
	    }

	 	
	   	/**
	   	 * A null name is refused with the same message as an unknown name, without querying the
	   	 * store.
	   	 */
	   	private KLMDeviceType  findDeviceType (String deviceType) throws KLMException {
	 	   	  KLMDeviceType foundType;
	 	   	  if (deviceType != null) {
	  	   		  DataStoreLocal dataStore = APIUtil.getDataStore();
		 	   	  foundType = dataStore.lookupDeviceType(deviceType);
		 	   	  if (foundType == null) {
	 	   			 debug.trace("klmapi", CLASS_NAME, "findDeviceType", "device type is null");
		 			 throw new KLMException("CTGKM1703E", new Object[] {deviceType}); 
		 	   	  }
 	   		  	  return foundType;
	 	   	  } else {
	 			 throw new KLMException("CTGKM1703E", new Object[] {deviceType}); 
	 	   	  }
	   	}
	   	
	   	/**
	   	 * The private lookupDeviceType(int) throws CTGKM3088E for an unknown ID, whereas this
	   	 * method throws CTGKM1703E.
	   	 */
	   	private KLMDeviceType findDeviceType (int deviceTypeId) throws KLMException {
	 	   	  KLMDeviceType foundType;
		   	  DataStoreLocal dataStore = APIUtil.getDataStore();
 	   		  foundType = dataStore.lookupDeviceType(deviceTypeId);
 	   		  if (foundType == null) {
 	   			 debug.trace("klmapi", CLASS_NAME, "findDeviceType", "device type is null");
	 			 throw new KLMException("CTGKM1703E", new Object[] {deviceTypeId}); 
	 	   	  }
		   	  return foundType;
	 	    }

		/**
		 * Array form: folds the attributes into a lower-cased map and delegates.
		 */
		@Override
		public Collection<KLMDevice> listDevices(KLMUserSession session, String[] attributeTypes, Object[] attributeValues, String deviceType) throws KLMException {
	   	   	Map searchTemplateAttributes = createAttributesMap( attributeTypes, attributeValues);
	   	   	return listDevices(session, searchTemplateAttributes, deviceType);
		}

		/**
		 * Lists devices matching attributes. A given type name needs Device_List on it. With no
		 * type, a caller with no accessible types gets null, while the other listDevices overloads
		 * throw CTGKM3033E. Otherwise the attributes become a search template, and a given type
		 * name overrides any deviceType attribute.
		 */
		@Override
		public Collection<KLMDevice> listDevices(KLMUserSession session, Map<String, Object> searchTemplateAttributes, String deviceType) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)");
			String[] deviceTypesArray = null;
			if (deviceType!=null) {
				KLMDeviceType deviceTypeObj = new KLMDeviceType();
				deviceTypeObj.setName(deviceType);
				KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
		 	    authService.checkPermission(session, KLMOperation.Device_List, deviceTypeResourceObject);		
				deviceTypesArray = new String[1];
				deviceTypesArray[0] = deviceType;
			}
			else {
				Collection<KLMDeviceTypeObject> accessibleResources;
				accessibleResources = authService.getAccessibleResources(session, KLMOperation.Device_List);
				if (accessibleResources == null || accessibleResources.isEmpty()) {
					return null;
				}
				deviceTypesArray = new String[accessibleResources.size()];
				int i=0;
				for (KLMDeviceTypeObject resource : accessibleResources) {
					String deviceTypeName = resource.getDeviceType().getName();
					debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)", "accessible device type name is " + deviceTypeName );
					deviceTypesArray[i++] = deviceTypeName;
				}
			}			
			try {
				Collection foundDevices  = null;

				DataStoreLocal dataStore = APIUtil.getDataStore();
				// containsKey is case-sensitive, so only a map holding the exact key deviceUuid
				// takes this direct-lookup path.
				if (searchTemplateAttributes.containsKey("deviceUuid")) {

					String uuid = (String) searchTemplateAttributes.get("deviceUuid");

					Boolean deviceStatus = false;
					if (searchTemplateAttributes.containsKey("devicePending")) {
						deviceStatus = (Boolean) searchTemplateAttributes.get("devicePending");
					}

					// devicePending, when present, must be a Boolean and becomes lookupDevice's
					// second argument. When absent, false is used.
					KLMDevice foundDevice = dataStore.lookupDevice(uuid, deviceStatus);
					if (foundDevice == null ) {
						foundDevices = new ArrayList<KLMDevice>(0);
					} else {
						// A found device is wrapped in a fixed-size one-element list, and a
						// missing one gives an empty list.
						foundDevices = Arrays.asList(new KLMDevice[] {foundDevice});
					}
				} else {
					 KLMDevice searchTemplate  = createDeviceTemplate(searchTemplateAttributes);
					 if (deviceType != null) {
						 searchTemplate.setDeviceType(dataStore.lookupDeviceType(deviceType).getInstanceId());
					 }
					 foundDevices = dataStore.searchDevicesMeta(searchTemplate);
					 if (foundDevices == null ) {
						   foundDevices = new ArrayList<KLMDevice>(0);
					 }
					 debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)", "Found "+ foundDevices.size() + " matches for searchTemplate:\n" + searchTemplate);
				 }
				 return foundDevices;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)", "Error listing devices: " + e.getMessage());
			 	throw e;
			 } finally {
			 	debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, Map, String)");
	        }
        }

		/**
		 * Lists all non-pending devices of the given type, or of every type the caller may list
		 * when the type is null. No accessible types throws CTGKM3033E. Null from the store
		 * becomes an empty list.
		 */
		@Override
		public Collection<KLMDevice> listDevices(KLMUserSession session, String deviceType) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");			
			String[] deviceTypesArray = null;

			if (deviceType!=null) {
				KLMDeviceType deviceTypeObj = new KLMDeviceType();
				deviceTypeObj.setName(deviceType);
				KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
		 	    authService.checkPermission(session, KLMOperation.Device_List, deviceTypeResourceObject);		
				deviceTypesArray = new String[1];
				deviceTypesArray[0] = deviceType;
			}
			else {
				Collection<KLMDeviceTypeObject> accessibleResources;
				accessibleResources = authService.getAccessibleResources(session, KLMOperation.Device_List);
				if (accessibleResources == null || accessibleResources.isEmpty()) {
					throw new KLMAuthorizationException("CTGKM3033E");
				}
				deviceTypesArray = new String[accessibleResources.size()];
				int i=0;
				for (KLMDeviceTypeObject resource : accessibleResources) {
					String deviceTypeName = resource.getDeviceType().getName();
					debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "accessible device type name is " + deviceTypeName );
					deviceTypesArray[i++] = deviceTypeName;
				}
			}			
			
			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				KLMDevice searchTemplate = new KLMDevice();
				searchTemplate.setPending(false);
				Collection allDevices = dataStore.searchDevicesMeta(searchTemplate, deviceTypesArray);

				if (allDevices == null) {
					allDevices = new ArrayList<KLMDevice>(0);
				}
				debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "searchAllDevices found " + allDevices.size() + " devices");
				return allDevices;
			} catch (KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "Error listing all devices: " + e.getMessage());
				throw e;
			} finally {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");
			}
        }

	
		/**
		 * Paged and filtered form with the same type selection. Paging, ordering, column filters
		 * and the count holder are passed through to searchDevicesMeta.
		 */
		@Override
		public Collection<KLMDevice> listDevices(KLMUserSession session, String deviceType, int startIndex, int numRecords, String orderByColumn, Map<String, String> columnFilter, 
				boolean ascending, CountHolder countHolder) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");			
			String[] deviceTypesArray = null;

			if (deviceType!=null) {
				KLMDeviceType deviceTypeObj = new KLMDeviceType();
				deviceTypeObj.setName(deviceType);
				KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
		 	    authService.checkPermission(session, KLMOperation.Device_List, deviceTypeResourceObject);		
				deviceTypesArray = new String[1];
				deviceTypesArray[0] = deviceType;
			}
			else {
				Collection<KLMDeviceTypeObject> accessibleResources;
				accessibleResources = authService.getAccessibleResources(session, KLMOperation.Device_List);
				if (accessibleResources == null || accessibleResources.isEmpty()) {
					throw new KLMAuthorizationException("CTGKM3033E");
				}
				deviceTypesArray = new String[accessibleResources.size()];
				int i=0;
				for (KLMDeviceTypeObject resource : accessibleResources) {
					String deviceTypeName = resource.getDeviceType().getName();
					debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "accessible device type name is " + deviceTypeName );
					deviceTypesArray[i++] = deviceTypeName;
				}
			}			
			
			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				KLMDevice searchTemplate = new KLMDevice();
				searchTemplate.setPending(false);
				Collection allDevices = dataStore.searchDevicesMeta(searchTemplate, deviceTypesArray, startIndex, numRecords, orderByColumn, 
						columnFilter, ascending, countHolder);

				if (allDevices == null) {
					allDevices = new ArrayList<KLMDevice>(0);
				}
				debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "searchAllDevices found " + allDevices.size() + " devices");
				return allDevices;
			} catch (KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "Error listing all devices: " + e.getMessage());
				throw e;
			} finally {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");
			}
        }

		
		 /**
		  * Parses startTxt, returning defaultVal when it is not a valid integer. Integer.parseInt
		  * also throws NumberFormatException for null, so null gives the default too. Example: 25
		  * gives 25, and x gives defaultVal.
		  */
		 private int getIntVal(String startTxt, int defaultVal) {
			 int ret = defaultVal;
			 try {
				 ret = Integer.parseInt(startTxt);
			 }catch (NumberFormatException e) {
				 // keep the default value
			 }
			 return ret;
		 }
		 
		 /**
		  * Null or blank input becomes the empty string, and each * becomes %. Example: ab*c*
		  * becomes ab%c%.
		  */
		 private String getWildCardPattern(String aliasStartTxt) {
		 	 if (aliasStartTxt == null || aliasStartTxt.trim().length() == 0) {
		 		aliasStartTxt = "";
		 	 }
			 if (aliasStartTxt.indexOf('*') != -1) {
		   		aliasStartTxt = aliasStartTxt.replace('*', '%');
   	       }
 		   return aliasStartTxt;
		 }

		/**
		 * Paged form without ordering or filters, with the same type selection and non-pending
		 * template.
		 */
		@Override
		public Collection<KLMDevice> listDevices(KLMUserSession session, String deviceType, int startIndex, int numRecords) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");			
			String[] deviceTypesArray = null;

			if (deviceType!=null) {
				KLMDeviceType deviceTypeObj = new KLMDeviceType();
				deviceTypeObj.setName(deviceType);
				KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
		 	    authService.checkPermission(session, KLMOperation.Device_List, deviceTypeResourceObject);		
				deviceTypesArray = new String[1];
				deviceTypesArray[0] = deviceType;
			}
			else {
				Collection<KLMDeviceTypeObject> accessibleResources;
				accessibleResources = authService.getAccessibleResources(session, KLMOperation.Device_List);
				if (accessibleResources == null || accessibleResources.isEmpty()) {
					throw new KLMAuthorizationException("CTGKM3033E");
				}
				deviceTypesArray = new String[accessibleResources.size()];
				int i=0;
				for (KLMDeviceTypeObject resource : accessibleResources) {
					String deviceTypeName = resource.getDeviceType().getName();
					debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "accessible device type name is " + deviceTypeName );
					deviceTypesArray[i++] = deviceTypeName;
				}
			}			

			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				KLMDevice searchTemplate = new KLMDevice();
				searchTemplate.setPending(false);
				Collection allDevices = dataStore.searchDevicesMeta(searchTemplate, deviceTypesArray, startIndex, numRecords);

				if (allDevices == null) {
					allDevices = new ArrayList<KLMDevice>(0);
				}
				debug.trace("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "searchAllDevices found " + allDevices.size() + " devices");
				return allDevices;
			} catch (KLMException e) {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)", "Error listing all devices: " + e.getMessage());
				throw e;
			} finally {
				debug.exit("klmapi", CLASS_NAME, "listDevices(KLMUserSession, String)");
			}
        }
		
		/**
		 * Creates a device type after DeviceType_Admin is checked. The name is normalized through
		 * validateDeviceGroupName and also used as the role name. An existing type with that name
		 * is refused, and lookup errors count as not found. Missing extended properties get
		 * defaults: enableKMIPDelete false, device.enableMachineAffinity false for the DS5K
		 * family, and device.AutoPendingAutoDiscovery copied from the family's setting.
		 */
		@Override
		public KLMDeviceType createDeviceType(KLMUserSession session, KLMDeviceType deviceType) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "createDeviceType() deviceType is " + deviceType);
			authService.checkPermission(session, KLMOperation.DeviceType_Admin, null);		
		   	try {
		   		String name = deviceType.getName();
		   		name = validateDeviceGroupName(name);
		   		deviceType.setName(name);
		   		deviceType.setRoleName(name);
		   		KLMDeviceType deviceTypeFound = null;
		   		debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "after validating, deviceType is " + deviceType);
		   		try  {
		   			deviceTypeFound = APIUtil.getDataStore().lookupDeviceType(name);
		   		} catch (Exception e) {
		   			debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "Error from device lookup: " + e.getMessage() );
		   		}
		   		if (deviceTypeFound != null) {
					throw new KLMException("CTGKM1134E");
		   		}
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		Properties properties = deviceType.getExtendedProperties();
				//Setting kmipDelete to "false" by default
				if(properties != null){
					if(properties.get("enableKMIPDelete") == null){
						properties.setProperty("enableKMIPDelete", "false");
						deviceType.setExtendedProperties(properties);
						debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "kmipDelete is not set, set to false");
					}
					else{
						debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "attributes kmipDelete is set");
					}
					if(deviceType.getBaseDeviceFamilyName().equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())){
						//Capability to allow machineAffinity settings for device
						if(properties.get("device.enableMachineAffinity") == null){
							properties.setProperty("device.enableMachineAffinity", "false");
							deviceType.setExtendedProperties(properties);
							debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "machineAffinity is not set, set to false");
						} else{
							debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "attributes machineAffinity is set");
						}
					}
					// The family's AutoPendingAutoDiscovery value is stored as text. A null value
					// leaves the key absent.
					if (properties.getProperty("device.AutoPendingAutoDiscovery") == null)  {
				        ConfigServiceImpl cfgSPI = new ConfigServiceImpl();
						Object attrObj = cfgSPI.getAttributeValue(session, "device.AutoPendingAutoDiscovery", deviceType.getBaseDeviceFamilyName());
						if (attrObj != null) {
							properties.setProperty("device.AutoPendingAutoDiscovery", attrObj + "");
							debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "device.AutoPendingAutoDiscovery" + " is not set, set it to same as Device Family");
						}
					} else{
						debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "device.AutoPendingAutoDiscovery" + " is set");
					}
				}
				else{
					debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "attributes is null, set kmipDelete to be false");
					// With no properties at all, a new set is built with the same defaults and
					// attached to the type.
					properties = new Properties();
					properties.setProperty("enableKMIPDelete", "false");
					if(deviceType.getBaseDeviceFamilyName().equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())){
						debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "set machineAffinity to be false");
						properties.setProperty("device.enableMachineAffinity", "false");
					}
			        ConfigServiceImpl cfgSPI = new ConfigServiceImpl();
					Object attrObj = cfgSPI.getAttributeValue(session, "device.AutoPendingAutoDiscovery", deviceType.getBaseDeviceFamilyName());
					if (attrObj != null) {
						properties.setProperty("device.AutoPendingAutoDiscovery", attrObj + "");
						debug.trace("klmapi", "DeviceServiceImpl", "createDeviceType", "device.AutoPendingAutoDiscovery" + " is not set, set it to same as Device Family");
					}
					deviceType.setExtendedProperties(properties);
				}
				KLMDeviceType deviceTypeObj = dataStore.createDeviceType(deviceType);
		   		APIUtil.auditResourceMgmtEventSuccess(this, "create", deviceType.toString());
				return deviceTypeObj;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "createDeviceType", "Error creating new device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "create", deviceType.toString(), e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "createDeviceType()");
	        }

		}

		/* Maps a default device type name to its base device family name;
		 * any other name is returned unchanged.
		 * @param deviceTypeName
		 * @return the mapped name
		 */
		protected String validateDeviceGroupName(String deviceTypeName) throws KLMException{			
			// Example: the DS5K default type name, in any case, gives the DS5K family name. A
			// custom name such as MyTape comes back unchanged, and null stays null.
			if (deviceTypeName == null)
				return null;
			
			if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())){
				return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())){
					return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
			}
			else if((deviceTypeName.equalsIgnoreCase("DS8K") ||
				 deviceTypeName.equalsIgnoreCase("DS8000")) &&
				 KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")){
					// DS8K and DS8000 are accepted as aliases only when the DS8K default type name
					// is exactly DS8000.
					return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())){
					return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())){
				return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())){
				return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
			}
			return deviceTypeName;
	    }

		/**
		 * Maps a default device type name to its base family ordinal, using the same name rules as
		 * validateDeviceGroupName. Any other name gives -1.
		 */
		private int validateFamily(String deviceTypeName) {			
			int fam;
			if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())){
				fam = KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())){
				fam = KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
			}
			else if((deviceTypeName.equalsIgnoreCase("DS8K") ||
				 deviceTypeName.equalsIgnoreCase("DS8000")) &&
				 KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000")){
				fam = KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())){
					fam = KLMDeviceType.BaseDeviceFamily.TS3592.ordinal();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())){
				fam = KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
			}
			else if (deviceTypeName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())){
				fam = KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
			}
			else fam = -1;
			return fam;
	    }
	
		/**
		 * Deletes the specified device type.
		 * 
		 * @param session
		 * @param deviceTypeId - id (db instanceId) of the device type to delete
		 * @throws KLMException
		 */
		@Override
		public void deleteDeviceType(KLMUserSession session, int deviceTypeId) throws KLMException {
			// A type is deleted only when no device, key, certificate or group still has it. Any
			// match refuses the whole deletion with CTGKM1130E.
			debug.entry("klmapi", CLASS_NAME, "deleteDeviceType()");
			authService.checkPermission(session, KLMOperation.DeviceType_Admin, null);		
		   	try {
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		KLMDevice dev = new KLMDevice();
		   		dev.setDeviceType(deviceTypeId);
		   		Collection<KLMDevice> devicesFound = dataStore.searchDevicesMeta(dev);
		   		KLMKey key = new KLMKey();
		   		key.setDeviceType(deviceTypeId);
		   		Collection <KLMKey> keysFound = dataStore.searchKeysMeta(key);
		   		KLMCertificate cert = new KLMCertificate();
		   		cert.setDeviceType(deviceTypeId);
		   		Collection <KLMCertificate> certsFound = dataStore.searchCertificatesMeta(cert);
		   		KLMGroup group = new KLMGroup();
		   		group.setDeviceType(deviceTypeId);
		   		Collection<KLMGroup> groupsFound = dataStore.searchGroups(group,true);
		   		if ((devicesFound != null && !devicesFound.isEmpty()) ||
		   				(keysFound != null && !keysFound.isEmpty()) ||
				   		(certsFound != null && !certsFound.isEmpty()) ||
				   		(groupsFound != null && !groupsFound.isEmpty())) {
					throw new KLMException("CTGKM1130E");
		   			
		   		}
		   		dataStore.deleteDeviceType(deviceTypeId);
		   		authService.checkPermission(session, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(new KLMDeviceType()));		
		   		APIUtil.auditResourceMgmtEventSuccess(this, "delete", String.valueOf(deviceTypeId));
		   		return;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "deleteDeviceType", "Error deleting device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "delete", String.valueOf(deviceTypeId), e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "deleteDeviceType()");
	        }

		}
	
		/**
		 * Looks up the KLMDeviceType by the device type instance id.
		 * 
		 * @param session
		 * @param deviceTypeId - id (db instanceId) of the device type to lookup
		 * @return the KLMDeviceType found or null if no device type found
		 * @throws KLMException
		 */
		@Override
		public KLMDeviceType lookupDeviceType(KLMUserSession session, int deviceTypeId) throws KLMException {
			// Needs DeviceType__InternalLookup on the type ID. A success audit is written only
			// when a type is found.
			debug.entry("klmapi", CLASS_NAME, "lookupDeviceType()");
			KLMDeviceType deviceTypeObj = new KLMDeviceType();
			deviceTypeObj.setInstanceId(deviceTypeId);
			KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
	 	    authService.checkPermission(session, KLMOperation.DeviceType__InternalLookup, deviceTypeResourceObject);		
		   	try {
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		KLMDeviceType foundDeviceType = dataStore.lookupDeviceType(deviceTypeId);
		   		if (foundDeviceType != null) {
		   			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", foundDeviceType.toString());
		   		}
		   		return foundDeviceType;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "lookupDeviceType", "Error looking up new device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", String.valueOf(deviceTypeId), e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "lookupDeviceType()");
	        }
		}
	
		/**
		 * Looks up the KLMDeviceType by the device type name.
		 * 
		 * @param session
		 * @param deviceTypeName - name of the device type to lookup
		 * @return the KLMDeviceType found or null if no device type found
		 * @throws KLMException
		 */
		@Override
		public KLMDeviceType lookupDeviceType(KLMUserSession session, String deviceTypeName) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "lookupDeviceType()");
			// A null name is refused before the permission check.
			if(deviceTypeName == null){
				throw new KLMException("CTGKM3027E");
			}
			KLMDeviceType deviceTypeObj = new KLMDeviceType();
			deviceTypeObj.setName(deviceTypeName);
			KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
	 	    authService.checkPermission(session, KLMOperation.DeviceType__InternalLookup, deviceTypeResourceObject);		
		   	try {
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		KLMDeviceType foundDeviceType = dataStore.lookupDeviceType(deviceTypeName);
		   		if (foundDeviceType != null) {
		   			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", foundDeviceType.toString());
		   		}
		   		return foundDeviceType;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "lookupDeviceType", "Error looking up new device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceTypeName, e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "lookupDeviceType()");
	        }
		}
	
		/**
		 * Selects the device types matching the provided template, if any.
		 * 
		 * @param session
		 * @param deviceType - search template (optional)
		 * @return the device types matching the filter criteria
		 * @throws KLMException
		 */
		@Override
		public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession session, KLMDeviceType deviceType) throws KLMException {
			// A store search failure queries the DeviceType_List accessible resources, then
			// rethrows. Each found type is kept only if the caller has DeviceType_List on it.
			// Denials are swallowed, and the last one is thrown only when no type passes. Example:
			// of three types, one permitted gives a one-element list, none permitted throws, and
			// no types at all gives an empty list.
			debug.entry("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
			Collection<KLMDeviceType> deviceTypes = null;

		   	try {
		   		if (deviceType == null) deviceType = new KLMDeviceType(); 
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		deviceTypes = dataStore.searchDeviceTypeByTemplate(deviceType);
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
		   		authService.getAccessibleResources(session, KLMOperation.DeviceType_List);
			 	throw e;
			} 
			
		   	try {
			   	Collection<KLMDeviceType> resultDeviceTypes = new ArrayList<KLMDeviceType>();
			   	KLMAuthorizationException authEx = null;
			   	for (Iterator<KLMDeviceType> i = deviceTypes.iterator(); i.hasNext(); ) {
			   		try {
			   			KLMDeviceType foundDeviceType = i.next();
			   			authService.checkPermission(session, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(foundDeviceType));
			   			resultDeviceTypes.add(foundDeviceType);
			   		}catch (KLMAuthorizationException ae) {
			   			debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ae );
			   			authEx = ae;
			   		}
			   	}
				if (resultDeviceTypes.isEmpty() && authEx != null) {
					throw authEx;
				}
		   		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", resultDeviceTypes.toString());
		   		return resultDeviceTypes;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType.toString(), e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
	        }
		}

	
		/**
		 * Selects the device types matching the provided template, if any.
		 * Filters on operation DeviceType_Update
		 * @param session
		 * @param deviceType - search template (optional)
		 * @return the device types matching the filter criteria
		 * @throws KLMException
		 */
		@Override
		public Collection<KLMDeviceType> searchModifiableDeviceTypes(KLMUserSession session, KLMDeviceType deviceType) throws KLMException {
			// Same filtering as searchDeviceTypeByTemplate, but each type needs DeviceType_Update.
			// A store failure queries the Device_List resources before rethrowing.
			debug.entry("klmapi", CLASS_NAME, "searchModifiableDeviceTypes()");
			Collection<KLMDeviceType> deviceTypes = null;

		   	try {
		   		if (deviceType == null) deviceType = new KLMDeviceType(); 
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		deviceTypes = dataStore.searchDeviceTypeByTemplate(deviceType);
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
		   		authService.getAccessibleResources(session, KLMOperation.Device_List);
			 	throw e;
			} 
			
		   	try {
			   	Collection<KLMDeviceType> resultDeviceTypes = new ArrayList<KLMDeviceType>();
			   	KLMAuthorizationException authEx = null;
			   	for (Iterator<KLMDeviceType> i = deviceTypes.iterator(); i.hasNext(); ) {
			   		try {
			   			KLMDeviceType foundDeviceType = i.next();
			   			authService.checkPermission(session, KLMOperation.DeviceType_Update, new KLMDeviceTypeObject(foundDeviceType));
			   			resultDeviceTypes.add(foundDeviceType);
			   		}catch (KLMAuthorizationException ae) {
			   			debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ae );
			   			authEx = ae;
			   		}
			   	}
				if (resultDeviceTypes.isEmpty() && authEx != null) {
					throw authEx;
				}
		   		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", resultDeviceTypes.toString());
		   		return resultDeviceTypes;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType.toString(), e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
	        }
		}
		
		
	
		/**
		 * Adds an attribute to an existing device type.
		 * 
		 * @param session
		 * @param deviceTypeId - id (db instanceId) of the device type to modify
		 * @param attributeName - name of the attribute to add
		 * @param attributeValue - value of the attribute to add
		 * @return the number of rows affected
		 * @throws KLMException
		 */
		@Override
		public int addDeviceTypeAttribute(KLMUserSession session, int deviceTypeId, String attributeName, String attributeValue) throws KLMException {
			// Adds an attribute under the backup/restore, device, group and key/certificate read
			// locks. validateProperties runs inside the try, so a refused value is audited as a
			// failure and the locks are released. tryLocks is called before the try, so a lock
			// failure neither audits nor unlocks.
			debug.entry("klmapi", CLASS_NAME, "addDeviceTypeAttribute()");
			KLMDeviceType deviceTypeObj = new KLMDeviceType();
			deviceTypeObj.setInstanceId(deviceTypeId);
			KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
	 	    authService.checkPermission(session, KLMOperation.DeviceType_AttributeUpdate, deviceTypeResourceObject);		
	   	   	debug.trace("KLMLOCKS", CLASS_NAME, "addDeviceTypeAttribute", "acquire locks");	
		    KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.groupReadLock, KLMLock.keyCertReadLock });

		   	try {
		   		validateProperties(deviceTypeId, attributeName, attributeValue);
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		int result = dataStore.addDeviceTypeAttribute(deviceTypeId, attributeName, attributeValue);
		   		APIUtil.auditResourceMgmtEventSuccess(this, "modify", "[DeviceType: " + deviceTypeId + " Attribute: " + attributeName + "]");
		   		return result;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "addDeviceTypeAttribute", "Error adding a device type attribute: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "modify", "[DeviceType: " + deviceTypeId + " Attribute: " + attributeName + "]", e);
			 	throw e;
			} finally {
		   	   	debug.trace("KLMLOCKS", CLASS_NAME, "addDeviceTypeAttribute", "release locks");	
    			KLMLock.unlock(new KLMLock[] { KLMLock.keyCertReadLock, KLMLock.groupReadLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});			
		 		debug.exit("klmapi", CLASS_NAME, "addDeviceTypeAttribute()");
	        }
		}

	
		/**
		 * Removes the specified attribute from an existing device type.
		 * 
		 * @param session 
		 * @param deviceTypeId - id (db instanceId) of the device type to modify
		 * @param attributeName - name of the attribute to delete
		 * @return the number of rows affected
		 * @throws KLMException
		 */
		@Override
		public int removeDeviceTypeAttribute(KLMUserSession session, int deviceTypeId, String attributeName) throws KLMException {
			// Removes an attribute after DeviceType_AttributeDelete is checked. Unlike
			// addDeviceTypeAttribute, it runs no value checks and takes no locks.
			debug.entry("klmapi", CLASS_NAME, "removeDeviceTypeAttribute()");
			KLMDeviceType deviceTypeObj = new KLMDeviceType();
			deviceTypeObj.setInstanceId(deviceTypeId);
			KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
			authService.checkPermission(session, KLMOperation.DeviceType_AttributeDelete, deviceTypeResourceObject);		
		   	try {
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		int result = dataStore.removeDeviceTypeAttribute(deviceTypeId, attributeName);
		   		APIUtil.auditResourceMgmtEventSuccess(this, "modify", "[DeviceType: " + deviceTypeId + " Attribute: " + attributeName + "]");
		   		return result;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "removeDeviceTypeAttribute", "Error deleting a device type attribute: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "modify", "[DeviceType: " + deviceTypeId + " Attribute: " + attributeName + "]", e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "removeDeviceTypeAttribute()");
	        }
		}
	
		/**
		 * Returns the extended device type attributes for the specified device type.
		 * 
		 * @param session
		 * @param deviceTypeId - id (db instanceId) of the device type to retrieve
		 * @return the device type attributes
		 * @throws KLMException
		 */
		@Override
		public Properties getDeviceTypeAttributes(KLMUserSession session, int deviceTypeId) throws KLMException {
			// A success audit is written only when the store returns properties. Null is returned
			// as is.
			debug.entry("klmapi", CLASS_NAME, "getDeviceTypeAttributes()");
			KLMDeviceType deviceTypeObj = new KLMDeviceType();
			deviceTypeObj.setInstanceId(deviceTypeId);
			KLMDeviceTypeObject deviceTypeResourceObject = new KLMDeviceTypeObject(deviceTypeObj);
			authService.checkPermission(session, KLMOperation.DeviceType_AttributeList, deviceTypeResourceObject);		
		   	try {
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		Properties properties = dataStore.getDeviceTypeAttributes(deviceTypeId);
		   		if (properties != null) {
		   			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", "[DeviceTypeAttributes: " + deviceTypeId + "]");
		   		}
		   		return properties;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "getDeviceTypeAttributes", "Error getting device type attributes: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", "[DeviceTypeAttributes: " + deviceTypeId + "]", e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "getDeviceTypeAttributes()");
	        }

		}
	
		
		/**
		 * Checks a device type attribute before it is stored. Only symmetricKeySet and
		 * drive.default.alias1/alias2 are checked, and any other name passes.
		 */
		private void validateProperties (int deviceTypeId, String attributeName, String attributeValue) throws KLMException {
			// symmetricKeySet is refused for DS5K types. It must name a key group of this type
			// holding at least one key that is neither compromised nor destroyed-compromised, or
			// at least one key with this alias and type. When both a group and keys exist, the
			// group rules apply.
			if (attributeName.equalsIgnoreCase("symmetricKeySet")) {
				KLMDeviceType deviceTypeObj = APIUtil.getDataStore().lookupDeviceType(deviceTypeId);
				if (deviceTypeObj != null) {
					if (deviceTypeObj.getBaseDeviceFamily()== KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
						throw new KLMException("CTGKM1432E", new Object[]{"symmetricKeySet" } );
					}
				}
				// can be a group or a key
				KLMGroup groupTemp = new KLMGroup();
				groupTemp.setGroupName(attributeValue);
				KLMGroup foundGroup = null;
				// Only the first group of a non-null result is used.
				Collection<KLMGroup> keyGroups = APIUtil.getDataStore().searchGroups(groupTemp, true);
				if (keyGroups != null) {
					foundGroup = keyGroups.iterator().next();
				}

				// Keys are searched with this type set, so a same-alias key of another type does
				// not count.
				KLMKey keyTemplat = new KLMKey();
				keyTemplat.setAlias(attributeValue);
				keyTemplat.setDeviceType(deviceTypeId);
				Collection<KLMKey> foundKeys = APIUtil.getDataStore().searchKeysMeta(keyTemplat);
				
				// When keys are found but no group is, the value is accepted without checking the
				// keys' state.
				if (foundGroup == null && foundKeys.isEmpty()) {
					throw new KLMException("CTGKM1107E", new Object[]{attributeName, attributeValue } );    	
				} else if (foundGroup != null && foundGroup.getDeviceType() != deviceTypeId) {
					throw new KLMException("CTGKM1108E", new Object[]{attributeName, attributeValue } );    				
				} else if (foundGroup != null) {
					// the group must hold at least one non-compromised key
					String keyGroupUuid = foundGroup.getUuid();
					debug.trace("klmapi", "DeviceServiceImpl", "validateProperties", "group uuid is " + keyGroupUuid);
					int keyCount =  APIUtil.getDataStore().getKeyCountInGroup(keyGroupUuid, null);
					if (keyCount < 1) { 
						debug.trace("klmapi", "DeviceServiceImpl", "validateProperties", "no keys in key group, error:CTGKM1137E");
						throw new KLMException("CTGKM1137E");
					}
					
					Collection<KLMKey> foundKeys2 = APIUtil.getDataStore().searchKeysInGroup(keyGroupUuid, null, keyCount);
					boolean oneKey = false;
       	     	    Iterator<KLMKey> itKey = foundKeys2.iterator();
					while (itKey.hasNext()) {
						KLMKey key_temp = (KLMKey) itKey.next();
	                 	if (key_temp.getState() != KeyState.COMPROMISED &&key_temp.getState() != KeyState.DESTROYED_COMPROMISED) {
	                 		oneKey = true;
	                 		break;
	                 	}
					}
					if (!oneKey) throw new KLMException("CTGKM1301E", new Object[]{attributeValue});
				}
			}else if (attributeName.equalsIgnoreCase("drive.default.alias1") ||
				      attributeName.equalsIgnoreCase("drive.default.alias2")) {
				// A drive.default alias must name a certificate matched by alias and type. The
				// first match must have this type, UNKNOWN or CONFLICTED, and must not be
				// compromised. When cert.valiDATE is true, it must also be inside its activation
				// window.
				KLMCertificate certificate = new KLMCertificate();
				debug.trace("klmapi", CLASS_NAME, "validateProperties", "Alias name: " + attributeValue);
				certificate.setAlias(attributeValue);
				debug.trace("klmapi", CLASS_NAME, "validateProperties", "Device Type name: " + deviceTypeId);
				certificate.setDeviceType(deviceTypeId);
				List deviceTypes = certificate.getDeviceTypes();
				if(deviceTypes != null)
				{
					List<Integer> deviceTypeIDs = APIUtil.getDeviceTypeIntList(deviceTypes);				
					certificate.setDeviceTypes(deviceTypeIDs);
				}
		     	Collection certificates = APIUtil.getDataStore().searchCertificatesMeta(certificate);
		     	if (certificates.isEmpty()) {
		     		throw new KLMException("CTGKM1110E",  new Object[]{attributeValue });
		     	}

		     	if (!certificates.isEmpty()) {
		     		KLMCertificate foundCert = (KLMCertificate) certificates.iterator().next();
		     		if (foundCert.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() 
		     				&& foundCert.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal() 
		     				&& foundCert.getDeviceType() != deviceTypeId) {
		     			throw new KLMException("CTGKM1111E",  new Object[]{attributeName, attributeValue });
		     		} 
		     		
				   	if (foundCert.getState() == KeyState.COMPROMISED || foundCert.getState() == KeyState.DESTROYED_COMPROMISED) {
					   	throw new KLMException ("CTGKM0933E", new Object[]{attributeValue });
				   	}
					Date dNow = new Date();
			     	ConfigServiceImpl configService = new ConfigServiceImpl();
			     	boolean skipCheckCert = "true".equalsIgnoreCase((String)configService.getConfigEntry(CERTVALIDATE));
			     	// A date outside the window fails only when the switch read above is true.
			     	// Otherwise the certificate is accepted.
			     	if (dNow.after(foundCert.getDeactivationDate()) || dNow.before(foundCert.getActivationDate())) {
			     		if (skipCheckCert) throw new KLMException("CTGKM1145E");
			     	}	
			     	// An UNKNOWN certificate is claimed for this type, so later device checks see
			     	// it as matching.
			     	if ( foundCert.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
			     		foundCert.setDeviceType(APIUtil.getDataStore().lookupDeviceType(deviceTypeId).getInstanceId());
			     		APIUtil.updateCertificate(foundCert.getUUID(), foundCert);
			     	}
		     	}
			}
		}

		/**
		 * Prepends 00 to a 10-character serial when the type ID equals the LTO family ordinal.
		 * Anything else is returned unchanged. Example: 1234567890 becomes 001234567890, and a
		 * 12-character serial passes through.
		 */
		private String padLTODeviceSerialNumber(String deviceSerialNumber, int deviceTypeId) {
			debug.entry("klmapi", CLASS_NAME, "padLTODeviceSerialNumber", new Object[] {deviceSerialNumber, deviceTypeId} );
			String modifiedDeviceSerialNumber = null;
			if (deviceTypeId == KLMDeviceType.BaseDeviceFamily.LTO.ordinal() &&
				deviceSerialNumber != null && deviceSerialNumber.length() == 10){
				modifiedDeviceSerialNumber = "00" + deviceSerialNumber;
			} else {
				modifiedDeviceSerialNumber = deviceSerialNumber;
			}
			debug.exit("klmapi", CLASS_NAME, "Modified Device Serial Number=" + modifiedDeviceSerialNumber);
			return modifiedDeviceSerialNumber;
		}
		
		/**
		 * LTO serials may have 10, 12 or 24 characters. A 10-character one reaches this check only
		 * when it was not padded, as on update.
		 */
		private boolean validLTOSerialNumLength(String deviceSerialNumber) {
			boolean isValid = false;
			int testLen = deviceSerialNumber.length();
  			if(testLen == 10 || testLen == 12 || testLen == 24) {
   		            isValid = true;
			}
			return isValid;
		}
		
		/**
		 * Needs DeviceType_ListDeviceFamily with no resource. Each family is traced, and the whole
		 * list, or null, is audited as a success.
		 */
		@Override
		public List<KLMDeviceType> getDeviceFamilyList(KLMUserSession session, Integer deviceTypeId) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "getDeviceFamilyList");
			authService.checkPermission(session, KLMOperation.DeviceType_ListDeviceFamily, null);
		   	try {
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		List<KLMDeviceType> deviceFamilyList = dataStore.getDeviceFamilyList(deviceTypeId);
		   		if (deviceFamilyList != null) {
		   			for (KLMDeviceType type : deviceFamilyList) {
		   				debug.trace("klmapi", CLASS_NAME, "getDeviceFamilyList", type.toString());
		   			}
		   			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceFamilyList.toString());
		   		} else {
		   			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", (String) null);
		   		}
		   		return deviceFamilyList;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "getDeviceFamilyList", "Error getting the list of base device families: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", "", e);
			 	throw e;
			}

		}
		
		/**
		 * Paged and filtered form. Paging, ordering, the name filter and the include/exclude
		 * filters are passed through to the store.
		 */
		@Override
		public List<KLMDeviceType> getDeviceFamilyList(KLMUserSession session, Integer deviceTypeId, int startIndex, int numRecords, String orderByColumn, Map<String, String> columnFilter, 
				boolean ascending, CountHolder countHolder, String nameFilter, Collection includeFilter, Collection excludeFilter) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "getDeviceFamilyList");
			authService.checkPermission(session, KLMOperation.DeviceType_ListDeviceFamily, null);
		   	try {
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		List<KLMDeviceType> deviceFamilyList = dataStore.getDeviceFamilyList(deviceTypeId, startIndex, numRecords, orderByColumn, 
		   				columnFilter, ascending, countHolder, nameFilter, includeFilter, excludeFilter);
		   		if (deviceFamilyList != null) {
		   			for (KLMDeviceType type : deviceFamilyList) {
		   				debug.trace("klmapi", CLASS_NAME, "getDeviceFamilyList", type.toString());
		   			}
		   			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", deviceFamilyList.toString());
		   		} else {
		   			APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", (String) null);
		   		}
		   		return deviceFamilyList;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "getDeviceFamilyList", "Error getting the list of base device families: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", "", e);
			 	throw e;
			}

		}
		
		/**
		 * Strict lookup by ID, used by the validators. An unknown ID throws CTGKM3088E instead of
		 * returning null.
		 */
		private KLMDeviceType lookupDeviceType(int deviceTypeId) throws KLMException {
	  		DataStoreLocal dataStore = APIUtil.getDataStore();
	  		KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeId);
	  		if (deviceType == null) {
	  			throw new KLMException("CTGKM3088E", new Object[] {deviceTypeId});
	  		}
	  		return deviceType;
		}

		/**
		 * DS5K device text may be at most 96 characters. Example: 97 characters fail, and a null
		 * text passes. lookupDeviceType throws for an unknown type before these checks run.
		 */
		private void validateDeviceTextForDS5k(KLMDevice device) throws KLMException{
  	   		KLMDeviceType deviceTypeObj = lookupDeviceType(device.getDeviceType());
  	   		
  	   		if (device != null && deviceTypeObj != null) {
  	   			if (deviceTypeObj.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
  	   				String text = device.getDeviceText();
  	   				if (text != null ) {
  	   					if (text.length() > 96) throw new KLMException("CTGKM1701E");
  	   				}
  	   			}
  	   		}
  		}

		/**
		 * Returns true when now lies within the certificate's activation and deactivation dates. A
		 * null date leaves that side open, and a null certificate gives false. Example: activation
		 * tomorrow gives false, deactivation yesterday gives false, and both null gives true.
		 */
		private boolean validateCert(KLMCertificate certificate) {
			String methodName = "validateCert";
	      	if (certificate == null) {
			   	debug.trace("all", CLASS_NAME, methodName, "Null cert" );
			   	return false;
			}
			
			Date now = new Date();
			
			Date beforeDate = certificate.getActivationDate();
			Date afterDate = certificate.getDeactivationDate();

	      	debug.trace("all", CLASS_NAME, methodName, "getNotAfterDate=" + afterDate + 
	      			"getNotBeforeDate=" + beforeDate);
	      	
			if (beforeDate != null && beforeDate.compareTo(now) > 0) {
				return false;
			}
			if (afterDate != null && afterDate.compareTo(now) < 0) {
				return false;
			}
	     	return true;
		}
		
		/**
		 * Paged form of searchDeviceTypeByTemplate. Permission filtering applies to the page the
		 * store returns, so fewer entries than that page may come back.
		 */
		@Override
		public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession session, KLMDeviceType deviceType, int startIndex, 
				int numRecords) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
			Collection<KLMDeviceType> deviceTypes = null;
		   	try {
		   		if (deviceType == null) deviceType = new KLMDeviceType(); 
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		deviceTypes = dataStore.searchDeviceTypeByTemplate(deviceType, startIndex, numRecords);
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
		   		authService.getAccessibleResources(session, KLMOperation.DeviceType_List);
			 	throw e;
			} 
			
		   	try {
			   	Collection<KLMDeviceType> resultDeviceTypes = new ArrayList<KLMDeviceType>();
			   	KLMAuthorizationException authEx = null;
			   	for (Iterator<KLMDeviceType> i = deviceTypes.iterator(); i.hasNext(); ) {
			   		try {
			   			KLMDeviceType foundDeviceType = i.next();
			   			authService.checkPermission(session, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(foundDeviceType));
			   			resultDeviceTypes.add(foundDeviceType);
			   		}catch (KLMAuthorizationException ae) {
			   			debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ae );
			   			authEx = ae;
			   		}
			   	}
				if (resultDeviceTypes.isEmpty() && authEx != null) {
					throw authEx;
				}
		   		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", resultDeviceTypes.toString());
		   		return resultDeviceTypes;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType.toString(), e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
	        }
		}

		/**
		 * Paged, ordered and filtered form. The same per-type DeviceType_List filtering runs on
		 * the page returned by the store.
		 */
		@Override
		public Collection<KLMDeviceType> searchDeviceTypeByTemplate(KLMUserSession session, KLMDeviceType deviceType, int startIndex, 
				int numRecords, String column, Map<String, String> filter, boolean ascending, CountHolder countHolder) throws KLMException {
			debug.entry("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
			Collection<KLMDeviceType> deviceTypes = null;
		   	try {
		   		if (deviceType == null) deviceType = new KLMDeviceType(); 
		   		DataStoreLocal dataStore = APIUtil.getDataStore();
		   		deviceTypes = dataStore.searchDeviceTypeByTemplate(deviceType, startIndex, numRecords, column, 
		   				filter, ascending, countHolder);
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
		   		authService.getAccessibleResources(session, KLMOperation.DeviceType_List);
			 	throw e;
			} 
			
		   	try {
		   		Collection<KLMDeviceType> resultDeviceTypes = new ArrayList<KLMDeviceType>();
			   	KLMAuthorizationException authEx = null;
			   	for (Iterator<KLMDeviceType> i = deviceTypes.iterator(); i.hasNext(); ) {
			   		try {
			   			KLMDeviceType foundDeviceType = i.next();
			   			authService.checkPermission(session, KLMOperation.DeviceType_List, new KLMDeviceTypeObject(foundDeviceType));
			   			resultDeviceTypes.add(foundDeviceType);
			   		}catch (KLMAuthorizationException ae) {
			   			debug.trace("klmapi", "DeviceServiceImpl", "searchDeviceTypeByTemplate", ae );
			   			authEx = ae;
			   		}
			   	}
				if (resultDeviceTypes.isEmpty() && authEx != null) {
					throw authEx;
				}
		   		APIUtil.auditResourceMgmtEventSuccess(this, "retrieve", resultDeviceTypes.toString());
		   		return resultDeviceTypes;
			} catch (KLMException e) {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate", "Error looking up new device type: " + e.getMessage());
			 	APIUtil.auditResourceMgmtEventFailure(this, "retrieve", deviceType.toString(), e);
			 	throw e;
			} finally {
			 	debug.exit("klmapi", CLASS_NAME, "searchDeviceTypeByTemplate()");
	        }
		}
		}
