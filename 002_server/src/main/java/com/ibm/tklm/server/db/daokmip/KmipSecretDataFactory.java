/*
 * Inserts a new secret data row and then the object's multivalued attribute rows, and returns the
 * same object with its uuid set and its version at 0. Column values are gathered into one
 * NamedParameters map and written with a single Insert. The key password is encrypted before it is
 * added to that map.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

/**
 * Factory for creating secret data objects
 */
class KmipSecretDataFactory {

	private static KmipSecretDataFactory factory = null;

	private final static String className = KmipSecretDataFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public static KmipSecretDataFactory getInstance() {
		if (factory == null) {
			factory = new KmipSecretDataFactory();
		}
		return factory;
	}


	/**
	 * Registers a secret data object in the database
	 * 
	 * @param secretData
	 *            the secretData object to be registered
	 * @return the secretData object containing its UUID from the database.
	 * @throws TklmDataStoreException
	 */
	SecretData register(SecretData secretData) throws TklmDataStoreException {
		// A null argument returns null without any database access or debug logging.
		if (secretData == null)
			return null;

		debug.entry("klmstoreapi", className,
				"register(SecretData)",
				new Object[] { secretData });

		NamedParameters parms = new NamedParameters();

		String uuid = secretData.getUUID();
		// A caller-supplied uuid is kept; only a missing uuid is generated from "K_SEC_DATA", the
		// prefix that KmipSecretDataEntity.lookupUuid requires.
		if (uuid == null) {
			uuid = UUIDFactory.getInstance().createUUID("K_SEC_DATA");
		}

		KeyFormat keyFormat = secretData.getKeyFormat();
		if (keyFormat != null) {
			// The format is stored as its ordinal and read back by index, so reordering the
			// KeyFormat constants changes the meaning of stored rows.
			parms.addParam(KmipSecretDataEntity.COLUMN_FORMAT, keyFormat
					.ordinal());
		}
		parms.addParam(KmipSecretDataEntity.COLUMN_UUID, uuid);
		parms.addParam(KmipSecretDataEntity.COLUMN_TYPE, secretData.getType());
		parms
				.addParam(KmipSecretDataEntity.COLUMN_ALIAS, secretData
						.getAlias());
		parms.addParam(KmipSecretDataEntity.COLUMN_KEYSTOREID, secretData
				.getKeyStoreId());

		// A previous state of -1 means unset, so the column is left out of the insert.
		if (secretData.getPreviousState() != -1) {
			parms.addParam(KmipSecretDataEntity.COLUMN_PREVSTATE, secretData
					.getPreviousState());
		}

		String tempKeyPass = secretData.getKeyPassword();
		if (tempKeyPass != null) {
			String encKeyPass = null;

			try {
				// An encryption failure aborts the call as a TklmDataStoreException before
				// anything is inserted.
				encKeyPass = EncryptionManager.getInstance().encrypt(tempKeyPass);
			} catch (EncryptionException e) {
				debug.trace("klmstoreapi", className, "register(SecretData)",
						e);
				throw new TklmDataStoreException(e);
			}

			parms.addParam(KmipSecretDataEntity.COLUMN_KEYPASSWORD, encKeyPass);
		}

		// New rows start at version 0, and KmipSecretDataUpdate raises the version by one on each
		// update that writes columns.
		parms.addParam(KmipSecretDataEntity.COLUMN_VERSION, 0);

		KmipEntityUtils.appendSinglevaluedAttributes(parms, secretData);
		Insert ins = new Insert();
		ins.execute(KmipSecretDataEntity.TABLE_NAME, "", parms);


		// set uuid
		secretData.setUUID(uuid);
		// The uuid is already set on the object here, so this call receives the uuid the main row
		// was stored under.
		KmipEntityUtils.createMultivaluedAttributes(secretData);

		// set uuid
		secretData.setUUID(uuid);

		// set version
		secretData.setVersion(0);

		debug.exit("klmstoreapi", className,
				"register(SecretData)",
				secretData == null ? null : secretData.toString());

		return secretData;

	}

}
