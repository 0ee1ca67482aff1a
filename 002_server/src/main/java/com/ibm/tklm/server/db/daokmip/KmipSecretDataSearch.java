/*
 * Loads one secret data object by uuid. It reads the matching row through Search, copies each
 * non-null column onto a new SecretData and decrypts the key password. KmipEntityUtils then adds
 * the remaining single-valued columns and the multivalued attributes. A missing row raises
 * ObjectDoesNotExistException instead of returning null.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

class KmipSecretDataSearch {

	private final static String CLASS_NAME = KmipSecretDataSearch.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static KmipSecretDataSearch theInstance = null;

	private KmipSecretDataSearch() {
	};

	public static KmipSecretDataSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KmipSecretDataSearch();
		}
		return theInstance;
	}

	public SecretData lookupByUuid(String uuid)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)",
				new Object[] { uuid });
		ResultSet rs = null;
		SecretData key = null;
		// The statement behind the returned result set is closed in the finally block, whether the
		// method returns normally or throws.
		Search s = new Search();
		rs = s.lookup(KmipSecretDataEntity.TABLE_NAME, null,
				KmipSecretDataEntity.COLUMN_UUID, uuid);

		try {
			if (rs.next()) {
				key = new SecretData();
				// PREVSTATE and FORMAT are read only when this set lists them, so a result set
				// without those columns still loads.
				Set<String> columnNameSet = Utils.getColumnNameSet(rs);

				String tempAlias = rs
						.getString(KmipSecretDataEntity.COLUMN_ALIAS);
				if (tempAlias != null) {
					key.setAlias(tempAlias);
				}

				// getObject is used because getInt would turn a SQL NULL into 0; here a NULL
				// leaves the type unset.
				Object tempType = rs
						.getObject(KmipSecretDataEntity.COLUMN_TYPE);
				if (tempType != null) {
					key.setType((Integer) tempType);
				}

				String tempKeyStoreID = rs
						.getString(KmipSecretDataEntity.COLUMN_KEYSTOREID);
				if (tempKeyStoreID != null) {
					key.setKeyStoreId(tempKeyStoreID);
				}

				String tempKeyPass = rs
						.getString(KmipSecretDataEntity.COLUMN_KEYPASSWORD);
				if (tempKeyPass != null) {
					String decryptedKey = null;
					try {
						// Reverses the encryption applied by KmipSecretDataFactory.register; a
						// failure is rethrown as TklmDataStoreException.
						decryptedKey = EncryptionManager.getInstance()
								.decrypt(tempKeyPass);
					} catch (EncryptionException e) {
						debug.trace("klmstoreapi", CLASS_NAME,
								"lookup(String)", e);
						throw new TklmDataStoreException(e);
					}
					key.setKeyPassword(decryptedKey);
				}

				if (columnNameSet
						.contains(KmipSecretDataEntity.COLUMN_PREVSTATE)) {
					int prevState = rs
							.getInt(KmipSecretDataEntity.COLUMN_PREVSTATE);
					key.setPreviousState(prevState);
				}

				if (columnNameSet.contains(KmipSecretDataEntity.COLUMN_FORMAT)) {
					int keyFormatOrdinal = rs
							.getInt(KmipSecretDataEntity.COLUMN_FORMAT);
					// The column holds a KeyFormat ordinal, so it must lie between 0 and
					// values().length - 1.
					KeyFormat keyFormat = KeyFormat.values()[keyFormatOrdinal];
					key.setKeyFormat(keyFormat);
				}

				KmipEntityUtils.appendSinglevaluedAttributes(rs,
						key, columnNameSet);
				KmipEntityUtils.appendMultivaluedAttributes(key);

			}

			else {

				// ObjectDoesNotExistException is not an SQLException, so it passes the catch below
				// and reaches the caller after the finally block has closed the statement.
				debug.exit("klmstoreapi", CLASS_NAME,
						"lookup(String)", "SecretData=" + null);
				ObjectDoesNotExistException ex = new ObjectDoesNotExistException();

				ex.setObjectUUID(uuid);
				ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.SECRET_DATA);
				throw ex;
			}

		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
		} finally {
			try {
				if (rs != null) {
					// The statement is closed before its result set. An SQLException raised while
					// closing is swallowed, so it never replaces an exception that is already
					// propagating.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
			} finally {
				rs = null;
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", key);

		return key;
	}
}
