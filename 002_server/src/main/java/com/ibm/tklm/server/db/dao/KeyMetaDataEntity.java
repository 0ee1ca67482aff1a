/*
 * Gives the server one place to create, read, search, update and delete key metadata records.
 * Creation goes to KeyMetaDataFactory, reads and searches to KeyMetaDataSearch, and field updates
 * to KeyMetaDataUpdate; this class adds debug entry/exit tracing and returns early on null
 * arguments. Most alias arguments are lower-cased before a query is run. The delete methods either
 * remove the row outright or set its destroy date and keep it. Before a key is removed or detached
 * from a keystore, checkAttachedDevice looks for devices that refer to the key's alias. A shared
 * instance is created lazily by getInstance, but the delete paths also build new instances to call
 * update.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state beyond a per-instance debug handle, so any instance behaves like the shared one.
 */
public class KeyMetaDataEntity extends TklmEntity {

	public static final String className = KeyMetaDataEntity.class.getName();

	/**
	 * Table used by the hard delete in delete(String), which matches rows on its UUID column.
	 */
	public static final String TABLE_NAME = "KMT_KEY";

	/**
	 * Column names for the key table; AUTOSTATCHANGE maps to the column spelled AUTOSTATECHANGE.
	 */
	public static final String COLUMN_TYPE = "TYPE";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_ALGORITHM = "ALGORITHM";
	public static final String COLUMN_LENGTH = "LENGTH";
	public static final String COLUMN_CREATIONDATE = "CREATIONDATE";
	public static final String COLUMN_EXPIRATIONDATE = "EXPIRATIONDATE";
	public static final String COLUMN_RETIREDATE = "RETIREDATE";
	public static final String COLUMN_DESTROYDATE = "DESTROYDATE";
	public static final String COLUMN_AUTOSTATCHANGE = "AUTOSTATECHANGE";
	public static final String COLUMN_ACTIVATIONDATE = "ACTIVATIONDATE";
	public static final String COLUMN_COMPROMISEDATE = "COMPROMISEDATE";
	public static final String COLUMN_ARCHIVETIME = "ARCHIVETIME";
	public static final String COLUMN_STATE = "STATE";
	public static final String COLUMN_PREVSTATE = "PREVSTATE";
	public static final String COLUMN_OWNER = "OWNER";
	public static final String COLUMN_HASHVALUE = "HASHVALUE";
	public static final String COLUMN_PENDING = "PENDING";
	public static final String COLUMN_KEY_BLOB = "KEY_DATA";
	public static final String COLUMN_X509EXT_SKI = "X509EXT_SKI";
	public static final String COLUMN_SHA1PUBKEY_SKI = "SHA1PUBKEY_SKI";
	public static final String COLUMN_FORMAT = "FORMAT";

	private KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Set on the first getInstance call and then reused; the check-then-assign has no locking.
	 */
	private static KeyMetaDataEntity theInstance = null;

	private KeyMetaDataEntity() {

	}

	/**
	 * Returns the shared instance, creating it if none exists yet.
	 */
	public static KeyMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KeyMetaDataEntity();
		}
		return theInstance;
	}

	/**
	 *
	 * @param klmkey
	 * @return the created key
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public KLMKey create(KLMKey klmkey) throws TklmDataStoreException {

		String methodName = "create(KLMKey)";
		// A null key is logged as the text "null" so the trace call still gets a one-element
		// argument array.
		debug.entry("klmstoreapi", className, methodName, (klmkey != null) ? new Object[] { klmkey } : new Object[] { "null" });
		if (klmkey == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		// The factory's result is returned, not the argument, so callers should use the returned
		// object for any values the store fills in.
		KLMKey keyMetaData = KeyMetaDataFactory.getInstance().create(klmkey);
		debug.exit("klmstoreapi", className, methodName, klmkey.toString());
		return keyMetaData;
	}

	/**
	 * 
	 * @param keyId
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public void delete(String keyId) throws TklmDataStoreException {

		String methodName = "delete(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyId });
		if (keyId == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return;
		}
		// load the key to get alias
		KLMKey keyMetaData = lookup(keyId);
		// If the lookup finds nothing, the device check is skipped and the delete below still
		// runs; a missing row then ends in ObjectDoesNotExistException.
		if (keyMetaData != null) {
			debug.trace("klmstoreapi", className, methodName, "found the key in database");
			// Throws KeyAttachedToDeviceException if a device refers to this key's alias, so the
			// row stays in place.
			checkAttachedDevice(keyMetaData);

		}

		// Hard delete that matches on the UUID column; a return of 0 means no row had this id.
		int nrows = new Delete().delete(KeyMetaDataEntity.TABLE_NAME, "", "UUID", keyId);

		if (nrows == 0) {
			ObjectDoesNotExistException exEx = new ObjectDoesNotExistException();
			exEx.setObjectUUID(keyId);
			throw exEx;
		}

		// Multivalued attributes are removed only after the row delete affected at least one row.
		KmipEntityUtils.deleteMultivaluedAttributes(keyMetaData);
	}

	/**
	 * With isDestroyDateSet false this is the hard delete(String). With true the row is kept: its
	 * multivalued attributes are removed and its destroy date is set to now. This path makes no
	 * attached-device check.
	 */
	public void delete(String keyId, boolean isDestroyDateSet) throws TklmDataStoreException {
		final String methodName = "delete(String, boolean)";
		if (!isDestroyDateSet) {
			this.delete(keyId);
		} else {
			debug.entry("klmstoreapi", className, methodName);
			KLMKey key = this.lookup(keyId);
			if (key == null) {
				ObjectDoesNotExistException exEx = new ObjectDoesNotExistException();
				exEx.setObjectUUID(keyId);
				throw exEx;
			}
			// delete the multivalued attributes of the key
			KmipEntityUtils.deleteMultivaluedAttributes(key);
			// Set destroy date in the associated record but do not delete it:
			KLMKey entity = new KLMKey();
			// Only the destroy date and version are set on this partial key; it is passed to
			// update as the set of changes for the existing UUID.
			entity.setDestroyDate(Calendar.getInstance().getTime());
			// The loaded key's version is copied into the update.
			entity.setVersion(key.getVersion());
			new KeyMetaDataEntity().update(key.getUUID(), entity);
		}
	}

	/**
	 * 
	 * @param keyName
	 * @param keyStoreName
	 * @throws TklmDataStoreException, if a data store error occurs.
	 * 
	 */
	public void delete(String keyName, String keyStoreName) throws TklmDataStoreException {

		// Removes every version of an alias from one keystore. Each key is checked for attached
		// devices and has its multivalued attributes deleted, in that order, one key at a time.
		// Then the keystore relations for the alias are deleted. A key whose UUID is no longer in
		// any relation gets its destroy date set instead of losing its row.
		String methodName = "delete(String, String)";

		KLMKey[] keys = null;

		// force convert to lower case since all storage in db is done via lower
		// case.
		if (keyName != null)
			keyName = keyName.toLowerCase();

		// Create a new object for KeyStoreRelation entity instance
		KeyStoreRelation keystoreRelation = new KeyStoreRelation();

		// search all versions of the key
		keys = this.lookupKeyByAlias(keyName, keyStoreName);

		// check if one or more of the keys are attached to devices and throw an
		// exception:
		for (int cnt = 0; keys != null && cnt < keys.length; cnt++) {
			// An exception here stops the loop, so keys earlier in the array have already lost
			// their multivalued attributes.
			checkAttachedDevice(keys[cnt]);

			// The name is lower-cased before the lookup, which lower-cases it again.
			debug.trace("klmstoreapi", className, methodName, (keys[cnt] != null) ? keys[cnt].toString() : "null");
			KmipEntityUtils.deleteMultivaluedAttributes(keys[cnt]);

		}

		// Runs even when keys is null, for example when keyStoreName is null and the lookup
		// returned null.
		keystoreRelation.delete(keyName, keyStoreName);

		// check if any keystore relation remains for each key id:
		for (int cnt = 0; keys != null && cnt < keys.length; cnt++) {
			// if no relation remains, set the destroy date of this key:
			if (keys[cnt] != null && keystoreRelation.lookupKeyId(keys[cnt].getUUID()) == null) {
				// A UUID still linked to another keystore has no relation lookup result of null,
				// so it is skipped and stays live.
				KLMKey key = new KLMKey();
				key.setDestroyDate(Calendar.getInstance().getTime());
				key.setVersion(keys[cnt].getVersion());
				new KeyMetaDataEntity().update(keys[cnt].getUUID(), key);
			}
		}

	}

	/**
	 * Detaches one key version from its keystore by alias, keystore name and UUID. If no relation
	 * for that UUID remains, the key is soft-deleted by setting its destroy date. Multivalued
	 * attributes are deleted in both cases. A null key is ignored.
	 */
	public void delete(KLMKey klmkey) throws TklmDataStoreException {
		String methodName = "delete(KLMKey)";

		if (klmkey == null)
			return;

		KeyStoreRelation keystoreRelation = new KeyStoreRelation();

		// check if the key is attached to devices and throw an exception:
		checkAttachedDevice(klmkey);

		debug.trace("klmstoreapi", className, methodName, (klmkey != null) ? klmkey.toString() : "null");

		// The UUID narrows the relation delete to this one version, unlike the alias-only delete
		// in delete(String, String).
		keystoreRelation.delete(klmkey.getAlias(), klmkey.getKeyStoreName(), klmkey.getUUID());

		// check if there is remaining key with the same key id:
		if (keystoreRelation.lookupKeyId(klmkey.getUUID()) == null) {
			KLMKey key = new KLMKey();
			key.setDestroyDate(Calendar.getInstance().getTime());
			key.setVersion(klmkey.getVersion());
			new KeyMetaDataEntity().update(klmkey.getUUID(), key);
		}
		KmipEntityUtils.deleteMultivaluedAttributes(klmkey);

	}

	/**
	 * 
	 * @param keyId
	 * @return KLMKey
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public KLMKey lookup(String keyId) throws TklmDataStoreException {
		// Returns null for a null id, or whatever the search returns, which may also be null when
		// no key matches.
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyId });
		if (keyId == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		KLMKey keyMetaData = KeyMetaDataSearch.getInstance().lookup(keyId);
		debug.exit("klmstoreapi", className, methodName, (keyMetaData != null) ? keyMetaData.toString() : null);
		return keyMetaData;

	}

	/**
	 * 
	 * @param keyId
	 * @param key
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public void update(String keyId, KLMKey key) throws TklmDataStoreException {

		String methodName = "update (String, KLMKey)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyId, key });
		if (keyId == null || key == null) {
			debug.exit("klmstoreapi", className, methodName, "Null parameters");
			return;
		}

		// Both arguments are non-null here; the update itself is handled by KeyMetaDataUpdate.
		KeyMetaDataUpdate.getInstance().update(keyId, key);

		debug.exit("klmstoreapi", className, methodName);
	}

	/**
	 * 
	 * @param keyName
	 * @param keyStoreName
	 * @return KLMKey
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public KLMKey[] lookupKeyByAlias(String keyName, String keyStoreName) throws TklmDataStoreException {
		// Both names are required; null for either returns null rather than an empty array. The
		// key name is lower-cased; the keystore name is passed as given.
		String methodName = "lookup(String, String)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyName, keyStoreName });
		if (keyName == null || keyStoreName == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}

		keyName = keyName.toLowerCase();

		KLMKey[] retrievedKeys = KeyMetaDataSearch.getInstance().lookupKeyByAlias(keyName, keyStoreName);
		for (int cnt = 0; retrievedKeys != null && cnt < retrievedKeys.length; cnt++) {
			debug.trace("klmstoreapi", className, methodName, (retrievedKeys[cnt] != null) ? retrievedKeys[cnt].toString() : null);
		}

		debug.exit("klmstoreapi", className, methodName, (retrievedKeys != null) ? retrievedKeys.length : 0);
		return retrievedKeys;
	}

	/**
	 * 
	 * @param keyStoreName
	 *            , keyAlias
	 * @param keyState
	 * @return Collection<KLMKeys>
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public Collection<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int keyState) throws TklmDataStoreException {
		// Only the keystore name is required; a null alias is passed on unchanged to the search.
		String methodName = "searchKeyByKeyStoreNameAndKeyAlias(keyStoreName, keyAlias, keyState)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyStoreName, keyAlias, keyState });
		if (keyStoreName == null) {
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}

		// force convert to lower case since all storage in db is done via lower case.
		if (keyAlias != null)
			keyAlias = keyAlias.toLowerCase();

		Collection<KLMKey> keys = KeyMetaDataSearch.getInstance().searchKeysInKeyStore(keyStoreName, keyAlias, keyState);
		if (keys != null && keys.size() > 0) {
			debug.trace("klmstoreapi", className, methodName, "Keys returned", keys.toArray());
		}
		int result = ((keys == null) ? 0 : keys.size());
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + result);
		return keys;
	}

	/**
	 * Filter arrays, the result limit, device types and the compromise flag go unchanged to
	 * KeyMetaDataSearch; only the alias is lower-cased.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int[] keyStates, String[] keyTypes, int iReturnNumOfKeys, String[] deviceTypes, boolean compromiseKey)
			throws TklmDataStoreException {

		String methodName = "searchKeysInKeyStore(keyStoreName, keyAlias, keyState[], keyType[], numOfKeys, deviceTypeNames, searchPrefix)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyStoreName, keyAlias, keyStates, iReturnNumOfKeys, deviceTypes, compromiseKey });
		if (keyStoreName == null) {
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}

		// Force convert to lower case since all storage in db is done via lower case
		if (keyAlias != null)
			keyAlias = keyAlias.toLowerCase();

		List<KLMKey> keys = KeyMetaDataSearch.getInstance().searchKeysInKeyStore(keyStoreName, keyAlias, keyStates, keyTypes, iReturnNumOfKeys, deviceTypes, compromiseKey);
		if (keys != null && keys.size() > 0) {
			debug.trace("klmstoreapi", className, methodName, "Keys returned", keys.toArray());
		}
		int result = ((keys == null) ? 0 : keys.size());
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + result);
		return keys;
	}

	/**
	 * 
	 * @param template
	 * @return Collection<KLMKey>
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey template) throws TklmDataStoreException {
		// Passes null attribute names to the two-argument overload.
		return searchKeyByTemplate(template, null);
	}

	/**
	 * 
	 * @param template
	 * @param attributeNames
	 *            list of object attribute names
	 * @return Collection<KLMKey>
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey template, String[] attributeNames) throws TklmDataStoreException {
		// Returns null for a null template; otherwise every field set on the template is matched
		// by the search.
		String methodName = "searchKeyByTemplate(KLMKey)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { template });
		if (template == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}

		Collection<KLMKey> keys = KeyMetaDataSearch.getInstance().searchKeyByTemplate(template, attributeNames);
		if (keys != null && keys.size() > 0) {
			debug.trace("klmstoreapi", className, methodName, "Keys returned", keys.toArray());
		}
		int result = ((keys == null) ? 0 : keys.size());
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + result);
		return keys;

	}

	/**
	 * first_index and maxfetch go unchanged to the search for paging; the trace reuses the unpaged
	 * method's name.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey template, String[] attributeNames, int first_index, int maxfetch) throws TklmDataStoreException {
		String methodName = "searchKeyByTemplate(KLMKey)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { template });
		if (template == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}

		Collection<KLMKey> keys = KeyMetaDataSearch.getInstance().searchKeyByTemplate(template, attributeNames, first_index, maxfetch);
		if (keys != null && keys.size() > 0) {
			debug.trace("klmstoreapi", className, methodName, "Keys returned", keys.toArray());
		}
		int result = ((keys == null) ? 0 : keys.size());
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + result);
		return keys;

	}

	/**
	 * 
	 * @param key
	 * @throws KeyAttachedToDeviceException
	 * @throws TklmDataStoreException
	 *             , if a data store error occurs.
	 */
	private void checkAttachedDevice(KLMKey key) throws KeyAttachedToDeviceException, TklmDataStoreException {

		// Requires a non-null key. Three separate searches match the alias against the device's
		// SymAlias, KeyAlias1 and KeyAlias2 fields, in that order. The first search that finds
		// devices throws, so the exception lists only the devices found through that one field.
		String methodName = "checkAttachedDevice";
		debug.entry("klmstoreapi", className, methodName);

		// A key without an alias cannot be referenced by these device fields, so no search is run.
		if (key.getAlias() == null) {
			// nothing to check:
			debug.exit("klmstoreapi", className, methodName, "Alias is null; nothing to check");
			return;
		}
		KLMDevice template = new KLMDevice();
		// first check for SymAlias:
		template.setSymAlias(key.getAlias());

		// Each search uses a new template with only one alias field set, so a device matches on
		// that field alone.
		Collection<KLMDevice> devices = new DeviceMetaDataSearch().searchByTemplate(template, null);

		if (devices != null && devices.size() > 0) {
			throw formatExceptionMessage(devices, key);
		}

		KLMDevice template2 = new KLMDevice();
		template2.setKeyAlias1(key.getAlias());
		// /now check KeyAlias1:
		devices = new DeviceMetaDataSearch().searchByTemplate(template2, null);

		if (devices != null && devices.size() > 0) {
			throw formatExceptionMessage(devices, key);
		}
		// /now check KeyAlias2:
		KLMDevice template3 = new KLMDevice();
		template3.setKeyAlias2(key.getAlias());

		devices = new DeviceMetaDataSearch().searchByTemplate(template3, null);

		if (devices != null && devices.size() > 0) {
			throw formatExceptionMessage(devices, key);
		}

		debug.exit("klmstoreapi", className, methodName);
	}

	/**
	 * Joins the devices' serial numbers with commas; for devices with serials A1 and B2 the text
	 * is "A1,B2". The message gets the key alias and this list, and the exception gets object type
	 * KEY, the key UUID and the device collection.
	 */
	private KeyAttachedToDeviceException formatExceptionMessage(Collection<KLMDevice> devices, KLMKey key) {
		// Stays null if the collection is empty; callers pass only non-empty collections.
		String serialNumbers = null;
		Iterator<KLMDevice> it = devices.iterator();
		boolean isFirst = true;

		while (it.hasNext()) {

			KLMDevice device = it.next();

			if (isFirst) {
				serialNumbers = device.getSerialNumber();
				isFirst = false;
			} else {
				serialNumbers = serialNumbers.concat("," + device.getSerialNumber());
			}

		}

		KeyAttachedToDeviceException ex = new KeyAttachedToDeviceException("CTGKM0854E", new Object[] { key.getAlias(), serialNumbers });
		ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
		ex.setObjectUUID(key.getUUID());
		ex.setDevicesAttached(devices);
		return ex;

	}

	/**
	 * Passed straight to the search with no null check, lower-casing or tracing.
	 */
	public List<KLMKey> searchKeysInGroup(String groupName, String state, int maxfetch) throws TklmDataStoreException {

		return KeyMetaDataSearch.getInstance().searchKeysInGroup(groupName, state, maxfetch);
	}

	/**
	 * Paging values, sort order and the count holder go straight to the search.
	 */
	public List<KLMKey> searchKeysInGroup(String groupName, String state, int skip, int max, boolean ascending, CountHolder holder) throws TklmDataStoreException {

		return KeyMetaDataSearch.getInstance().searchKeysInGroup(groupName, state, skip, max, ascending, holder);
	}

	/**
	 * Passed straight to the search, which decides the result for the group within maxKeys.
	 */
	public Boolean isOneKeyInNonCompromisedState(String groupName, int maxKeys) throws TklmDataStoreException {
		return KeyMetaDataSearch.getInstance().isOneKeyInNonCompromisedState(groupName, maxKeys);
	}

	/**
	 * Unlike the searchKeysInKeyStore methods, the alias is not lower-cased before counting.
	 */
	public int getKeyCountInKeyStore(String keyStoreName, String keyAlias, int[] keyStates, String[] keyTypes, String[] deviceNames) throws TklmDataStoreException {
		return KeyMetaDataSearch.getInstance().getKeyCountInKeyStore(keyStoreName, keyAlias, keyStates, keyTypes, deviceNames);
	}

	/**
	 * Passed straight to the search with the prefix unchanged.
	 */
	public String getLastKeyAlias(String aliasPrefix) throws TklmDataStoreException {
		return KeyMetaDataSearch.getInstance().getLastKeyAlias(aliasPrefix);
	}
	
	public boolean existKeysWithNoBackup() throws TklmDataStoreException{
		return KeyMetaDataSearch.getInstance().existKeysWithNoBackup();
	}
	
	/**
	 * 
	 * @param keyStoreName
	 *            , keyAlias
	 * @param keyState
	 * @return Collection<KLMKeys>
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int[] keyStates, String[] keyTypes, int iStartNumOfKeys, int iReturnNumOfKeys, String[] deviceTypes, boolean compromiseKey)
			throws TklmDataStoreException {

		// Same as the overload without a start index, but with iStartNumOfKeys passed through for
		// paging; the entry trace leaves out keyTypes and the start index.
		String methodName = "searchKeysInKeyStore(keyStoreName, keyAlias, keyState[], keyType[], numOfKeys, deviceTypeNames, searchPrefix)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyStoreName, keyAlias, keyStates, iReturnNumOfKeys, deviceTypes, compromiseKey });
		if (keyStoreName == null) {
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}

		// Force convert to lower case since all storage in db is done via lower case
		if (keyAlias != null)
			keyAlias = keyAlias.toLowerCase();

		List<KLMKey> keys = KeyMetaDataSearch.getInstance().searchKeysInKeyStore(keyStoreName, keyAlias, keyStates, keyTypes, iStartNumOfKeys, iReturnNumOfKeys, deviceTypes, compromiseKey);
		if (keys != null && keys.size() > 0) {
			debug.trace("klmstoreapi", className, methodName, "Keys returned", keys.toArray());
		}
		int result = ((keys == null) ? 0 : keys.size());
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + result);
		return keys;
	}

	/**
	 * 
	 * @param keyStoreName
	 *            , keyAlias
	 * @param keyState
	 * @return Collection<KLMKeys>
	 * @throws TklmDataStoreException, if a data store error occurs.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int[] keyStates, String[] keyTypes, int iStartNumOfKeys, int iReturnNumOfKeys, String[] deviceTypes, boolean compromiseKey,
			String uuid, boolean keyAliasCaseSensitive, CountHolder ch) throws TklmDataStoreException {

		// The alias is lower-cased here whatever keyAliasCaseSensitive says; the flag, uuid and
		// count holder are only passed on to the search.
		String methodName = "searchKeysInKeyStore(keyStoreName, keyAlias, keyState[], keyType[], numOfKeys, deviceTypeNames, searchPrefix)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { keyStoreName, keyAlias, keyStates, iReturnNumOfKeys, deviceTypes, compromiseKey });
		if (keyStoreName == null) {
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}

		// Force convert to lower case since all storage in db is done via lower case
		if (keyAlias != null)
			keyAlias = keyAlias.toLowerCase();

		List<KLMKey> keys = KeyMetaDataSearch.getInstance().searchKeysInKeyStore(keyStoreName, keyAlias, keyStates, keyTypes, iStartNumOfKeys, iReturnNumOfKeys, deviceTypes, compromiseKey, uuid,
				keyAliasCaseSensitive, ch);
		if (keys != null && keys.size() > 0) {
			debug.trace("klmstoreapi", className, methodName, "Keys returned", keys.toArray());
		}
		int result = ((keys == null) ? 0 : keys.size());
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + result);
		return keys;
	}

	/**
	 * Returns null, not an empty array, for a null alias or when no key matches. Otherwise the
	 * search results are copied into an array in iteration order.
	 */
	public KLMKey[] getKeyMaterialByAlias(String alias, ObjectType.ObjectTypes algorithm) throws TklmDataStoreException {

		if (alias == null) {
			debug.exit("klmstoreapi", className, "getKeyMaterialByAlias(String)", "Null Parameters");
			return null;
		}
		KLMKey[] keys = null;

		// force convert to lower case since all storage in db is done via lower
		// case.

		alias = alias.toLowerCase();
		// The search matches the lower-cased alias together with the given object type.
		Collection<KLMKey> coll = KeyMetaDataSearch.getInstance().searchKeysByAlias(alias, algorithm);
		int colSize = (coll != null) ? coll.size() : 0;
		debug.exit("klmstoreapi", className, "getKeyMaterialByAlias(String)", "Total number of keys=" + colSize);
		if (colSize > 0) {
			// The array size comes from coll.size(), which fills it exactly when the collection
			// does not change during iteration.
			keys = new KLMKey[colSize];
			Iterator<KLMKey> it = coll.iterator();
			int cnt = 0;
			while (it.hasNext()) {
				keys[cnt++] = it.next();
			}
		} else {
			return null;
		}

		debug.exit("klmstoreapi", className, "getKeyMaterialByAlias(String)", (keys != null) ? keys.length : 0);
		return keys;
	}

	/**
	 * Requires a non-null key, since its SKI getters are called. The trace shows the SHA-1
	 * public-key SKI if set, else the X.509 extension SKI; the search decides which one is
	 * matched.
	 */
	public String getAliasBySKI(KLMKey klmkey) throws TklmDataStoreException {

		debug.entry("klmstoreapi", className, "getAliasBySKI(KLMKey keyWithSki)");
		// trace whichever SKI is set:
		if (klmkey.getSha1PubKeySKI() != null) {
			debug.trace("klmstoreapi", className, "getAliasBySKI(KLMKey keyWithSki)", "SKI - SHA1PUBKEY = " + klmkey.getSha1PubKeySKI());
		} else if (klmkey.getX509ExtSKI() != null) {
			debug.trace("klmstoreapi", className, "getAliasBySKI(KLMKey keyWithSki)", "SKI -X509EXT = " + klmkey.getX509ExtSKI());
		}

		return KeyMetaDataSearch.getInstance().searchAliasBySKI(klmkey);
	}

	/**
	 * Same tracing rule as getAliasBySKI; returns the key found by the search for the SKI values
	 * on the given key.
	 */
	public KLMKey getKeyMaterialBySKI(KLMKey klmKey) throws TklmDataStoreException {

		debug.entry("klmstoreapi", className, "getKeyMaterialBySKI(KLMKey keyWithSki)");
		// trace whichever SKI is set:
		if (klmKey.getSha1PubKeySKI() != null) {
			debug.trace("klmstoreapi", className, "getKeyMaterialBySKI(KLMKey keyWithSki)", "SKI - SHA1PUBKEY = " + klmKey.getSha1PubKeySKI());
		} else if (klmKey.getX509ExtSKI() != null) {
			debug.trace("klmstoreapi", className, "getKeyMaterialBySKI(KLMKey keyWithSki)", "SKI -X509EXT = " + klmKey.getX509ExtSKI());
		}

		return KeyMetaDataSearch.getInstance().searchKeyMaterialBySKI(klmKey);
	}

}
