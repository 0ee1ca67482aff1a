/*
 * Gives callers one entry point for secret data rows in KMT_KMIP_OBJECT_SECRET_DATA. Registration
 * goes to KmipSecretDataFactory, reads go to KmipSecretDataSearch and updates go to
 * KmipSecretDataUpdate, while deletion is done here. Name lookups first resolve a uuid through
 * ObjectNameSearch and then load the row by that uuid. This class and those three helpers are each
 * reached through a lazily created shared instance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

public class KmipSecretDataEntity implements KmipEntityInterface {

	/* table name */
	public static final String TABLE_NAME = "KMT_KMIP_OBJECT_SECRET_DATA";

	/* table columns */
	public static final String COLUMN_TYPE = "TYPE";
	public static final String COLUMN_ALIAS = "ALIAS";
	public static final String COLUMN_KEYSTOREID = "KEYSTORE_UUID";
	public static final String COLUMN_KEYPASSWORD = "KEYPASSWORD";
	public static final String COLUMN_LEASE_TIME = "LEASE_TIME";
	public static final String COLUMN_PREVSTATE = "PREVSTATE";
	public static final String COLUMN_FORMAT = "FORMAT";
	public static final String COLUMN_UUID = "UUID";
	public static final String COLUMN_OWNER = "OWNER";
	public static final String COLUMN_VERSION = "VERSION";

	/**
	 * Created on the first getInstance call and returned on every later call; the private
	 * constructor leaves getInstance as the only way to obtain an instance.
	 */
	private static KmipSecretDataEntity theInstance = null;
	private final static String CLASS_NAME = KmipSecretDataEntity.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private KmipSecretDataEntity() {
	}

	public static final KmipSecretDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KmipSecretDataEntity();
		}
		return theInstance;
	}

	public SecretData register(SecretData object)
			throws TklmDataStoreException {
		return KmipSecretDataFactory.getInstance().register(object);
	}

	/**
	 * Child rows are removed only for attributes that are non-null on the passed object, so rows
	 * for attributes left null on it stay in place; the main row is removed last. A null uuid
	 * makes the whole call a no-op.
	 */
	public void delete(SecretData object) throws TklmDataStoreException

	{
		String uuid = object.getUUID();
		if (uuid != null) {
			if (object.getApplicationSpecificInformation() != null) {
				ApplicationSpecificInformationEntity.getInstance()
						.deleteByUuid(uuid);
			}
			if (object.getObjectGroups() != null) {
				ObjectGroupEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getCustoms() != null) {
				CustomAttributeEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getNames() != null) {
				ObjectNameEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getDigest() != null) {
				DigestEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getLink() != null) {
				LinkEntity.getInstance().deleteByUuid(uuid);
			}

			if (object.getParameters() != null) {
				CryptoParametersEntity.getInstance().deleteByUuid(uuid);
			}

			new Delete().delete(TABLE_NAME, null, COLUMN_UUID, uuid);

		}

	}

	@Override
	public SecretData lookup(String identifier, String type)
			throws TklmDataStoreException {

		// NAME is the fallback: a null or unknown type such as "foo" makes valueOf throw, the
		// empty catch keeps NAME, and the identifier is searched as a name.
		LOOKUP_TYPE lookupType = LOOKUP_TYPE.NAME;
		try {
			lookupType = LOOKUP_TYPE.valueOf(type);
		} catch (Exception e) {
			// Just in case someone passes an illegal type
			// set it to Name and try to find by name
		}
		if (lookupType == LOOKUP_TYPE.NAME)
			return lookupByName(identifier);
		else
			return lookupByUuid(identifier);
	}

	@Override
	public SecretData lookupByName(String name) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupByName(String)",
				new Object[] { name });
		SecretData sk = null;
		// Null means the name is unknown or maps to a non-secret-data uuid; the method then
		// returns null rather than throwing.
		String uuid = lookupUuid(name);
		if (uuid != null) {
			sk = KmipSecretDataSearch.getInstance().lookupByUuid(uuid);
		}
		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupByName(String)", sk);
		return sk;

	}

	@Override
	public SecretData lookupByUuid(String uuid) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupByUuid(String)",
				new Object[] { uuid });
		// Unlike lookupByName, a missing row does not yield null, because KmipSecretDataSearch
		// throws ObjectDoesNotExistException.
		SecretData sk = KmipSecretDataSearch.getInstance().lookupByUuid(uuid);
		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", sk);
		return sk;

	}

	@Override
	public String lookupUuid(String name) throws TklmDataStoreException {
		this.debug.entry("klmstoreapi", CLASS_NAME, "lookupUuid(String)",
				new Object[] { name });
		String uuid = ObjectNameSearch.getInstance().lookupByTextName(name);

		if (uuid != null) {
			// A name can resolve to a uuid of another object kind, so only uuids beginning with
			// "K_SEC_DATA" are accepted; that is the same string register passes to UUIDFactory.
			if (!uuid.startsWith("K_SEC_DATA")) {
				uuid = null;
			}
		}

		this.debug.exit("klmstoreapi", CLASS_NAME, "lookupUuid(String)", uuid);
		return uuid;
	}
	
    public void update(String uuid, SecretData object) throws TklmDataStoreException {

            String signature = "update (String, SecretData)";
            this.debug.entry("klmstoreapi", CLASS_NAME, signature, new Object[] { uuid, object });

            // A null uuid or object is logged and ignored. Otherwise KmipSecretDataUpdate compares
            // versions and can throw ConcurrentUpdateException or ObjectDoesNotExistException.
            if (uuid == null || object == null) {
                    this.debug.exit("klmstoreapi", CLASS_NAME, signature, "Null parameters");
                    return;
            }
                
            KmipSecretDataUpdate.getInstance().update(uuid, object);
                    this.debug.exit("klmstoreapi", CLASS_NAME, signature);
    }

}
