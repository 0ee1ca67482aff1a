package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Updates a secret data row under optimistic versioning. A request is refused when its version is
 * older than the stored one.
 */
class KmipSecretDataUpdate {
	private static final KMSDebug debug = KMSDebug.getDebug();
	public static final String CLASS_NAME = KmipSecretDataUpdate.class
			.getName();

	private static KmipSecretDataUpdate theInstance = null;

	private KmipSecretDataUpdate() {
	};

	public static KmipSecretDataUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new KmipSecretDataUpdate();
		}
		return theInstance;
	}

	/**
	 * Detects the changes in the i/p object and stores them in the DB.
	 * 
	 * @param uuid
	 *            - uuid of the secret data object to be updated.
	 * @param object
	 *            - secret data object
	 * @throws TklmDataStoreException
	 */
	public void update(String uuid, SecretData object) throws TklmDataStoreException{

		// The object must not be null, since toString is called on it here.
		// KmipSecretDataEntity.update filters out nulls before calling.
		debug.entry("klmstoreapi", CLASS_NAME, "update(String, SecretData)" ,
				new Object[] { uuid, object.toString() });

		int version = object.getVersion();

		// A negative version is rejected before any database access.
		if (version < 0) {
			InvalidVersionException ex = new InvalidVersionException();
			ex.setVersion(version);
			throw ex;
		}

		SecretData store = lookupForUpdate(uuid);

		/*
		 * If the record doesn't exist throw an exception
		 */
		if (store == null) {
			ObjectDoesNotExistException ex = new ObjectDoesNotExistException();

			ex.setObjectUUID(uuid);
			ex.setObjectName(object.getAlias());
			ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.SECRET_DATA);
			throw ex;
		}

		int storeVersion = store.getVersion();

		/*
		 * If updateRequest's version is less than DB version throw an exception
		 */
		if (storeVersion > version) {
			// An equal or newer request version passes. With stored version 3, a request at 2 is
			// refused, while requests at 3 or 4 proceed.
			ConcurrentUpdateException ex = new ConcurrentUpdateException();

			ex.setVersionInStore(storeVersion);
			ex.setVersionInUpdateRequest(version);
			throw ex;
		}

		// The uuid argument overrides any UUID on the object, so both the column writes and the
		// multi-valued updates target this row.
		object.setUUID(uuid);

		NamedParameters parms = detectChanges(object);

		// The version rises only when some column is written. For example, stored 3 gives 4 in
		// both the row and the object. Changes to multi-valued attributes alone leave the version
		// unchanged.
		if ((parms != null) && (parms.size() > 0)) {
			int newVersion = storeVersion + 1;
			parms.addParam(KmipSecretDataEntity.COLUMN_VERSION, newVersion);
			NamedParameters whereParm = new NamedParameters();
			whereParm.addParam(KmipSecretDataEntity.COLUMN_UUID, uuid);
			Update upd = new Update();

			upd.execute(KmipSecretDataEntity.TABLE_NAME, "", parms,
					whereParm);

			object.setVersion(newVersion);
		}

		// update multi-valued attributes
		KmipEntityUtils.updateMultivaluedAttributes(object);

		debug.exit("klmstoreapi", CLASS_NAME, "update(String, SecretData)");
	}

	/**
	 * Collects the column values of the request that are to be written to
	 * the DB.
	 * 
	 * @param object
	 *            - SecretData object to be updated.
	 * @return NamedParameters to be updated.
	 * @throws TklmDataStoreException
	 */
	private NamedParameters detectChanges(SecretData object) throws TklmDataStoreException {

		debug.entry("klmstoreapi", CLASS_NAME,
				"detectChanges(SecretData)", new Object[] { object.toString() });

		// Values are not compared with the stored row. Every attribute set on the request is
		// written again.
		NamedParameters parms = new NamedParameters();

		// A previous state of -1 means none, the same rule register uses.
		if (object.getPreviousState() != -1) {
			parms.addParam(KmipSecretDataEntity.COLUMN_PREVSTATE, object
					.getPreviousState());
		}

		KmipEntityUtils.appendSinglevaluedAttributes(parms, object);

		debug.exit("klmstoreapi", CLASS_NAME, "detectChanges(SecretData)");
		return parms;
	}

	/**
	 * Lookup an object from the Database i.e KMT_KMIP_OBJECT_SECRET_DATA table
	 * for update.
	 * 
	 * @param uuid
	 *            - uuid of the object to be fetched.
	 * @return SecretData object
	 * @throws TklmDataStoreException
	 */
	private static SecretData lookupForUpdate(String uuid) throws TklmDataStoreException {

		debug.entry("klmstoreapi", CLASS_NAME, "lookupForUpdate (String)",
				new Object[] { uuid });

		Search search = new Search();

		// Only UUID and VERSION are needed from this row, because the version check uses nothing
		// else.
		ResultSet rSet = search.lookupForUpdate(
				KmipSecretDataEntity.TABLE_NAME, "", uuid);

		SecretData object = null;

		try {
			if (rSet.next()) {
				object = processForUpdateRow(rSet);
			} else {
				debug.exit("klmstoreapi", CLASS_NAME,
						"lookupForUpdate (String)", "Key with uuid " + uuid
								+ "does not exist.");
				ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
				ex.setObjectUUID(uuid);
				ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.SECRET_DATA);
				throw ex;
			}

		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,
					"lookupForUpdate (String)", e);
		} finally {
			try {
				if (rSet != null) {
					// Unlike the plain search, a failure while closing here goes through the SQL
					// exception handler.
					rSet.getStatement().close();
					rSet.close();
					rSet = null;
				}
			} catch (SQLException e) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"lookupForUpdate (String)", e);
			} finally {
				rSet = null;
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "lookupForUpdate (String)",
				object.toString());
		return object;
	}

	/**
	 * Populates an object of type SecretData, with the data fetched from Database
	 * 
	 * @param rSet
	 *            - ResultSet
	 * @return a SecretData object
	 * @throws SQLException
	 */
	private static SecretData processForUpdateRow(ResultSet rSet) throws SQLException {

		// Only the UUID and version are filled in, and every other field keeps its default.
		SecretData object = new SecretData();

		object.setUUID(rSet.getString(KmipSecretDataEntity.COLUMN_UUID));
		object.setVersion(rSet.getInt(KmipSecretDataEntity.COLUMN_VERSION));

		debug.exit("klmstoreapi", CLASS_NAME,
				"processForUpdateRow(ResultSet)", "Uuid=" + object.getUUID()
						+ ",Version=" + object.getVersion());
		return object;
	}
}
