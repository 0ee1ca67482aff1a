/*
 * Inserts a new key row into KMT_KEY and links it to its key store. create lowercases the alias
 * and rejects one that matches a group name. It then resolves the key store by UUID or by name,
 * filling in whichever was missing, and clears the key password when it equals the key store
 * password. Next it builds the column map with getNamedParametersMap, runs the insert and copies
 * the final UUID and version back onto the key. Last, addKeyStoreRelation writes the
 * key-to-key-store row, which is skipped for keys whose key store UUID is the NO_KEY_MATERIAL
 * marker.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.KeyGroupCannotBeKeyAliasException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.util.Collection;

class KeyMetaDataFactory {
	private static KeyMetaDataFactory factory = null;

	private static final String className = KeyMetaDataFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Returns the singleton instance of this factory.
	 * 
	 * @return instance of this factory.
	 */
	public static KeyMetaDataFactory getInstance() {
		// The first call creates the instance, and every later call returns that same object.
		if (factory == null) {
			factory = new KeyMetaDataFactory();
		}
		return factory;
	}

	/**
	 * Creates the KLMKey meta data.
	 * 
	 * @param key
	 *            requires Key Properties which needs to be inserted
	 * @return KLMKey Populates the KLMKeys with the generated UUID and
	 *         version
	 * @throws TklmDataStoreException
	 */
	KLMKey create(final KLMKey key) throws TklmDataStoreException {
		// This is cleared only for NO_KEY_MATERIAL keys, which get a key row but no key store
		// relation.
		boolean createRelation = true;
		// A null key returns null before any logging or database work.
		if (key == null)
			return null;
		this.debug.entry("klmstoreapi", KeyMetaDataFactory.className,
				"create(KLMKey)", new Object[] { key.toString() });
		GroupSearch groups = GroupSearch.getInstance();
		java.lang.String keyalias = key.getAlias();
		// The alias is compared and stored in lower case, so "MyKey" and "mykey" count as the same
		// alias.
		keyalias = keyalias == null ? null : keyalias.toLowerCase();
		if (keyalias != null) {
			key.setAlias(keyalias.toLowerCase());

			Collection<KLMGroup> groupMembers = groups.searchAllGroupNames();
			if (groupMembers != null && groupMembers.size() > 0) {
				for (java.util.Iterator iter = groupMembers.iterator(); iter
						.hasNext();) {
					KLMGroup r = (KLMGroup) iter.next();
					// Group names are lowercased here as well, so a group named "Backup" blocks
					// the alias "backup" with KeyGroupCannotBeKeyAliasException.
					if (r.getGroupName().toLowerCase().equals(keyalias)) {
						throw new KeyGroupCannotBeKeyAliasException(
								new Object[] { keyalias });
					}
				}
			}

		}
		try {
			/*
			 * check if key store information exists. If yes then use that for
			 * storage. If key store information does not exist then it is a
			 * known error.
			 */
			String keyStoreUuid = key.getKeyStoreUuid();
			String keyStoreName = key.getKeyStoreName();
			this.debug.trace("klmstoreapi", KeyMetaDataFactory.className,
					"create(KLMKey)", "The Key Store Uuid  = " + keyStoreUuid);
			// At least one of the key store UUID or the key store name must be set, or the key has
			// nowhere to be stored.
			if (keyStoreUuid == null && keyStoreName == null) {
				this.debug
						.trace(
								"klmstoreapi",
								KeyMetaDataFactory.className,
								"create(KLMKey)",
								"The key store meta data does not exist for the key store "
										+ keyStoreName);
				ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
				ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
				ex.setObjectName(keyStoreName);
				throw ex;
			}
			
			// The marker is matched ignoring case, and it skips both the key store lookup and the
			// password comparison.
			if (keyStoreUuid != null && "NO_KEY_MATERIAL".equalsIgnoreCase(keyStoreUuid)) {
				createRelation = false;
			}
			else {
				KLMKeyStore keyStore = null;
				KeyStoreMetaDataEntity keyStoreMD = KeyStoreMetaDataEntity
						.getInstance();
				// When both are given, the UUID wins and the key's key store name is overwritten
				// with the stored key store's name.
				if (keyStoreUuid != null) {
					keyStore = keyStoreMD.lookup(keyStoreUuid);
					// Fill in the key store name
					keyStoreName = keyStore.getKeyStoreName();
					key.setKeyStoreName(keyStoreName);
	
				} else {
					this.debug.trace("klmstoreapi",
							KeyMetaDataFactory.className, "create(KLMKey)",
							"SearchByName = " + keyStoreName);
					// The name path fills in the key store UUID, which addKeyStoreRelation later
					// writes as the relation's key store id.
					keyStore = keyStoreMD.searchByName(keyStoreName);
					if (keyStore == null) {
						ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
						ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
						ex.setObjectName(keyStoreName);
						throw ex;
					}
					// Fill the key store ID so that later on can be used.
					key.setKeyStoreUuid(keyStore.getKeyStoreUuid());
				}
				if (keyStore == null) {
					ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
					ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
					ex.setObjectName(keyStoreName);
					throw ex;
				}
				this.debug.trace("klmstoreapi", KeyMetaDataFactory.className,
						"create(KLMKey)",
						" The key store id where key will be stored "
								+ keyStore.getKeyStoreUuid());
	
				/*
				 * If key password and key store password same then set password
				 * null in key table.
				 */
				char[] keyPassword = key.getPassword();
				char[] keyStorePassword = keyStore.getKeyStorePwd();
				// The passwords are compared by character content. When they are equal, the key's
				// password is cleared, so the relation row stores no separate key password.
				if (keyPassword != null && keyStorePassword != null && String.valueOf(keyPassword).equals(String.valueOf(keyStorePassword))) {
					this.debug
							.trace("klmstoreapi", KeyMetaDataFactory.className,
									"create(KLMKey)", "The key and keystore password are same. key password set to null");
	
					key.setPassword(null);
				}
	
			}
			Insert insert = new Insert();
			// The UUID and VERSION are read back from the parameters because getNamedParametersMap
			// may generate the UUID and always sets the version to 0.
			NamedParameters params = getNamedParametersMap(key);
			insert.execute("KMT_KEY", "", params);
			key.setUUID((String) params.getParamValue("UUID"));
			key.setVersion((Integer) params.getParamValue("VERSION"));
		} catch (TklmDataStoreException e) {
			this.debug.trace("klmstoreapi", KeyMetaDataFactory.className,
					"create(KLMKey)", "tklmDataStoreException", e);
			throw e;
		}
		// The relation is written only after the insert, because it needs the UUID assigned above.
		if (createRelation) {
			addKeyStoreRelation(key);
		}
		this.debug.exit(
				"klmstoreapi",
				KeyMetaDataFactory.className,
				"create(KLMKey)",
				key == null ? null : key.toString());

		return key;
	}

	/**
	 * Optional columns are added only when the key has a value for them, so unset fields are left
	 * out of the insert.
	 */
	private NamedParameters getNamedParametersMap(KLMKey key)
			throws TklmDataStoreException {

		this.debug.entry("klmstoreapi", KeyMetaDataFactory.className,
				"getNamedParametersMap(KLMKey)");

		NamedParameters params = new NamedParameters();

		// set/reset the key attributes
		if (key.getUUID() != null)
			params.addParam("UUID", key.getUUID());
		else
			params.addParam("UUID", UUIDFactory.getInstance()
					.createUUID("KEY"));
		params.addParam("AUTOSTATECHANGE", 1);
		// A key without a hash value gets the bytes of a freshly generated UUID string, so the
		// column is always filled.
		if (key.getHashValue() == null) {
			params.addParam("HASHVALUE", UUIDFactory.getInstance()
					.createUUID().getBytes());
		} else {
			params.addParam("HASHVALUE", key.getHashValue());
		}
		if (key.getDescription() != null)
			params.addParam("DESCRIPTION", key.getDescription());
		if (key.getKeyMaterial() != null) {
			// The encoded key bytes are encrypted by EncryptionManager before they are stored. An
			// encryption failure surfaces as TklmDataStoreException, and null encoded bytes leave
			// KEY_DATA out.
			byte[] kdata = key.getKeyMaterial().getEncoded();
			if (kdata != null) {
				byte[] encryptedData = null;
				try {
					encryptedData = EncryptionManager.getInstance().encrypt(kdata);
				} catch (EncryptionException e) {
					this.debug.trace("klmstoreapi",
							KeyMetaDataFactory.className,
							"getNamedParametersMap(KLMKey)", e);
					throw new TklmDataStoreException(e);
				}
				params.addParam("KEY_DATA", encryptedData);
			}
		}
		// A previous state of -1 means none, and then the column is omitted.
		if (key.getPreviousState() != -1) {
			params.addParam("PREVSTATE", key.getPreviousState());
		}
		if (key.getX509ExtSKI() != null) {
			params.addParam("X509EXT_SKI", key.getX509ExtSKI());
		}
		if (key.getSha1PubKeySKI() != null) {
			params.addParam("SHA1PUBKEY_SKI", key.getSha1PubKeySKI());
		}
		if (key.getKeyFormat() != null) {
			// The format is stored as the enum's ordinal, so reordering that enum would change
			// what stored rows mean.
			params.addParam("FORMAT", key.getKeyFormat().ordinal());
		}

		KmipEntityUtils.appendSinglevaluedAttributes(params, key);

		// New rows always start at version 0, and KeyMetaDataUpdate raises this by one on each
		// changing update.
		params.addParam("VERSION", 0);

		this.debug.exit("klmstoreapi", KeyMetaDataFactory.className,
				"getNamedParametersMap(KLMKey)");

		return params;
	}

	/**
	 * Builds the relation from the key's alias, key store UUID, UUID, device type and password,
	 * then hands it to KeyStoreRelation.create.
	 */
	private void addKeyStoreRelation(KLMKey key) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", KeyMetaDataFactory.className,
				"addKeyStoreRelation(KLMKey)");
		// add relationship between key and key store
		KeyStoreRelation ks = new KeyStoreRelation();

		TklmKeyStoreRelation teue = new TklmKeyStoreRelation();

		teue.setAlias(key.getAlias());
		teue.setKeyStoreId(key.getKeyStoreUuid());
		teue.setUuid(key.getUUID());
		teue.setDeviceType(key.getDeviceType());
		// The char array is copied into a String for the relation, and a null password is stored
		// as none.
		if (key.getPassword() != null) {
			teue.setPassword(new String(key.getPassword()));
		} else {
			// There is no password. remove existing password in relation to keystore
			teue.setPassword(null);
		}
		if (teue != null) {
			this.debug.trace("klmstoreapi", KeyMetaDataFactory.className, "addKeyStoreRelation(KLMKey)", teue.toString());
		}
		ks.create(teue);
		this.debug.exit("klmstoreapi", KeyMetaDataFactory.className,
				"addKeyStoreRelation(KLMKey)");
	}
}
