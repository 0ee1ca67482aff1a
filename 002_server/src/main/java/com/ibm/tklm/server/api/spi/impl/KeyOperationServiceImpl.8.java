package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;

public class KeyOperationServiceImpl extends KeyOperationServiceSpi {
    private DataStoreLocal store = null;
    private KMIPDataStoreLocal kmipStore = null;
    private static String className = KeyOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();

    private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");

    private AuthorizationService authService = null;

    /**
     * Checks Key_List permission against the group's device type before anything else, so a caller
     * without rights fails even when numOfKeys is 0.
     */
    public List getKeysInGroup(KLMUserSession ks,String groupUUID, String prefix, int numOfKeys) throws KLMException {
        debug.trace("klmapi", className, "getKeysInGroup", "group uuid=" + groupUUID + ", prefix=" + prefix + ", num of keys=" + Integer.toString(numOfKeys));
        //check the permission
        int deviceType=APIUtil.getDataStore().lookupGroup(groupUUID).getDeviceType();
        KLMDeviceType devType=new KLMDeviceType();
        devType.setInstanceId(deviceType);
    	KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(devType);
        authService.checkPermission(ks, KLMOperation.Key_List,devTypObj);

        // Zero requested keys returns an empty list without querying the store, but only after the
        // permission check has passed.
        if (numOfKeys == 0) {
            return new ArrayList(0);
        }

        return store.searchKeysInGroup(groupUUID, prefix, numOfKeys);
    }

    /**
     * Paged variant: same permission rule as above, with startIndex, date sort order and a
     * CountHolder passed through to the store.
     */
    public List getKeysInGroup(KLMUserSession ks,String groupUUID, String prefix, int startIndex,int numOfKeys, boolean isSortedByDateASC, CountHolder holder) throws KLMException {
        debug.trace("klmapi", className, "getKeysInGroup", "group uuid=" + groupUUID +
                ", prefix=" + prefix + ", num of keys=" + Integer.toString(numOfKeys));
        //check the permission
        int deviceType=APIUtil.getDataStore().lookupGroup(groupUUID).getDeviceType();
        KLMDeviceType devType=new KLMDeviceType();
        devType.setInstanceId(deviceType);
    	KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(devType);
        authService.checkPermission(ks, KLMOperation.Key_List,devTypObj);
        // The zero-count shortcut comes after the permission check here too.
        if (numOfKeys == 0) {
            return new ArrayList(0);
        }


        return store.searchKeysInGroup(groupUUID, prefix, startIndex, numOfKeys, isSortedByDateASC, holder);
    }

    public KeyOpStatus generateKey(KLMUserSession ks, String keySpec, KLMTemplate template, KLMKeyStore ksInfo)
            throws KLMException {
        // Template-based generation is not supported by this service.
        throw new UnsupportedOperationException();
    }

    /**
     * Validates type, permission and aliases, rejects duplicate aliases, generates all key
     * material up front, then stores the batch under the backup/restore read lock (plus the group
     * read lock when a group is given).
     */
    public KeyOpStatus generateKey(KLMUserSession ks, String keyType, String groupId, String aliasP, KLMKeyStore ksInfo)
            throws KLMException {
        debug.entry("klmapi", className, "generateKey");

        // A missing key type is audited as a failed addKeyStoreEntry before it is thrown, as every
        // failure below is.
        if (keyType == null) {
            KLMException ex = new KLMException("CTGKM0514E");
            APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
            throw ex;
        }

        // Device types are looked up by upper-cased name, so the key type is matched
        // case-insensitively.
        keyType = keyType.toUpperCase();

        APIUtil.validateSecretKeyUsage(keyType);
        KLMDeviceType keyType_ = APIUtil.getDataStore().lookupDeviceType(keyType);
        int type=keyType_.getInstanceId();
        //check the permission
        KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(keyType_);
        authService.checkPermission(ks, KLMOperation.Key_Create,devTypObj);

        KLMDeviceType ktype = APIUtil.validateSecretKeyUsage(keyType);

        if (aliasP == null) {
            KLMException ex = new KLMException("CTGKM0560E", new Object[]{pr.getString("CTGKM0512I")});
            APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
            throw ex;
        }

        // parseAlias may yield several aliases, one per key in the batch.
        String[] _aliasArray = parseAlias(aliasP);
        for (int i=0; i<_aliasArray.length; i++) {
            debug.trace("klmapi", className, "generateKey", "get alias[" + i + "] = " + _aliasArray[i]);
        }

        // The 12-character limit applies only when aliasP is a single alias.
        if (isAlias(aliasP) && _aliasArray[0].length() > 12) {
            // a single alias cannot be more than 12 characters
            KLMException ex = new KLMException("CTGKM0595E");
            APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
            throw ex;
        }

        KLMKeyStore _keyStore = APIUtil.getKeyStore(store, ksInfo);

        // Every alias is checked against the key store before any key is built, so a single
        // duplicate rejects the whole batch.
        for (int s=0; s<_aliasArray.length; s++) {
            String existAlias = APIUtil.getExistingAlias(store, _keyStore , _aliasArray[s]);
            if (existAlias != null) {
                // a duplicate alias
                KLMException ex = new KLMException("CTGKM0596E",
                        new Object[]{existAlias, _keyStore.getKeyStoreName()});
                APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, _keyStore.getKeyStoreName(), ex);
                throw ex;
            }
        }

        // Length and algorithm are read from the first key, and material for the whole batch is
        // generated from them, so all keys in the batch share them.
        KLMKey[] keys = constructKLMKeys(_aliasArray, _keyStore , ktype.getInstanceId());

        int keyLen = keys[0].getLength();
        String alg = keys[0].getAlgorithm();
        // Key material is generated before any lock is taken, which keeps the locked section
        // short.
        SecretKey[] keyMaterials = doGenBatchSecretKey(keys.length, alg, keyLen, _keyStore);

        KeyOpStatus keyStatus = null;

        debug.trace("KLMLOCKS", className, "generateKey", "acquire locks");
        // With no group only the backup/restore read lock is needed. With a group, the group read
        // lock is taken as well so the group cannot change while keys are added to it.
        if (groupId == null)
            KLMLock.backupRestoreReadLock.tryLock();
        else {
            //groupId != null is a user defined group. Let's take a group read lock.
            KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.groupReadLock});
        }
        try {
            // The group must exist. This check runs inside the lock so the group cannot be removed
            // between the check and genKeys.
            if (groupId != null) {
                GroupServiceImpl gs = new GroupServiceImpl();
                KLMKeyGroup group_ = new KLMKeyGroup();
                group_.setUuid(groupId);
                KLMGroup keyGroup = gs.getGroup(group_);
                if (keyGroup == null) {
                    KLMException ex = new KLMException("CTGKM0562E", new Object[]{groupId});
                    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", aliasP, ksInfo.toString(), ex);
                    throw ex;
                }
                debug.trace("klmapi", className, "generateKey", "found the group " + keyGroup);
            }
            for (int i = 0; i < keys.length; i++) {
                keys[i].setKeyMaterial(keyMaterials[i]);
                if (groupId != null) {
                    ArrayList groups = new ArrayList();
                    groups.add(groupId);
                    keys[i].setKeyGroupIDs(groups);
                }
                // -1 means no device type was resolved, and the key keeps its own.
                if(type!=-1)
                	keys[i].setDeviceType(type);

            }

            keyStatus = genKeys(keys, _keyStore , groupId);

        } finally {
            debug.trace("KLMLOCKS", className, "generateKey", "release locks");
            // Locks are released in reverse order of acquisition, group lock first.
            if (groupId == null)
                KLMLock.backupRestoreReadLock.unlock();
            else
                KLMLock.unlock(new KLMLock[] { KLMLock.groupReadLock, KLMLock.backupRestoreReadLock});
        }
        debug.exit("klmapi", className, "generateKey");
        return keyStatus;
    }

    /**
     * Lists keys in a key store, limited to one named device type or else to every device type the
     * caller may list.
     */
    public List getKeysInStore(KLMUserSession ks, String ksUUID, String keyType,  Integer keyState, String prefix,int numOfKeys, String deviceType) throws KLMException {
         debug.entry("klmapi", className, "getKeysInStore key type=" + keyType + ", key state=" + keyState + ", prefix=" + prefix + "numOfKeys=" + numOfKeys+" device type="+deviceType);

        int[] state = null;
        // A null or negative keyState means no state filter.
        if (keyState != null)
            if (keyState > -1) {
                state = new int[1];
                state[0] = keyState;
            }

        String []objectTypes =null;

        Collection deviceTypes=new ArrayList();
        // A named device type is permission-checked directly, and a failure throws.
        if(deviceType != null){//if user explicitly mentions the devicetype, checkpermissions
        	KLMDeviceType devType=new KLMDeviceType();
        	devType.setName(deviceType);
        	KLMDeviceTypeObject devTypObj=new KLMDeviceTypeObject(devType);
    		authService.checkPermission(ks, KLMOperation.Key_List,devTypObj);
    		deviceTypes.add(deviceType);
        }
        else{ //if devicetype param is not passed then populate the device types that user has permissions to.)
        	Collection accessibleDeviceTypes=authService.getAccessibleResources(ks, KLMOperation.Key_List);
        	// Returns null, not an empty list, when the caller can list no device type at all.
        	if(accessibleDeviceTypes ==null || accessibleDeviceTypes.isEmpty())
        		return null;
        	for(Object obj_: accessibleDeviceTypes){
        		KLMDeviceTypeObject dtobj=(KLMDeviceTypeObject)obj_;
        		deviceTypes.add(dtobj.getDeviceType().getName());
        	}
        }

        // The zero-count shortcut is taken only after permissions are resolved.
        if (numOfKeys == 0) {
            return new ArrayList(0);
        }

        // Only "secretkey" and "privatekey" are accepted, in any letter case. A null keyType
        // leaves object types unfiltered.
        if(keyType!=null){
	        if(keyType.equalsIgnoreCase("secretkey")){
	    		objectTypes =new String[1];
	    		objectTypes[0]=ObjectType.ObjectTypes.SYMMETRIC_KEY.name();
	    	}else if(keyType.equalsIgnoreCase("privatekey")){
	    		objectTypes =new String[1];
	    		objectTypes[0]=ObjectType.ObjectTypes.PRIVATE_KEY.name();
	    	}else{
	    		throw new KLMException("CTGKM0742E", new Object[]{keyType});
	    	}
        }

		Collection deviceTypeList=APIUtil.getDeviceTypeList(deviceTypes);
		debug.trace("klmapi", className, "getKeysInStore(KLMUserSession, String, String, String, String, String)", "accessible keys' device types are"+deviceTypeList);
		String[]deviceTypeArray=(String[]) deviceTypeList.toArray(new String[0]);
        List result = store.searchKeysInKeyStoreUsingAliasPattern(ksUUID, prefix, state, objectTypes,numOfKeys,deviceTypeArray);

        debug.exit("klmapi", className, "getKeysInStore");

        return result;
    }

    /**
     * Checks op once per distinct device type found on the keys. For a key with several device
     * types, only the types whose parallel alias equals keyStoreName (ignoring case) are checked.
     * The aliases and device types lists are indexed together.
     */
    private void checkPermission(KLMUserSession ks, KLMKey[] keys, String keyStoreName, KLMOperation op)
    throws KLMAuthorizationException {
    	//let's keep track of the deviceTypes that have been authenticated
    	ArrayList authenticatedDeviceTypes=new ArrayList();
    	for (int i=0; i<keys.length; i++) {
    		List keyDeviceTypes = keys[i].getDeviceTypes();
    		if(keyDeviceTypes.size() == 1){
    			KLMDeviceType dType=new KLMDeviceType();
    			Integer typInstanceId=(Integer)keyDeviceTypes.get(0);
    			dType.setInstanceId(typInstanceId);
    			KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
    			// Skips device types already authorized earlier in this call.
    			if(authenticatedDeviceTypes.indexOf(typInstanceId)<0){
    				this.authService.checkPermission(ks, op,obj);
    				authenticatedDeviceTypes.add(typInstanceId);
    			}
    		} else{	// keys with more than one device type
    			for(int j=0;j<keyDeviceTypes.size();j++){
    				if(keyStoreName.equalsIgnoreCase((String) keys[i].getAliases().get(j))){
    					KLMDeviceType dType=new KLMDeviceType();
    					Integer typInstanceId=(Integer)keyDeviceTypes.get(j);
    					dType.setInstanceId(typInstanceId);
    					KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
    					if(authenticatedDeviceTypes.indexOf(typInstanceId)<0){
    						this.authService.checkPermission(ks, op,obj);
    						authenticatedDeviceTypes.add(typInstanceId);
    					}
    				}
    			}
    		}
    	}
    }

    private void checkImportPermission(KLMUserSession ks, KLMKey[] keys, String keyStoreName)
    		throws KLMAuthorizationException {
    	checkPermission(ks, keys, keyStoreName, KLMOperation.Key_Import);
    }

    private void checkExportPermission(KLMUserSession ks, KLMKey[] keys, String keyStoreName)
    		throws KLMAuthorizationException {
    	checkPermission(ks, keys, keyStoreName, KLMOperation.Key_Export);
    }

    // check KLMOperation  Key_List

	private KLMKey checkSearchPermission(KLMUserSession ks,	KLMKey keyFound) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "checkSearchPermission, key is"+keyFound);
		List keyDeviceTypes=keyFound.getDeviceTypes();
		debug.trace("klmapi", className, "checkSearchPermission", "key device types are"+keyDeviceTypes);
		debug.trace("klmapi", className, "checkSearchPermission", "key aliases are"+keyFound.getAliases());
		debug.trace("klmapi", className, "checkSearchPermission", "keystore names are"+keyFound.getKeyStoreNames());
		// A key with no device type is treated as a destroyed object, so DestroyedObj_List
		// permission is required instead of Key_List.
		if( (keyDeviceTypes ==null ) || (keyDeviceTypes.isEmpty())){
			this.authService.checkPermission(ks, KLMOperation.DestroyedObj_List, null);
			return keyFound;
		}

		// A single device type must be permitted, or the authorization exception propagates.
		if(keyDeviceTypes.size() == 1){
			KLMDeviceType dType=new KLMDeviceType();
			dType.setInstanceId((Integer) keyDeviceTypes.get(0));
			KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
			this.authService.checkPermission(ks, KLMOperation.Key_List,obj);
		} else{	// keys with more than one device type

			// With several device types, the key is narrowed to the entries the caller may list.
			// Aliases, store uuids and device types stay aligned by index. The exception is thrown
			// only if no entry is permitted.
			KLMAuthorizationException lastException = null;
			ArrayList<String> aliasList = new ArrayList<String>();
			ArrayList<Integer> deviceTypesList = new ArrayList<Integer>();
			ArrayList<String> keyStoreNamesList = new ArrayList<String>();
			ArrayList<String> keyStoreUuidsList = new ArrayList<String>();
			for(int j=0;j<keyDeviceTypes.size();j++){
				KLMDeviceType dType=new KLMDeviceType();
				dType.setInstanceId((Integer) keyDeviceTypes.get(j));
				KLMDeviceTypeObject obj=new KLMDeviceTypeObject(dType);
				try {
					this.authService.checkPermission(ks, KLMOperation.Key_List,obj);
					aliasList.add((String)keyFound.getAliases().get(j));
					keyStoreNamesList.add((String) keyFound.getKeyStoreNames().get(0));
					keyStoreUuidsList.add((String) keyFound.getKeyStoreUuids().get(j));
					deviceTypesList.add((Integer) keyFound.getDeviceTypes().get(j));
				} catch (KLMAuthorizationException kaEx) {
					lastException = kaEx;
				}
			}
			// No permitted entry: rethrow the last denial, so the caller sees an authorization
			// failure rather than a filtered-out key.
			if (aliasList.isEmpty()) {
				debug.exit("klmapi", className, "checkSearchPermission, key is"+keyFound);
				throw lastException;
			}
			// The key is modified in place, and the same object is returned.
			keyFound.setAliases(aliasList);
			keyFound.setKeyStoreNames(keyStoreNamesList);
			keyFound.setDeviceTypes(deviceTypesList);
			keyFound.setKeyStoreUuids(keyStoreUuidsList);
		}
		debug.exit("klmapi", className, "checkSearchPermission, key is"+keyFound);
		return keyFound;
	}

	public int countDevicesReferencingKey(KLMUserSession ks, KLMKey key) throws KLMException {
	  	debug.entry("klmapi", className,"countDevicesReferencingKey()");
	  	try {
	       int rc = 0;
	       String keyId = key.getAlias();
	       int kmipDeviceType = key.getDeviceType();
	       return APIUtil.getDataStore().countDevicesReferencingKey(keyId, kmipDeviceType);
	     } catch (KLMException kex) {
	       debug.exit("klmapi", className,"countDevicesReferencingKey","Error searching devices for key: "+kex.getMessage());
	       throw kex;
	     } finally {
	        debug.exit("klmapi", className,"countDevicesReferencingKey()");
	    }
	  }

	/**
	 * Looks the key up by UUID, applies search permission filtering, then attaches key material
	 * unless the key is destroyed.
	 */
	public KLMKey getKeyWithKeyMaterial(KLMUserSession ks, String uuid) throws KLMException {
        debug.entry("klmapi", className, "getKeyWithKeyMaterial");

        KLMKey keyFound = null;
        try {
        	keyFound=kmipStore.getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
        } catch (TklmDataStoreException searchEx) {
        	debug.trace("klmapi", className, "searchKey(String)", searchEx);
        	authService.getAccessibleResources(ks,KLMOperation.Key_List);
			throw searchEx;
		}
		if(keyFound != null ){
			// check for permissions before the key material is retrieved
			debug.trace("klmapi", className, "getKeyWithKeyMaterial(KLMUserSession user, String UUID)", keyFound.toString());
			// Permission is checked before any key material is read.
			keyFound=checkSearchPermission(ks,keyFound);
        	int ks_state = keyFound.getState();
			// Destroyed keys are returned without key material.
			if(ks_state == KeyState.DESTROYED || ks_state==KeyState.DESTROYED_COMPROMISED)
				return keyFound;
		}
		String ks_name_ = keyFound == null ? null : keyFound.getKeyStoreName();

		// Both a missing key and a key without a key store name are reported as item not found.
		if(ks_name_ == null)
 			throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuid});

		this.store.getKeyStoreMeta(ks_name_);

		KLMKey[] outKey = this.store.getKeyMaterialByAlias(keyFound.getAlias(), keyFound.getObjectType().getObjectType());

		KLMKey keyWithKeyMaterial = null;
		// Only the first match returned by the alias lookup is used.
		if (outKey != null && outKey.length > 0)
			keyWithKeyMaterial = outKey[0];

		if(keyWithKeyMaterial == null)
			throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuid});

			keyFound.setKeyMaterial(keyWithKeyMaterial.getKeyMaterial());
		//logic only for PKCS#11 interface
		//dont reset Fresh_simulation attribute if get call is from KMIP interface or if a key is not fresh in PKCS#11 interface.
			if(!(ks instanceof KMIPUserSession) && keyFound.getFreshYesNo()){
				CustomServer attr = new CustomServer(Attribute.Types.FRESH_SIMULATION.getName(), "false");
				kmipStore.modifyAttribute(keyFound.getObjectType().getObjectType(), uuid, attr);
			}
        debug.exit("klmapi", className, "getKeyWithKeyMaterial");
        return keyFound;
	}

	 @Override
	    public KLMKey register(KLMUserSession ses, ObjectType.ObjectTypes objType, java.security.Key keyMaterial, int keyLength,  Attribute[] attributes,
	                                 Name[] names, KLMKeyStore ks_meta, String tokenId, ArrayList<Attribute> paramList, byte[] nonce)
	    	                  throws KLMException {
	        debug.entry("klmapi", className, "register(KLMUserSession, Key, Attribute[], String[], KLMKeyStore, String)");
	        KLMKey k = (KLMKey) createRegisterCryptoObject(ses,keyMaterial, keyLength,attributes, names, ks_meta, tokenId, OperationType.REGISTER.ordinal(),objType, paramList, nonce);
	        debug.exit("klmapi", className, "register(KLMUserSession, Key, Attribute[], String[], KLMKeyStore, String)");
	        return k;
	    }

	 public SecretData registerSecretData(KLMUserSession ses, byte[] secretData, Attribute[] attributes,
             Name[] names, KLMKeyStore ks_meta, String tokenId,
             Integer sType, ArrayList<Attribute> operationArgs) throws KLMException {

		 debug.entry("klmapi", className, "registerSecretData(KLMUserSession, byte[], Attribute[], String[], KLMKeyStore, String, Integer)");
		 SecretDataSecretKey sdsKey=null;
		 // Null secret data passes a null key object through, so no key material is wrapped.
		 if ( secretData != null) {  // secret data may be null; no key material is wrapped then
			 sdsKey= new SecretDataSecretKey(sType, secretData);
		 }
		 SecretData k = (SecretData) createRegisterCryptoObject(ses,sdsKey, attributes, names, ks_meta, tokenId, OperationType.REGISTER.ordinal(),ObjectType.ObjectTypes.SECRET_DATA, operationArgs, null);
         debug.exit("klmapi", className, "registerSecretData(KLMUserSession, byte[], Attribute[], String[], KLMKeyStore, String, Integer)");
	     return k;
    }

	private KMIPObject createRegisterCryptoObject(KLMUserSession ses, Object k, Attribute[] attributes,
            Name[] names, KLMKeyStore ks_meta, String tokenId, int operationType, ObjectType.ObjectTypes objType, ArrayList<Attribute> operationArgs, byte[] nonce) throws KLMException {
		// -1 is passed as the key length when none is known.
		return createRegisterCryptoObject(ses, k, -1, attributes, names, ks_meta, tokenId, operationType, objType, operationArgs, nonce);
	}
}
