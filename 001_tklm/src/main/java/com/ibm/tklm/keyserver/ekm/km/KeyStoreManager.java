package com.ibm.tklm.keyserver.ekm.km;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.DeviceNotFoundException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMGroup.GROUP_TYPE;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Class KeyStoreManager.
 */
public class KeyStoreManager {
	
	/** The key store service. */
	static KeyStoreServiceImpl keyStoreService = null;
	
	/** The group service. */
	static GroupService groupService = null;
	
	/** The key operation service. */
	static KeyOperationService keyOperationService = null;
	
	/** The device service. */
	static DeviceService deviceService = null;
	
	/** The machine identity service. */
	static MachineIdentityService machineIdentityService = null;
	
	/** The pending auto service. */
	static PendingAutoService pendingAutoService = null;
	
	/** The debug logger. */
	static KMSDebug debug = KMSDebug.getInstance();

	/** The Constant className. */
	final static String className = KeyStoreManager.class.getName();
	
	/** The instance. */
	static KeyStoreManager instance = null;

	public static final String wwnKey = decode("");
	
	public static final String serialNumberKey = decode("");
	
	public static final String volumeSerialNumberKey = decode("");
	
	public static final String keyAlias1Key = decode("");
	
	public static final String keyAlias2Key = decode("");
	
	public static final String timeStampKey = decode("");
	
	public static final String dkiKey = decode("");
	
	public static final String deviceTypeNameKey = decode("");

	public static final String attributesKey = decode("");
	
	
	
	/** The lock. */
	private static final Object lock = new Object();
	
	/** The attribute names. */
	private String [] attributeNames = {
		      stringTable[30], 
		      stringTable[28], 
		      stringTable[33], 
		      stringTable[32], 
		      stringTable[31], 
		      stringTable[29], 
		      stringTable[34]};
	
	/** The logger class name. */
	final static String loggerClassName = KeyStoreManager.class.getName();
	
	/** The dataStore. */
    private DataStoreLocal dataStore  = null;
	
	/**
	 * Instantiates a new key store manager.
	 *
	 * @throws KLMException the KLM exception
	 */
	private KeyStoreManager() throws KLMException {
		dataStore = DataStoreLocator.getDataStore();
		keyStoreService = new KeyStoreServiceImpl();
		groupService = ServiceFactory.getGroupService();
		keyOperationService = ServiceFactory.getKeyOperationService();
		deviceService = ServiceFactory.getDeviceService();
		machineIdentityService = ServiceFactory.getMachineIdentityService();
		pendingAutoService = ServiceFactory.getPendingAutoService();
	}

	/**
	 * Gets the single instance of KeyStoreManager.
	 *
	 * @return single instance of KeyStoreManager
	 * @throws KLMException the KLM exception
	 */
	public static synchronized KeyStoreManager getInstance() throws KLMException {
		if (instance == null) {
			instance =  new KeyStoreManager();
		}
		return instance;
	}
	
	/**
	 * Gets the key store password.
	 *
	 * @param name the name
	 * @return the key store password
	 * @throws KLMException the KLM exception
	 */
	public String getKeyStorePassword(String name) throws KLMException {
		final String methodName = stringTable[65];
		debug.entry(stringTable[4], className, methodName, new Object[] { name });
		
		if (name == null) {
			throw new KLMException(stringTable[18]);
		}
		
		Throwable localException = null;
	
		KLMKeyStore keystore = null;

		try {
			keystore = keyStoreService.getKeyStoreByName(name);
		}
		catch (KLMException e) {
			throw e;
		}
		return new String(keystore.getKeyStorePwd());
	}
	
	/**
	 * Gets the key store by name.
	 *
	 * @param name the name
	 * @return the key store by name
	 * @throws KLMException the KLM exception
	 */
	public KLMKeyStore getKeyStoreByName(String name) throws KLMException {
		if (name == null) {
			throw new KLMException(stringTable[18]);
		}
		
		try {
			 return keyStoreService.getKeyStoreByName (name);
		}
		catch (KLMException e) {
			throw e;
		}
	}
	
	/**
	 * Gets the key store by uuid.
	 *
	 * @param uuid the uuid
	 * @return the key store by uuid
	 * @throws KLMException the KLM exception
	 */
	public KLMKeyStore getKeyStoreByUuid(String uuid) throws KLMException {
		if (uuid == null) {
			throw new KLMException(stringTable[62]);
		}
		
		try {
			 return keyStoreService.getKeyStoreByUuid (uuid);
		}
		catch (KLMException e) {
			throw e;
		}
	}
	
	/**
	 * Gets the key store uuid.
	 *
	 * @param name the name
	 * @return the key store uuid
	 * @throws KLMException the KLM exception
	 */
	public String getKeyStoreUuid(String name) throws KLMException {
		if (name == null) {
			throw new KLMException(stringTable[18]);
		}
		
		try {
			 KLMKeyStore keystore = keyStoreService.getKeyStoreByName (name);
			 return new String (keystore.getKeyStoreUuid());
		}
		catch (KLMException e) {
			throw e;
		}
	}
	
	/**
	 * Find key.
	 *
	 * @param keystorename the keystorename
	 * @param keyAlias the key alias
	 * @param sequence the sequence
	 * @return the KLM key
	 * @throws KLMException the KLM exception
	 */
	private KLMKey findKey(String keystorename, String keyAlias, int sequence) throws KLMException {
		KLMKey criteria = new KLMKey();
		criteria.setAlias(keyAlias);
		criteria.setKeyStoreName(keystorename);
		
		Collection keys = keyOperationService.searchKeys(null, criteria);
	
		if (keys == null) {
			throw new KLMException (stringTable[12] + keyAlias);
		}	
		
		if (keys.size() != 1) {
			throw new KLMException (stringTable[11] + keyAlias);
		}
		
		return (KLMKey)keys.iterator().next();
	}

	/**
	 * Gets the key by uuid.
	 *
	 * @param uuid the uuid
	 * @return the key by uuid
	 * @throws KLMException the KLM exception
	 */
	public KLMKey getKeyByUuid(String uuid) throws KLMException {
		return keyOperationService.searchKey(null, uuid);
	}
	
	/**
	 * Gets the groups.
	 *
	 * @param name the name
	 * @return the groups
	 * @throws KLMException the KLM exception
	 */
	public Collection getGroups(String name) throws KLMException {
		return groupService.getGroups(null, GROUP_TYPE.KEY.getGroupType(), name);
	}

	/**
	 * Gets the key group names.
	 *
	 * @param name the name
	 * @return the key group names
	 * @throws KLMException the KLM exception
	 */
	public Collection getKeyGroupNames(String name) throws KLMException{
		Collection groups = groupService.getGroups(null, GROUP_TYPE.KEY.getGroupType(), name);
		List returnValue = new ArrayList();
		if (groups != null) {
			Iterator it = groups.iterator();
			while (it.hasNext()) {
				KLMGroup group = (KLMGroup)it.next();
				returnValue.add(group.getGroupName());
			}
		}
		return returnValue;
	}
	
	/**
	 * Gets the next serving key.
	 *
	 * @param groupName the group name
	 * @param deviceTypeStr the device type str
	 * @return the next serving key
	 * @throws NoKeyToServeException the no key to serve exception
	 * @throws KLMException the KLM exception
	 */
	public KLMKey getNextServingKey(String groupName, String deviceTypeStr) throws NoKeyToServeException, KLMException {
		final String methodName = stringTable[51];
		debug.entry(stringTable[0], loggerClassName, methodName, new Object[] { groupName });
		
		KLMKeyGroup groupDescription = new KLMKeyGroup();
		groupDescription.setType(GROUP_TYPE.KEY.getGroupType());
		groupDescription.setGroupName(groupName);
		KLMDeviceType deviceType = deviceService.lookupDeviceType(null, deviceTypeStr);
		if (deviceType != null) {	
			groupDescription.setDeviceType(deviceType.getInstanceId());
		} else {
			groupDescription.setDeviceType(-1);
		}
		
		KLMKeyGroup keyGroup = (KLMKeyGroup) groupService.getGroup(null, groupDescription);
		if (keyGroup == null) {
			throw new KLMException(stringTable[54]);
		}
		
		List keyIDs = keyGroup.getKeyIDs();

		if (keyIDs == null || keyIDs.size() == 0) {
			throw new KLMException(stringTable[53]);
		}

		Throwable localException = null;	
		KLMKey activeKey = null;
		
		int keyCount = 0;
		synchronized (lock) {
			// Key selection is serialized across threads; at most one pass over the group's keys
			while (true) {
				activeKey = groupService.getToBeNextKey(null, keyGroup);
				if (activeKey == null) {
					throw new KLMException(stringTable[52]);
				}
				keyCount++;

				if (activeKey.getState() == KeyState.ACTIVE || activeKey.getState() == KeyState.LIMITED_ACTIVE || keyCount >= keyIDs.size()) {
					break;
				}
			}
		}
		
		if (activeKey.getState() == KeyState.ACTIVE || activeKey.getState() == KeyState.LIMITED_ACTIVE) {
			debug.exit(stringTable[0], loggerClassName, methodName, activeKey.getAlias());
			return activeKey;
		}
		
		debug.exit(stringTable[0], loggerClassName, methodName, stringTable[50]);
		return null;	
	}
	
	/**
	 * Checks for key group.
	 *
	 * @param groupName the group name
	 * @param deviceTypeStr the device type str
	 * @return true, if successful
	 * @throws KLMException the KLM exception
	 */
	public boolean hasKeyGroup(String groupName, String deviceTypeStr) throws KLMException {
		final String methodName = stringTable[1];
		try {
			KLMKeyGroup groupDescription = new KLMKeyGroup();
			groupDescription.setType(GROUP_TYPE.KEY.getGroupType());
			groupDescription.setGroupName(groupName);
			KLMDeviceType deviceType = deviceService.lookupDeviceType(null, deviceTypeStr);
			if (deviceType != null) {	
				groupDescription.setDeviceType(deviceType.getInstanceId());
			} else {
				groupDescription.setDeviceType(-1);
			}
			
			KLMKeyGroup keyGroup = (KLMKeyGroup) groupService.getGroup(null, groupDescription);
			if (keyGroup == null) {
				return false;
			}
			return true;
		} catch (KLMException e) {
			debug.trace(stringTable[0], loggerClassName, methodName, e);
			throw e;
		}
	}

	/**
	 * Gets the key group.
	 *
	 * @param groupName the group name
	 * @param deviceTypeStr the device type str
	 * @return the key group
	 * @throws KLMException the KLM exception
	 */
	public KLMKeyGroup getKeyGroup(String groupName, String deviceTypeStr)  throws KLMException{
		final String methodName = stringTable[55];
		debug.entry(stringTable[0], loggerClassName, methodName, new Object[] {groupName, deviceTypeStr });
		try {
			KLMKeyGroup groupDescription = new KLMKeyGroup();
			groupDescription.setType(GROUP_TYPE.KEY.getGroupType());
			groupDescription.setGroupName(groupName);
			KLMDeviceType deviceType = deviceService.lookupDeviceType(null, deviceTypeStr);
			if (deviceType != null) {	
				groupDescription.setDeviceType(deviceType.getInstanceId());
			} else {
				groupDescription.setDeviceType(-1);
			}
			
			KLMKeyGroup keyGroup = (KLMKeyGroup) groupService.getGroup(null, groupDescription);
			if (keyGroup == null) {
				return null;
			}
			debug.exit(stringTable[0], loggerClassName, methodName);
			return keyGroup;
		} catch (KLMException e) {
			debug.trace(stringTable[0], loggerClassName, methodName, e);
			throw e;
		}
	}
	
	
	public String getDeviceTypeName(int deviceType) throws KLMException {
		final String methodName = stringTable[64];
		debug.entry(stringTable[0], loggerClassName, methodName);
		try {
			String deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
			KLMDeviceType type = deviceService.lookupDeviceType(null, deviceType);
			if (type != null) {	
			    deviceTypeName = type.getName();
			}
			
			debug.exit(stringTable[0], loggerClassName, methodName);
			return deviceTypeName;
		} catch (KLMException e) {
			debug.trace(stringTable[0], loggerClassName, methodName, e);
			throw e;
		}

	}
	
	public KLMDeviceType getDeviceType(String deviceType) throws KLMException {
		return deviceService.lookupDeviceType(null, deviceType);
	}

	/**
	 * Checks for active key.
	 *
	 * @param keyGroup the key group
	 * @return true, if successful
	 * @throws KLMException the KLM exception
	 */
	public boolean hasActiveKey(KLMKeyGroup keyGroup) throws KLMException {
		
		debug.entry(stringTable[0], loggerClassName, 
				stringTable[41]);
		
		if(keyGroup == null) {
			debug.trace(stringTable[0], loggerClassName, 
					stringTable[41], stringTable[39]);
			return false;
		}
		
		List keyIDs = keyGroup.getKeyIDs();

		if (keyIDs == null || keyIDs.size() == 0) {
			debug.trace(stringTable[0], loggerClassName, 
					stringTable[41], stringTable[45]);
			return false;
		}

		Throwable localException = null;
		KLMKey activeKey = null;
		
		Iterator it = keyIDs.iterator();
		while (it.hasNext()) {
			
			activeKey = keyOperationService.searchKey(null, (String)it.next());
			
			debug.trace(stringTable[0], loggerClassName, 
					stringTable[41], stringTable[43] + activeKey.getUUID()
							+ stringTable[42] + activeKey.getAlias() + stringTable[40] + 
							activeKey.getState());
			
			if (activeKey.getState() == KeyState.ACTIVE || activeKey.getState() == KeyState.LIMITED_ACTIVE) {
				debug.trace(stringTable[0], loggerClassName, 
						stringTable[41], stringTable[46] + keyGroup.getGroupName());
				return true;
			}
			
		}
		debug.exit(stringTable[0], loggerClassName, 
				stringTable[41], stringTable[44]);
		return false;
	}
	
	public boolean hasServingKey(String groupName, String deviceTypeStr) throws KLMException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {			
		debug.entry(stringTable[0], loggerClassName,
				stringTable[41]);
		KLMKeyGroup groupDescription = new KLMKeyGroup();
		groupDescription.setType(GROUP_TYPE.KEY.getGroupType());
		groupDescription.setGroupName(groupName);
		KLMDeviceType deviceType = deviceService.lookupDeviceType(null, deviceTypeStr);
		if (deviceType != null) {	
			groupDescription.setDeviceType(deviceType.getInstanceId());
		} else {
			groupDescription.setDeviceType(-1);
		}
		KLMKeyGroup keyGroup = (KLMKeyGroup) groupService.getGroup(null, groupDescription);
		if (keyGroup == null) {
			return false;
		}
		
		List keyList = keyGroup.getKeyIDs();

		if (keyList == null || keyList.size() == 0) {
			return false;
		}
		
		for (int i = 0; i < keyList.size(); i++) {
			KLMKey key = keyOperationService.searchKey(null, (String)keyList.get(i));
			if (key.getState() == KeyState.ACTIVE || key.getState() == KeyState.LIMITED_ACTIVE) {
				debug.trace(stringTable[0], loggerClassName,
						stringTable[41], stringTable[46] + groupName);
				return true;
			}
		}
	
		debug.exit(stringTable[0], loggerClassName,
				stringTable[41], stringTable[44]);
		return false;
	}

	/**
	 * Lookup device.
	 *
	 * @param serialNumber the serial number
	 * @param deviceCriteria the device criteria
	 * @return the kLM device
	 * @throws KLMException the KLM exception
	 */
	public KLMDevice lookupDevice(String serialNumber, Map<Object, Object> deviceCriteria) throws KLMException {
		
		KLMDevice device = null;
		
		if (serialNumber == null) {
			throw new KLMException(stringTable[9]);
		}
		
		byte[] data = TKLMUtil.hexStringToByteArray(serialNumber);

		String name;
		try {
			name = new String(data, stringTable[6]);
		} catch (Exception e) {
			name = new String(data);
		}
     	
		try {

			debug.trace(stringTable[4], className, 
					stringTable[60], stringTable[59]);
			
			device = (KLMDevice)deviceService.getDeviceEntry (null, name);
		
		} catch (DeviceNotFoundException e) {
			debug.trace(stringTable[4], className, 
					stringTable[60], e);
			device = null;
		} catch (KLMException e) {
			debug.trace(stringTable[4], className, 
					stringTable[60], e);
			throw e;
		} 
		
		return device;
	}

	/**
	 * Find device.
	 *
	 * @param serialNumber the serial number
	 * @return the KLM device
	 * @throws KLMException the KLM exception
	 */
	public KLMDevice findDevice(String serialNumber) throws KLMException {
		
		KLMDevice device = null;
		
		if (serialNumber == null) {
			throw new KLMException(stringTable[9]);
		}
		
		try {
			device = (KLMDevice)deviceService.getDeviceEntry (null, serialNumber);
		} catch (DeviceNotFoundException e) {
			device = null;
		} catch (KLMException e) {
			throw e;
		} 
		return device;
	}
	
	/**
	 * Delete device.
	 *
	 * @param serialNumber the serial number
	 * @throws KLMException the KLM exception
	 */
	public void deleteDevice(String serialNumber) throws KLMException {
		String methodName = stringTable[57];
		if (serialNumber == null) {
			throw new KLMException(stringTable[9]);
		}
		byte[] byteArray = TKLMUtil.hexStringToByteArray(serialNumber);
		
		String deviceName;
		try {
			deviceName = new String(byteArray, stringTable[6]);
		} catch (Exception e) {
			deviceName = new String(byteArray);
		}
     	KLMDevice device = (KLMDevice)deviceService.getDeviceEntry (null, deviceName);
		if (device == null) {
			throw new KLMException(stringTable[56], new Object[] { deviceName });
		}
		try {
			boolean deleted = deviceService.deleteDevice(null, device.getDeviceUuid());
			if (!deleted) {	
			    throw new KLMException(stringTable[56], new Object[] { deviceName });
			}
		} catch (KLMException e) {
			throw e;
		}
	}
	
	public void createDeviceAudit(Map deviceAttributeMap) throws KLMException{
		if (deviceAttributeMap == null) return;
		String wwn = (String)deviceAttributeMap.get(KeyStoreManager.wwnKey);
		if (wwn == null) {
			throw new KLMException(stringTable[9]);
		}
		KLMDeviceAudit deviceAudit = new KLMDeviceAudit();
		deviceAudit.setSerialNumber(wwn);
		deviceAudit.setDki((String)deviceAttributeMap.get(dkiKey));
		deviceAudit.setKeyAlias1((String)deviceAttributeMap.get(keyAlias1Key));
		deviceAudit.setKeyAlias2((String)deviceAttributeMap.get(keyAlias2Key));
		deviceAudit.setAttributes((String)deviceAttributeMap.get(attributesKey));
		deviceAudit.setVolumeSerialNumber((String)deviceAttributeMap.get(volumeSerialNumberKey));
		deviceAudit.setSerialNumber((String)deviceAttributeMap.get(serialNumberKey));
		deviceAudit.setWwn((String)deviceAttributeMap.get(wwnKey));
		deviceAudit.setTimeStamp((Timestamp)deviceAttributeMap.get(timeStampKey));
		deviceAudit.setDeviceTypeName((String)deviceAttributeMap.get(deviceTypeNameKey));
		try {
			dataStore.createDeviceAuditMeta(deviceAudit);
		} catch (KLMException e) {
			e.printStackTrace();
			throw e;
		}
		
	}

	/**
	 * Adds the device.
	 *
	 * @param groupName the group name
	 * @param serialNumber the serial number
	 * @param attributes the attributes
	 * @param deviceTypeString the device type string
	 * @throws KLMException the KLM exception
	 */
	// The attribute Map in this method could be null.
	public void addDevice(String groupName, String serialNumber, Map attributes, String deviceTypeString) throws KLMException {
		final String methodName = stringTable[36];
		
		debug.entry(stringTable[4], className, methodName);
		
		KLMDevice device = null;
		
		if (serialNumber == null) {
			debug.exit(stringTable[4], className, methodName, stringTable[35]);
			throw new KLMException(stringTable[9]);
		}
		
		byte[] byteArray = TKLMUtil.hexStringToByteArray(serialNumber);
		String deviceName;
		try {
			deviceName = new String(byteArray, stringTable[6]);
		} catch (Exception e) {
			deviceName = new String(byteArray);
		}
		
		debug.trace(stringTable[4], className, methodName, deviceName);
		
		debug.trace(stringTable[4], className, methodName, deviceName);

		Object [] values = new Object[attributeNames.length];
		values[1] = groupName;
        if (attributes != null)
        {
        	debug.trace(stringTable[4], className, methodName, attributes.toString());

        	X509Certificate cert = null;
		    cert = (X509Certificate)attributes.get(stringTable[30]);
		    if (cert != null) {
		       try{
		            values[0] = cert.getEncoded();
		        } catch (CertificateEncodingException e2) {
		        	throw new KLMException(stringTable[37], new Object[] { serialNumber });
		        }
		    }
		    for (int i = 2; i < attributeNames.length; i++) {
		    	values[i] = (String)attributes.get(attributeNames[i]);
		    }    		    
        }
		
         
		try {
			device = (KLMDevice)deviceService.getDeviceEntry (null, deviceName);
		
		} catch (DeviceNotFoundException e) {
			device = null;
		} 
		
		if (device == null) { 
			deviceService.addDevice(null, deviceName, deviceTypeString, attributeNames, values);
		}

		debug.exit(stringTable[4], methodName, className);
	}	
    
	/**
	 * Update device attribute.
	 *
	 * @param serialNumber the serial number
	 * @param name the name
	 * @param value the value
	 * @throws KLMException the KLM exception
	 */
	public void updateDeviceAttribute(String serialNumber, String name, Object value) throws KLMException {
		final String methodName = stringTable[61];
		
		if (serialNumber == null) {
			debug.entry(stringTable[4], className, methodName, new Object[] { stringTable[23] });
			throw new KLMException(stringTable[9]);
		}
		
		byte[] data = TKLMUtil.hexStringToByteArray(serialNumber);
		String deviceName;
		try {
			deviceName = new String(data, stringTable[6]);
		} catch (Exception e) {
			deviceName = new String(data);
		}
		debug.entry(stringTable[4], className, methodName, new Object[] { deviceName, name });
		
		Object [] values = new Object[1];
		String [] names = new String[1];
		names[0] = name;
	    if (name.equals(stringTable[22]) && value != null)  {
	    	X509Certificate cert = (X509Certificate)value;
	    	try{
                 values[0] =  cert.getEncoded();
	    	} catch (CertificateEncodingException e2) {
	    		throw new KLMException(stringTable[21], new Object[] { serialNumber });
	    	}
	    } else if (name.equals(stringTable[20]) && value != null) {
		    	values[0]  = (String)value;	    	
	    } else {
	     	values[0]  = value;
	    }

		
		KLMDevice device = (KLMDevice)deviceService.getDeviceEntry (null, deviceName);
		if (device == null) {
			throw new KLMException(stringTable[19], new Object[] { deviceName });
		}
		deviceService.updateDevice(null, device.getDeviceUuid(), names, values);

		debug.exit(stringTable[4], className, methodName);
	}
	
	/**
	 * Update device.
	 *
	 * @param serialNumber the serial number
	 * @param names the names
	 * @param values the values
	 * @throws KLMException the KLM exception
	 */
	public void updateDevice(String serialNumber, String [] names, Object [] values) throws KLMException {
		final String methodName = stringTable[27];
		
		for (int i = 0; i < names.length; i++) {
			debug.trace(stringTable[4], className, methodName, stringTable[26] + names[i] + stringTable[25] + values[i]);
		}
		
		if (serialNumber == null) {
			debug.entry(stringTable[4], className, methodName, new Object[] { stringTable[23] });
			throw new KLMException(stringTable[9]);
		}
		
		byte[] data = TKLMUtil.hexStringToByteArray(serialNumber);
		String deviceName;
		try {
			deviceName = new String(data, stringTable[6]);
		} catch (Exception e) {
			deviceName = new String(data);
		}
		debug.entry(stringTable[4], className, methodName, new Object[] { deviceName, names.length });

		Object [] _values = new Object[values.length];
		if (names.length != values.length) {
			throw new KLMException(stringTable[24]);
		}
	    for (int i = 0; i < names.length; i++) {
			if (names[i].equals(stringTable[22]) && values[i] != null) {
		        X509Certificate cert = (X509Certificate)values[i];
		        try{
		        	_values[i] = cert.getEncoded();
		        } catch (CertificateEncodingException e2) {
			        throw new KLMException(stringTable[21], new Object[] { serialNumber });
		        }
			} else if (names[i].equals(stringTable[20]) && values[i] != null) {
	    	    _values[i]  = (String)values[i];	    	
			} else {
				_values[i]  = values[i];
			}
	    }

		KLMDevice device = (KLMDevice)deviceService.getDeviceEntry (null, deviceName);
		if (device == null) {
			throw new KLMException(stringTable[19], new Object[] { deviceName });
		}
    	deviceService.updateDevice(null, device.getDeviceUuid(), names, _values);
		debug.exit(stringTable[4], className, methodName);
	}
	
	/**
	 * Removes the device.
	 *
	 * @param serialNumber the serial number
	 * @param deviceTypeStr the device type str
	 * @throws KLMException the KLM exception
	 */
	public void removeDevice(String serialNumber, String deviceTypeStr) throws KLMException {
		deleteDevice(serialNumber);
	}

	public String getDeviceTypeAttribute(String attributeName, int deviceType) throws KLMException {
		String attributeValue = null;
		Properties attributes = deviceService.getDeviceTypeAttributes(null, deviceType);
		if (attributes != null) {
			attributeValue = attributes.getProperty(attributeName);
		}
		return attributeValue;
	}
	
	/**
	 * Adds the machine.
	 *
	 * @param machineId the machine id
	 * @param machineDescription the machine description
	 * @throws KLMException the KLM exception
	 */
	public void addMachine(String machineId, String machineDescription) throws KLMException {
 		
		final String methodName = stringTable[10];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (machineId == null) {
			debug.exit(stringTable[4], className, methodName, stringTable[8]);
			throw new KLMException(stringTable[9]);
		}
		
		debug.trace(stringTable[4], className, methodName, machineId);
	
		machineIdentityService.addMachine(null, machineId, null, machineDescription);
		
		debug.exit(stringTable[4], methodName, className);
	}
	
	/**
	 * Find machine.
	 *
	 * @param deviceSerialNumber the device serial number
	 * @param machineDescription the machine description
	 * @return the kLM machine identifier
	 * @throws KLMException the KLM exception
	 */
	public KLMMachineIdentifier findMachine(String deviceSerialNumber, String machineDescription) throws KLMException {
 		
		final String methodName = stringTable[49];
		
		KLMMachineIdentifier device = null;
		
		debug.entry(stringTable[4], className, methodName);
		
		if (deviceSerialNumber == null) {
			debug.exit(stringTable[4], className, methodName, stringTable[8]);
			throw new KLMException(stringTable[9]);
		}
		
		debug.trace(stringTable[4], className, methodName, deviceSerialNumber);
		
		Collection machines = machineIdentityService.listMachines(null, machineDescription);
		
		if (machines != null && !machines.isEmpty()) {
			Iterator it = machines.iterator();
			while (it.hasNext()) {
				KLMMachineIdentifier machine = (KLMMachineIdentifier)it.next();	
				debug.trace(stringTable[4], className, methodName, 
						stringTable[48] + machine.getMachineID() + "" + deviceSerialNumber);
				if (machine.getMachineID().equalsIgnoreCase(deviceSerialNumber)) {
					debug.trace(stringTable[4], className, methodName, 
							stringTable[47] + machine.getMachineID() + "" + deviceSerialNumber);
					return machine;
				}
			}
		} else {
			debug.exit(stringTable[4], methodName, className);
			return null;
		}
		
		return device;
	}
	
	/**
	 * Checks if is machine affinity.
	 *
	 * @param deviceUuid the device uuid
	 * @param machineID the machine id
	 * @param machineUuid the machine uuid
	 * @return true, if is machine affinity
	 * @throws KLMException the KLM exception
	 */
	public boolean isMachineAffinity(String deviceUuid, String machineID, String machineUuid) throws KLMException {
 		
		final String methodName = stringTable[10];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (deviceUuid == null || (machineID == null && machineUuid == null)) {
			debug.exit(stringTable[4], className, methodName, stringTable[2]);
			throw new KLMException(stringTable[7]);
		}
		
		debug.trace(stringTable[4], className, methodName, machineID);
	
		return machineIdentityService.isMachineAffinity(null, deviceUuid, machineID, machineUuid);
	}
	
	/**
	 * Checks if is relationship pending.
	 *
	 * @param deviceUuid the device uuid
	 * @param machineID the machine id
	 * @param machineUuid the machine uuid
	 * @return true, if is relationship pending
	 * @throws KLMException the KLM exception
	 */
	public boolean isRelationshipPending(String deviceUuid, String machineID, String machineUuid) throws KLMException {
 		
		final String methodName = stringTable[10];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (deviceUuid == null || (machineID == null && machineUuid == null)) {
			debug.exit(stringTable[4], className, methodName, stringTable[2]);
			throw new KLMException(stringTable[7]);
		}
		
		debug.trace(stringTable[4], className, methodName, machineID);
	
		return machineIdentityService.isRelationshipPending(null, deviceUuid, machineID, machineUuid);
	}
	
	/**
	 * Find pending device.
	 *
	 * @param deviceSerialNumber the device serial number
	 * @param machineId the machine id
	 * @return the kLM device
	 * @throws KLMException the KLM exception
	 */
	public KLMDevice findPendingDevice(String deviceSerialNumber, String machineId) throws KLMException {
 		
		final String methodName = stringTable[5];
		
		debug.entry(stringTable[4], className, methodName);
		
		KLMDevice device = null;
		
		if (deviceSerialNumber == null) {
			debug.exit(stringTable[4], className, methodName, stringTable[2]);
			throw new KLMException(stringTable[7]);
		}
		
		byte[] byteArray = TKLMUtil.hexStringToByteArray(deviceSerialNumber);
		String str;
		try {
			str = new String(byteArray, stringTable[6]);
		} catch (Exception e) {
			str = new String(byteArray);
		}
		deviceSerialNumber = str;
		
		debug.trace(stringTable[4], className, methodName, deviceSerialNumber);
		
		Collection devices = pendingAutoService.listPendingDevices(null, machineId);
		
		if (devices != null && !devices.isEmpty()) {
			debug.trace(stringTable[4], className, methodName, stringTable[3]);
			Iterator it = devices.iterator();
			while (it.hasNext()) {
				device = (KLMDevice)it.next();	
				if (device.getSerialNumber().equalsIgnoreCase(deviceSerialNumber)) {
					return device;
				}
			}
		} else {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Checks if is pending machine device.
	 *
	 * @param deviceSerialNumber the device serial number
	 * @return true, if is pending machine device
	 * @throws KLMException the KLM exception
	 */
	public boolean isPendingMachineDevice(String deviceSerialNumber) throws KLMException {
 		
		final String methodName = stringTable[38];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (deviceSerialNumber == null) {
			debug.exit(stringTable[4], className, methodName, stringTable[2]);
			throw new KLMException(stringTable[7]);
		}
		
		byte[] byteArray = TKLMUtil.hexStringToByteArray(deviceSerialNumber);
		String str;
		try {
			str = new String(byteArray, stringTable[6]);
		} catch (Exception e) {
			str = new String(byteArray);
		}
		deviceSerialNumber = str;
		
		debug.trace(stringTable[4], className, methodName, deviceSerialNumber);

		Collection machineDevices = pendingAutoService.listPendingMachineDevices(null);

		if (machineDevices != null && !machineDevices.isEmpty()) {
			Iterator it = machineDevices.iterator();
			while (it.hasNext()) {
				KLMMachineDevice machineDevice = (KLMMachineDevice)it.next();	
				KLMDevice device = machineDevice.getDevice();
				KLMMachineIdentifier machine = machineDevice.getMachineID();
				if (device != null && machine != null && device.getSerialNumber().equalsIgnoreCase(deviceSerialNumber)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}	
	}
	
	/**
	 * Accept pending device.
	 *
	 * @param deviceUuid the device uuid
	 * @throws KLMException the KLM exception
	 */
	public void acceptPendingDevice(String deviceUuid) throws KLMException {
 		
		final String methodName = stringTable[63];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (deviceUuid == null) {
			debug.exit(stringTable[4], className, methodName, stringTable[2]);
			throw new KLMException(stringTable[7]);
		}
		
		debug.trace(stringTable[4], className, methodName, deviceUuid);
		
		pendingAutoService.acceptPendingDevice(null, deviceUuid, null, null);
	}
	
	/**
	 * Adds the device to machine.
	 *
	 * @param deviceUuid the device uuid
	 * @param machineID the machine id
	 * @param machineUuid the machine uuid
	 * @param accept the accept
	 * @throws KLMException the KLM exception
	 */
	public void addDeviceToMachine(String deviceUuid, String machineID, String machineUuid, boolean accept) throws KLMException {
 		
		final String methodName = stringTable[10];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (deviceUuid == null || (machineID == null && machineUuid == null)) {
			debug.exit(stringTable[4], className, methodName, stringTable[2]);
			throw new KLMException(stringTable[7]);
		}
		
		debug.trace(stringTable[4], className, methodName, machineID);
	
		boolean result = machineIdentityService.isMachineAffinity(null, deviceUuid, machineID, machineUuid);
		
		if (!result) {
			machineIdentityService.addDevice(null, deviceUuid, machineID, machineUuid, accept, true);
		}
	}	
	
	/**
	 * Accept pending machine device.
	 *
	 * @param deviceUuid the device uuid
	 * @param machineID the machine id
	 * @param machineUuid the machine uuid
	 * @return the int
	 * @throws KLMException the KLM exception
	 */
	public int acceptPendingMachineDevice(String deviceUuid, String machineID, String machineUuid) throws KLMException {
 		
		final String methodName = stringTable[58];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (deviceUuid == null || (machineID == null && machineUuid == null)) {
			debug.exit(stringTable[4], className, methodName, stringTable[2]);
			throw new KLMException(stringTable[7]);
		}
		
		debug.trace(stringTable[4], className, methodName, machineID);
	
		boolean result = machineIdentityService.isMachineAffinity(null, deviceUuid, machineID, machineUuid);
		
		if (result) {
			KLMDevice device = new KLMDevice();
			device.setDeviceUuid(deviceUuid);
			
			String machineUuidToUse = null;
			KLMMachineIdentifier machine = new KLMMachineIdentifier();
			if (machineID != null) {
				machine.setMachineID(machineID);
				machineUuidToUse = machineID;
			}
			if (machineUuid != null) {
				machine.setMachineText(machineUuid);
				machineUuidToUse = machineUuid;
			}
			
			KLMMachineDevice machineDevice = new KLMMachineDevice();
			machineDevice.setDevice(device);
			machineDevice.setMachineID(machine);
			String machineDeviceUuidStr = deviceUuid + "" + machineUuidToUse;
			machineDevice.setMachineDeviceUuid(machineDeviceUuidStr);

			return pendingAutoService.acceptPendingMachineDevice(null, machineDevice, machineDeviceUuidStr);
			
		} else {
			return -1;
		}
	}
	
	/**
	 * Update group.
	 *
	 * @param groupName the group name
	 * @param name the name
	 * @param sequence the sequence
	 * @param keystorename the keystorename
	 * @throws KLMException the KLM exception
	 */
	public void updateGroup(String groupName, String name, int sequence, String keystorename) throws KLMException {
		final String methodName = stringTable[13];
		
		debug.entry(stringTable[4], className, methodName);
		
		if (groupName == null) {
			throw new KLMException(stringTable[17], new Object [] { stringTable[16] });
		}
		if (name == null) {
			throw new KLMException(stringTable[17], new Object [] { stringTable[15] });
		}
		if (keystorename == null) {
			throw new KLMException(stringTable[17], new Object [] { stringTable[14] });
		}
		
		KLMKey key = findKey(keystorename, name, sequence);

		KLMKeyGroup group = new KLMKeyGroup();
		group.setGroupName(groupName);
		group.setLastActiveMember(key.getUUID());
	
		groupService.updateGroupEntry(null, null, group);
		
		debug.exit(stringTable[4], className, methodName);
	}

	/**
	 * Decodes an obfuscated string literal by XOR with a repeating five-value mask.
	 *
	 * @param encoded the encoded literal
	 * @return the decoded, interned string
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 73;
					break;
				case 1:
					mask = 87;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 124;
					break;
				default:
					mask = 66;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/** The decoded string table. */
	private static final String[] stringTable;
	
    static
    {
		String[] table = new String[66];
		table[0] = decode("");
		table[1] = decode("");
		table[2] = decode("");
		table[3] = decode("");
		table[4] = decode("");
		table[5] = decode("");
		table[6] = decode("");
		table[7] = decode("");
		table[8] = decode("");
		table[9] = decode("");
		table[10] = decode("");
		table[11] = decode("");
		table[12] = decode("");
		table[13] = decode("");
		table[14] = decode("");
		table[15] = decode("");
		table[16] = decode("");
		table[17] = decode("");
		table[18] = decode("");
		table[19] = decode("");
		table[20] = decode("");
		table[21] = decode("");
		table[22] = decode("");
		table[23] = decode("");
		table[24] = decode("");
		table[25] = decode("");
		table[26] = decode("");
		table[27] = decode("");
		table[28] = decode("");
		table[29] = decode("");
		table[30] = decode("");
		table[31] = decode("");
		table[32] = decode("");
		table[33] = decode("");
		table[34] = decode("");
		table[35] = decode("");
		table[36] = decode("");
		table[37] = decode("");
		table[38] = decode("");
		table[39] = decode("");
		table[40] = decode("");
		table[41] = decode("");
		table[42] = decode("");
		table[43] = decode("");
		table[44] = decode("");
		table[45] = decode("");
		table[46] = decode("");
		table[47] = decode("");
		table[48] = decode("");
		table[49] = decode("");
		table[50] = decode("");
		table[51] = decode("");
		table[52] = decode("");
		table[53] = decode("");
		table[54] = decode("");
		table[55] = decode("");
		table[56] = decode("");
		table[57] = decode("");
		table[58] = decode("");
		table[59] = decode("");
		table[60] = decode("");
		table[61] = decode("");
		table[62] = decode("");
		table[63] = decode("");
		table[64] = decode("");
		table[65] = decode("");
		stringTable = table;
	}
	
}
