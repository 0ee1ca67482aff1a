package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class KeyOperationServiceImpl extends KeyOperationServiceSpi {

	static private String className = KeyOperationServiceImpl.class.getName();
	static private KMSDebug debug = APIUtil.getDebug();
	static private PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	private DataStoreLocal store = null;
	private KMIPDataStoreLocal kmipStore = null;
	private AuthorizationService authService = null;

	@Override
	public Collection searchKeys(KLMUserSession userSession, String query)
			throws KLMException {
		// Always throws; this implementation provides no key search.
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateKey(KLMUserSession userSession, String oldKeyUUID,
			KLMKey key) throws KLMException {
		final String mName = "updateKey(KLMUserSession, String, KLMKey)";

		debug.entry("klmapi", className, mName);
		debug.trace("klmapi", className, mName, "these attriutes will be updated: "+key);

		// validate user input

		if (oldKeyUUID == null || key == null)
		{
			authService.getAccessibleResources(userSession, KLMOperation.Key_Update);

			throw new KLMException("CTGKM0400E", new Object[] { pr.getString("CTGKM0514I") });
		}

		KLMKey oldKey = null;
		try {
			oldKey = kmipStore.getKey(oldKeyUUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
		}
		catch (TklmDataStoreException e) {
			debug.trace("klmapi", className, mName, e);
			authService.getAccessibleResources(userSession, KLMOperation.Key_Update);

			APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", e);
			throw e;
		}

		if (oldKey == null || oldKey.getState() == KeyState.DESTROYED) {
			authService.getAccessibleResources(userSession, KLMOperation.Key_Update);

			KLMException exception = new KLMException("CTGKM0565E", new Object[] { oldKeyUUID });
			APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", exception);
			throw exception;
		}

		// Unlike the check above, no authorization call is made before rejecting.
		if (oldKey.getState() == KeyState.DESTROYED_COMPROMISED) {
			KLMException exception = new KLMException("CTGKM0565E", new Object[] { oldKeyUUID });
			APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", exception);
			throw exception;
		}

		// check key device type
		List existingKeyDevType = oldKey.getDeviceTypes();
		// Both destroyed states were rejected above, so the state tests always hold here and the
		// branch is chosen by list size alone.
		if (oldKey.getState() != KeyState.DESTROYED && oldKey.getState() !=  KeyState.DESTROYED_COMPROMISED && existingKeyDevType.size() != 1) { // more than one device types associated with this key
			// means the key is conflicted, if the user don't have the permission on any one of its device type, a permission exception will be thrown
			debug.trace("klmapi", className, mName, "more than one device type with this key");

			// Permission on any one of the key's device types is enough. If none is granted, the
			// last refusal is thrown.
			int found = 0;
			KLMAuthorizationException lastException = null;
			for (int i = 0; i < existingKeyDevType.size(); i++) {
				KLMDeviceType dtt = new KLMDeviceType();
				dtt.setInstanceId((Integer)(existingKeyDevType.get(i)));
				KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dtt);
				try {
					authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
					found = 1;
					break;
				} catch (KLMAuthorizationException e) {
					lastException = e;					
				}					
			}			
			if (found == 0) { // none of the key's device type is permitted
				throw lastException;
			}
			// the user also needs permission on the device type the key is moved to
			if (key.getDeviceType()!=-1) {
				KLMDeviceType targetDt = new KLMDeviceType();
				targetDt.setInstanceId(key.getDeviceType());
				KLMDeviceTypeObject targetDto = new KLMDeviceTypeObject(targetDt);
				authService.checkPermission(userSession, KLMOperation.Key_Update, targetDto);
			}
		}
		else { // existing  key has only one device type
			KLMDeviceType dt = new KLMDeviceType();
			// The existing list holds exactly one entry on this path.
			dt.setInstanceId((Integer)(existingKeyDevType.get(0)));
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
			authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
			// the user also needs permission on the device type the key is moved to
			if (key.getDeviceType()!=-1) {
				// check the permission of the device type
				dt = new KLMDeviceType();
				dt.setInstanceId(key.getDeviceType());
				dto = new KLMDeviceTypeObject(dt);
				authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
			}			
		}

		int newDeviceType = key.getDeviceType();
		if (newDeviceType != -1) {
			debug.trace("klmapi", className, mName, "update the key's device type to " + newDeviceType);
			KLMDeviceType dt = new KLMDeviceType();
			dt.setInstanceId((Integer)(existingKeyDevType.get(0)));
			KLMDeviceTypeObject dto = new KLMDeviceTypeObject(dt);
			authService.checkPermission(userSession, KLMOperation.Key_Update, dto);
		}

		// get reference to keygroup
		Collection groupIDs = key.getKeyGroupIDs();

		String newKeyGroupUUID = null;

		if (groupIDs != null && !groupIDs.isEmpty()) {
			Iterator iter = groupIDs.iterator();

			// Only the first group ID is used; any further IDs are ignored.
			newKeyGroupUUID = (String) iter.next();
		}

		KLMGroup keyGroup = null;
		DataStoreLocal dataStore = null;

		// the locks taken depend on whether the group membership or the device type changes
		boolean containsGroupLock = false; // indicate whether we acquired keyGroupLock for writing to group
		boolean containsDeviceReadLock = false;  // indicate whether we acquired deviceReadLock for reading for device type
		debug.trace("KLMLOCKS", className, mName, "acquire backupRestoreRead lock");

		// Groups are locked whenever group membership may change. That covers a target group being
		// given, and also a device type change for a key that already belongs to a group.
		if ((groupIDs != null && !groupIDs.isEmpty()) || (newDeviceType != -1 && oldKey.getKeyGroupIDs() != null && !oldKey.getKeyGroupIDs().isEmpty())) {
			// set group lock if we are going to add the key to the other group or move the key cross device type
			debug.trace("KLMLOCKS", className, "updateKey(KLMUserSession, String, KLMKey", "acquire backupRestoreRead, deviceRead, groupWrite and keyCertWrite locks");
			// The locks are taken before the try, so the finally block only runs once they are
			// held. The two flags below must name exactly the set taken here, because the finally
			// block picks its unlock set from them.
			KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.groupWriteLock, KLMLock.keyCertWriteLock });

			containsGroupLock = true;
			containsDeviceReadLock = true;
		}
		else if(newDeviceType != -1) { // move device type
			// do not need groupWriteLock or groupReadLock
			debug.trace("KLMLOCKS", className, "updateKey(KLMUserSession, String, KLMKey", "acquire backupRestoreRead, deviceRead, keyCertWriteLock");
			KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock,KLMLock.deviceReadLock, KLMLock.keyCertWriteLock});

			containsDeviceReadLock = true;
		}
		else
		{
			debug.trace("KLMLOCKS", className, "updateKey(KLMUserSession, String, KLMKey", "acquire backupRestoreReadLock");
			KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock});
		}

		try {
			// User must have update permission in new group target to move into
			// target group
			if (groupIDs != null && !groupIDs.isEmpty()) { // update group membership
				Iterator iter = groupIDs.iterator();
				String targetGroupUUID = (String) iter.next();
				debug.trace("klmapi", className, mName, "change key's gorup membership, new group uuid= "+targetGroupUUID);

				if (dataStore == null)
				{
					dataStore = APIUtil.getDataStore();
				}
				keyGroup = dataStore.lookupGroup(targetGroupUUID);
				if (keyGroup != null) {
					if (!(newKeyGroupUUID.equals(targetGroupUUID)) // groups are different
							&& oldKey.getDeviceType() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() // old device type is not ds5000 
							&& oldKey.getDeviceType() != keyGroup.getDeviceType()) { // old key is moved from different device type

						KLMDeviceType targetDt = new KLMDeviceType();
						targetDt.setInstanceId(keyGroup.getDeviceType());
						KLMDeviceTypeObject targetDto = new KLMDeviceTypeObject(targetDt);

						authService.checkPermission(userSession, KLMOperation.Key_Update, targetDto);
					}
					// If the key is the only one left in its device type's default symmetric key
					// set group, it cannot leave that group. The check matches the group by name
					// and a count of exactly 1.
					if (oldKey.getKeyGroupIDs() != null) { // the last key of the device type's default symmetric key set can't be moved out of it
						int devicType = oldKey.getDeviceType();
						String symmetricKeySet = APIUtil.getDataStore().getDeviceTypeAttributes(devicType).getProperty("symmetricKeySet");
						Collection oldkeyGroups = oldKey.getKeyGroupIDs();
						Iterator it = oldkeyGroups.iterator();
						while(it.hasNext()) {
							String oldGuuid = (String) it.next();
							String oldGN = APIUtil.getDataStore().lookupGroup(oldGuuid).getGroupName();
							if ( oldGN.equals(symmetricKeySet) && APIUtil.getDataStore().getKeyCountInGroup(oldGuuid, "") == 1) {
								throw new KLMException("CTGKM0438E");
							}
						}
					}	
						
				}
			}

			if (keyGroup != null) {
				// reject the move if devices reference the key
				int keyReferenceCount = countDevicesReferencingKey(userSession, oldKey);
				debug.trace("klmapi", className, mName, "device reference key count="+keyReferenceCount);
				// Any device still referencing the key blocks the group move. A count of -1 does
				// not block it.
				if (keyReferenceCount > 0) {
					throw new KLMException("CTGKM3039E");
				}
				
				// look the key up again when the reference count could not be determined
				if (keyReferenceCount == -1)
				{
					try {
						// Only a data store failure matters here. The returned key is not used.
						kmipStore.getKey(oldKeyUUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					}
					catch (TklmDataStoreException e) {
						debug.trace("klmapi", className, mName, e);
						APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreEntry", oldKeyUUID, "", e);
						throw e;
					}
				}
				
				Collection oldGroupIDs = oldKey.getKeyGroupIDs();
				KLMDeviceType keyGroupDeviceType = (dataStore.lookupDeviceType(oldKey.getDeviceType()));
				// A key whose device type is in the DS5K family may not change group. Any target
				// other than its first current group is rejected.
				if (keyGroupDeviceType != null && keyGroupDeviceType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
					String oldTargetGroupUUID = "";
					if (oldGroupIDs != null && !oldGroupIDs.isEmpty()) {
						Iterator iter = oldGroupIDs.iterator();
						oldTargetGroupUUID = (String) iter.next();
					}
					if (!keyGroup.getUuid().equals(oldTargetGroupUUID)) {
						throw new KLMException("CTGKM3038E");
					}

				}
				else {
					// update the target group
					debug.trace("klmapi", className, mName, "update the key's device type to match the target group's device type");
					// For a key outside DS5K, the key's device type is forced to the target
					// group's device type before the move is validated.
					key.setDeviceType(keyGroup.getDeviceType());

					// This is reset to the stored device type, so the check below compares the old
					// type with the group's type.
					newDeviceType = oldKey.getDeviceType();

					// Verify the new device type is valid
					int newDevice = key.getDeviceType();
					if (newDevice != -1 && newDeviceType != newDevice) {
						validateKeyMove(userSession, oldKey, newDevice);
					}

					int type = KLMGroup.MEMBER_TYPE.KEY.getMemberType();
					if (oldGroupIDs != null && !oldGroupIDs.isEmpty()) {
						Iterator iter = oldGroupIDs.iterator();
						String oldTargetGroupUUID = (String) iter.next();
						debug.trace("klmapi", className, mName, "the key belongs to group:" +oldTargetGroupUUID +", we will remove it from this group");

						ArrayList uuids = new ArrayList();
						uuids.add(oldKeyUUID);
						// Only the first old group is left. Membership in any further groups is
						// not changed.
						dataStore.removeGroupMembers(uuids, oldTargetGroupUUID, type);
					}
					debug.trace("klmapi", className, mName, "add the key to target group");

					// add members to group
					ArrayList uuids = new ArrayList();
					uuids.add(oldKeyUUID);
					dataStore.addGroupMembers(uuids, keyGroup.getUuid(), type);
				}
			}

			// All checks are good make the update call
			Date currentDate = new Date();
			Date key_comp_date = key.getCompromiseDate();

			// This is reset again, because the group branch above may have changed key's device
			// type.
			newDeviceType = oldKey.getDeviceType();

			// Verify the new device type is valid
			int newDevType = key.getDeviceType();
			if (newDevType != -1 && newDeviceType != newDevType) {
				validateKeyMove(userSession, oldKey, newDevType);
			}
			
			boolean isCertFound = false;
			
			debug.trace("klmapi", className, mName, "uuid="+oldKeyUUID+", fields to be updated:"+key);
			// Also update the associated certificate
			String alias = oldKey.getAlias();
			String ksName = oldKey.getKeyStoreName();
			String newUuid = oldKeyUUID;

			// A version of -1 means keep the stored version, so the update is written against the
			// version the key has now.
			if (key.getVersion() == -1)
			{
				key.setVersion(oldKey.getVersion());
			}

			// The certificate is only considered when the key has an alias and a key store and a
			// new device type was requested.
			if (alias != null && ksName != null && key.getDeviceType() != -1) {  // need movement check
				KLMCertificate cert = null;
				
				// A failed certificate lookup is treated the same as having no certificate.
				try {
					cert = store.lookupCertificateByAlias(alias, ksName);
				} catch (KLMException e) {
					debug.trace("klmapi", className, mName, e);
					cert = null;
				}
					
				if (cert != null ) {
				// get the device type info for certificate
				String certUUID = cert.getUUID();
				int certDeviceType = cert.getDeviceType();
				int certVersion = cert.getVersion();

					KLMCertificate certItem = new KLMCertificate();
				// move certificate to new device type
					if(key.getDeviceType() != certDeviceType )
					{
						isCertFound = true;
						debug.trace("KLMLOCKS", className, mName, "acquire keyCertWriteLock");
						// newUuid is actually oldKeyUUID 
						store.updateKeyMeta(newUuid, key);
						certItem.setDeviceType(key.getDeviceType());
						certItem.setVersion(certVersion);
						store.updateCertificateMeta(certUUID, certItem);

						// also go through the keys with this alias in this keystore and update the device type
						List<KLMKey> keys = null;
						keys = store.searchKeysInKeyStore(ksName, alias, -1);
						KLMKey keyItem = null; 
						for ( KLMKey ki :keys)
						{
							// Each sibling keeps its own stored version; the variable is reused
							// only as a holder.
							certVersion = ki.getVersion();
							String rkey_uuid = ki.getUUID();
							keyItem = new KLMKey(); 
							// Version is needed
							if (!rkey_uuid.equals(newUuid)) {
								keyItem.setVersion(certVersion);
								keyItem.setDeviceType(key.getDeviceType());
								store.updateKeyMeta(rkey_uuid, keyItem);
							}
						}

					}
				} // end of if(cert !=null)

				if (isCertFound == false) {
					// the certificate was not updated together with the key
					store.updateKeyMeta(newUuid, key);
				}
			} else {
				store.updateKeyMeta(newUuid, key);
			}
		}
		finally
		{
			debug.trace("KLMLOCKS", className, mName, "release locks");

			if (containsGroupLock)
			{
				// Locks are released in the reverse of the order in which they were taken.
				KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.groupWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock });
			}
			else if (containsDeviceReadLock)
			{
				KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock });
			}
			else
			{
				KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
			}
		}

		// Success is audited only after the locks are released and every update has returned.
		APIUtil.auditKeyMgmtEventSuccess(this, "modifyKeyStoreEntry", oldKeyUUID, oldKey.getKeyStoreName());
		debug.exit("klmapi", className, mName);

	}

	/**
	 * Rejects moving keyItem to deviceTypeId when either device type is not found, or when the key
	 * is in a group. It also rejects a source type of CONFLICTED, and a source of UNKNOWN unless
	 * the target is the DS8K or TS3592 family or the SSL instance. A family change is rejected
	 * unless the source is UNKNOWN. For LTO it rejects the default symmetric key set and keys
	 * referenced by devices. Returning normally means the move is allowed.
	 */
	private void validateKeyMove(KLMUserSession userSession, KLMKey keyItem, int deviceTypeId) throws KLMException {
		final String mName = "validateKeyMove";

		debug.entry("klmapi", className, mName);

		int currentDeviceType = keyItem.getDeviceType();

		DataStoreLocal dataStore = APIUtil.getDataStore();

		// check if the current Device Type exists
		KLMDeviceType curTargetObj = dataStore.lookupDeviceType(currentDeviceType);
		// Check if the new Device Type exists
		KLMDeviceType newTargetObj = dataStore.lookupDeviceType(deviceTypeId);

		int newTargetFamilyId = -1;
		int currentTargetFamilyId = -1;
		// Both device types must exist. The message always carries the new type's object, even
		// when it is the current type that is missing.
		if (curTargetObj !=null && newTargetObj !=null)
		{
		newTargetFamilyId = newTargetObj.getBaseDeviceFamily();
		currentTargetFamilyId = curTargetObj.getBaseDeviceFamily();
		}
		else
		{
			throw new KLMException("CTGKM0630E", new Object[] { "deviceType", newTargetObj });
		}

		// a key that belongs to a group can't be moved
		if (keyItem.getKeyGroupIDs() != null && !keyItem.getKeyGroupIDs().isEmpty()) {
			throw new KLMException("CTGKM1163E", new Object[] {keyItem.getAlias()});
		}
		if (keyItem.getKeyGroupIDs() != null && !keyItem.getKeyGroupIDs().isEmpty()) {
			throw new KLMException("CTGKM1163E", new Object[] {keyItem.getAlias()});
		}

		// Conflicted and Unknown device type are allowed to move with some limits

		if(curTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()){
			throw new KLMException("CTGKM1156E", new Object[] {keyItem.getAlias()});	
		}
		if (curTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
			if ((newTargetObj.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal())
					|| (newTargetObj.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal())
					|| (newTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.SSL.ordinal())) {
				// unknown keys may move to DS8K, TS3592 or SSL
			} else {
				throw new KLMException("CTGKM1157E", new Object[] { 
						KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName(),
						KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(),
						KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()}); 
			}
		}

		// Only a key of the UNKNOWN device type may change device family.
		if (currentTargetFamilyId!=newTargetFamilyId){
		// only keys of an unknown device type may change the device family
			
			if (curTargetObj.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
				// we log message for unknown device instance
				debug.trace("klmapi", className, mName, "Is an unknown device");
			}
			else {
				debug.trace("klmapi", className, mName, "Not an unknown device");
				throw new KLMException("CTGKM1129E");
			}
		}

		// checks that only applies to ds8000 device type
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
			debug.trace("klmapi", className, mName, "DS8K type valid");
			return;
		}

		// checks that only applies to tape LTO device type
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
			debug.trace("klmapi", className, mName, "LTO type valid");

			String symmetricKeySet = null;	
			Properties extendedProperties = curTargetObj.getExtendedProperties();	
			if (extendedProperties != null){
				symmetricKeySet = extendedProperties.getProperty("symmetricKeySet");
			}	
			// The alias is compared with the default symmetric key set name without regard to
			// case.
			if (symmetricKeySet != null && symmetricKeySet.equalsIgnoreCase(keyItem.getAlias())) { 
				debug.trace("klmapi", className, mName, "default symmetricKeySet:"+symmetricKeySet);
				throw new KLMException("CTGKM1123E");
			}

			String fn = "validateCertMove";
			debug.trace("klmapi", className, fn , "Checking number of Devices used");

			int nbrReferences = countDevicesReferencingKey(userSession, keyItem);

			// Any device still using the key blocks the move. A count of -1 does not.
			if (nbrReferences > 0) {
				debug.trace("klmapi", className, fn , "Numenumber of Devices used" + nbrReferences);
				throw new KLMException("CTGKM1124E");
			}
			return;
		}

		// checks that only applies to TS3592 tape device type
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			debug.trace("klmapi", className, mName, "TS3592 type valid");
			return;
		}
		if (currentTargetFamilyId == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			debug.trace("klmapi", className, mName, "DS5000 type valid");
			return;
		}
	}

	@Override
	public void adoptKey(KLMUserSession userSession, KLMKey key,
			KLMKey darpKey) throws KLMException {
		// Always throws; adoption is not provided here.
		throw new UnsupportedOperationException();
	}

	@Override
	public void deletKey(KLMUserSession userSession, KLMKey key)
			throws KLMException {
		throw new UnsupportedOperationException();
	}


	@Override
	public void deleteKey(KLMUserSession userSession, String keyUUID)
			throws KLMException {
		throw new UnsupportedOperationException();

	}


	/**
	 * keyID must not be null, because length() is called on it first. An ID containing '-' is
	 * taken as a range, not a single alias.
	 */
	private boolean isAlias (String keyID) {
		int aliasLen = keyID.length();
		
		final String mName = "isAlias";
		debug.trace("klmapi", className, mName, "check if this is an alias or alias range: "+keyID);
		// a range contains a '-'
		if (keyID.contains("-")) {
			return false;
		}
		return true;
	}
}
