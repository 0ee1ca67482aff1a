/*
 * Updates an existing key row under an optimistic version check. update rejects a negative request
 * version, loads the stored key with lookupForUpdate, and refuses the change when the stored
 * version is newer. When a device type is given, it rewrites the key-store relation first. It then
 * writes the columns found by detectChanges with the version raised by one, and finally updates
 * multivalued attributes through KmipEntityUtils.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

class KeyMetaDataUpdate {
	private static final KMSDebug debug = KMSDebug.getDebug();

	public static final String className = KeyMetaDataUpdate.class.getName();

	private static KeyMetaDataUpdate theInstance = null;

	private KeyMetaDataUpdate() {
	}

	/**
	 * The first call creates the instance, and later calls return that same object.
	 */
	public static KeyMetaDataUpdate getInstance() {
		if (theInstance == null)
			theInstance = new KeyMetaDataUpdate();
		return theInstance;
	}

	public void update(java.lang.String uuid, KLMKey key)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "update(String, KLMKey)",
				new Object[] { uuid, key.toString() });

		// The request's version is the version the caller last read, and a negative value fails
		// with InvalidVersionException.
		int currentVersion = key.getVersion();
		if (currentVersion < 0) {
			InvalidVersionException ex = new InvalidVersionException();
			ex.setVersion(currentVersion);
			throw ex;
		}

		// A null result means no key has this UUID, and it becomes ObjectDoesNotExistException
		// with the request's alias.
		KLMKey curKey = lookupKeyForUpdate(uuid);

		if (curKey == null) {
			ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
			ex.setObjectUUID(uuid);
			ex.setObjectName(key.getAlias());
			ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
			throw ex;
		}
		int curKeyVersion = curKey.getVersion();
		// Only a strictly newer stored version fails. With stored 3, a request at 2 throws
		// ConcurrentUpdateException, while a request at 3 proceeds.
		if (curKeyVersion > currentVersion) {
			ConcurrentUpdateException ex = new ConcurrentUpdateException();
			ex.setVersionInStore(curKeyVersion);
			ex.setVersionInUpdateRequest(currentVersion);
			throw ex;
		}

		int deviceType = key.getDeviceType();
		// A device type of 0 or more rewrites the relation row. The request's alias and key store
		// UUID win; otherwise the values from a fresh lookup are kept.
		if (deviceType >= 0) {
			KeyMetaDataSearch keySearch = KeyMetaDataSearch.getInstance();
			KLMKey retkey = keySearch.lookup(uuid);
			String alias = retkey.getAlias();
			String keyStoreId = retkey.getKeyStoreUuid();
			TklmKeyStoreRelation teue = new TklmKeyStoreRelation();
			if (key.getAlias() != null) {
				teue.setAlias(key.getAlias());
			} else {
				teue.setAlias(alias);
			}
			if (key.getKeyStoreUuid() != null) {
				teue.setKeyStoreId(key.getKeyStoreUuid());
			} else {
				teue.setKeyStoreId(keyStoreId);
			}
			teue.setUuid(uuid);
			teue.setDeviceType(deviceType);
			KeyStoreRelationUpdate.getInstance().update(teue);
		}

		// The UUID is set on the key so that detectChanges and the attribute helpers act on the
		// target row.
		key.setUUID(uuid);
		NamedParameters newNamedParameters = detectChanges(key);
		if ((newNamedParameters != null) && (newNamedParameters.size() > 0)) {
			// The new version is based on the stored version, not the request's: stored 3 with
			// request 5 gives 4. Nothing is written and the version stays put when no column
			// changed.
			int newVersion = curKeyVersion + 1;
			newNamedParameters
					.addParam("VERSION", Integer.valueOf(newVersion));
			NamedParameters whereNamedParameters = new NamedParameters();
			whereNamedParameters.addParam("UUID", uuid);
			Update update = new Update();
			update.execute("KMT_KEY", "", newNamedParameters,
					whereNamedParameters);
			// The request key takes the new version, so a further update made from the same object
			// passes the version check.
			key.setVersion(newVersion);
		}
		// This runs even when no single-valued column changed.
		KmipEntityUtils.updateMultivaluedAttributes(key);

		debug.exit("klmstoreapi", className, "update(String, KLMKey)");
	}

	private NamedParameters detectChanges(KLMKey key)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "detectChanges(KLMKey)",
				new Object[] { key.toString() });

		// Unlike insert, nothing is generated here, so fields left null on the key keep their
		// stored values.
		NamedParameters params = new NamedParameters();
		if (key.getHashValue() != null) {
			params.addParam("HASHVALUE", key.getHashValue());
		}
		if (key.getDescription() != null) {
			params.addParam("DESCRIPTION", key.getDescription());
		}
		// The empty-key-data flag takes precedence and writes NULL to KEY_DATA; otherwise any new
		// key material is encrypted before storage.
		if (key.getEmptyKeyData() == true) {
			params.addNullParam("KEY_DATA");
		} else if (key.getKeyMaterial() != null) {
			byte[] kdata = key.getKeyMaterial().getEncoded();
			if (kdata != null) {
				try {
					kdata = EncryptionManager.getInstance().encrypt(kdata);
				} catch (EncryptionException e) {
					debug.trace("klmstoreapi", className,
							"detectChanges(KLMKey)", e);
					throw new TklmDataStoreException(e);
				}
			}
			params.addParam("KEY_DATA", kdata);
		}
		if (key.getPreviousState() != -1) {
			params.addParam("PREVSTATE", key.getPreviousState());
		}

		KmipEntityUtils.appendSinglevaluedAttributes(params, key);

		debug.exit("klmstoreapi", className, "detectChanges(KLMKey)");

		return params;
	}

	private KLMKey lookupKeyForUpdate(java.lang.String uuid)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "lookupKeyForUpdate(String)",
				new Object[] { uuid });

		KeyMetaDataSearch keySearch = KeyMetaDataSearch.getInstance();
		KLMKey key = keySearch.lookupForUpdate(uuid);

		debug.exit("klmstoreapi", className, "lookupKeyForUpdate(String)",
				key != null ? key.toString() : null);

		return key;
	}
}
