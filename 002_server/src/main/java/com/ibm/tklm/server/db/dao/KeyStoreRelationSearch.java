/*
 * Reads rows from the KMT_KEYSTR_RN table, whose columns hold a key's alias, UUID, keystore id,
 * device type and encrypted key password. Lookups by alias, key UUID or device type build AND
 * filters with NamedParameters and run them through Search. Each row passes to processRow, which
 * decrypts the password. Counting and last-alias lookups instead assemble SQL text from
 * KeyStoreRelationSQLFactory and run it through Utils. Each query method closes the result set's
 * statement in a finally block and hands SQLExceptions to Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class KeyStoreRelationSearch {
	private static final String CLASS_NAME = KeyStoreRelationSearch.class.getName();
	private static final String className = KeyStoreRelationSearch.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * The single instance, created on the first getInstance call and returned on every later call.
	 */
	private static KeyStoreRelationSearch theInstance = null;

	private KeyStoreRelationSearch() {
	}

	public static KeyStoreRelationSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KeyStoreRelationSearch();
		}
		return theInstance;
	}

	private static final Logger trcLogger = Logger.getLogger(CLASS_NAME);

	/**
	 * Returns a two-slot array for the rows matching both alias and keystore UUID, filled in row
	 * order; slots with no row stay null. For example, one match gives [relation, null]. More than
	 * two matches throw TklmDataStoreException.
	 */
	public TklmKeyStoreRelation[] searchByAlias(String keyAlias, String keyStoreUuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchByAlias(keyAlias)", new Object[]{keyAlias});
		// The length is always two, so callers must test slots for null rather than rely on the
		// length.
		TklmKeyStoreRelation keyRelation[] = new TklmKeyStoreRelation[]{null, null};
		Search s = new Search();
		NamedParameters searchParams = new NamedParameters();
		searchParams.addParam("ALIAS", keyAlias);
		searchParams.addParam("KEYSTOREID", keyStoreUuid);
		ResultSet rs = s.searchByANDFilter("KMT_KEYSTR_RN", "", searchParams);

		try {
			Collection col = new ArrayList(2);
			while (rs.next()) {
				TklmKeyStoreRelation sObj = processRow(rs);
				col.add(sObj);
			}

			// Checking the size before copying keeps the index i within 0..1.
			if (col.size() > 2) {
				throw new TklmDataStoreException("Unexpected number of keys found");
			}
			if (col.size() > 0) {
				Iterator<TklmKeyStoreRelation> it = col.iterator();
				int i = 0;
				while (it.hasNext()) {
					TklmKeyStoreRelation sObj = it.next();
					keyRelation[i++] = sObj;
				}
			}

		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchByAlias(keyAlias)", e);
		} finally {
			try {
				if (rs != null) {
					// The statement opened by Search is reached only through the result set, so it
					// is closed here along with it.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException e1) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchByAlias(keyAlias)", e1);
			}
		}
		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASS_NAME, "searchByAlias(keyAlias)");
		}
		debug.exit("klmstoreapi", CLASS_NAME, "searchByAlias(keyAlias)", keyRelation);
		return keyRelation;
	}

	/**
	 * Returns every row whose UUID matches, in an array sized to the row count; returns null, not
	 * an empty array, when nothing matches.
	 */
	public TklmKeyStoreRelation[] searchByKeyId(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchByKeyId (String)", new Object[]{uuid});
		TklmKeyStoreRelation keyObj[] = null;
		Search s = new Search();
		NamedParameters searchParams = new NamedParameters();
		searchParams.addParam("UUID", uuid);
		ResultSet rs = s.searchByANDFilter("KMT_KEYSTR_RN", "", searchParams);
		try {
			Collection col = new ArrayList();
			while (rs.next()) {
				TklmKeyStoreRelation sObj = processRow(rs);
				col.add(sObj);
			}
			if (col.size() > 0) {
				keyObj = new TklmKeyStoreRelation[col.size()];
				Iterator<TklmKeyStoreRelation> it = col.iterator();
				int i = 0;
				while (it.hasNext()) {
					TklmKeyStoreRelation sObj = it.next();
					keyObj[i++] = sObj;
				}
			}

		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchByKeyId (String)", e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException e1) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "searchByKeyId (String)", e1);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, "searchByKeyId (String)", new Object[]{keyObj});
		return keyObj;
	}

	/**
	 * Returns 0 at once if no keystore has the given name. Otherwise picks one of eight count
	 * queries by which of alias pattern, states and types are non-null, fills its placeholders
	 * with MessageFormat, appends the device-type filter on alias T4 and binds the keystore UUID.
	 * It returns the count from the first column.
	 */
	public int getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[], String[] deviceTypes)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])",
				new Object[]{keyAliasPattern});
		String keyAll = "keystorern.count.all";
		String keyAlias = "keystorern.count.Alias";
		String keyState_query = "keystorern.count.State";
		String keyType_query = "keystorern.count.Type";
		String keyAliasAndState_query = "keystorern.count.AliasState";
		String keyAliasAndType_query = "keystorern.count.AliasType";
		String keyTypeAndState_query = "keystorern.count.TypeState";
		String keyAliasAndTypeAndState_query = "keystorern.count.AliasTypeState";

		ResultSet rs = null;
		int count = 0;
		KLMKeyStore keyStore = KeyStoreMetaDataSearch.getInstance().searchByName(keystoreName);
		if (keyStore == null) {
			debug.exit("klmstoreapi", className,
					"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", "count=" + count);
			return count;
		}

		// The pattern is lowercased and wrapped in percent signs so it matches any alias
		// containing it; "Key1" becomes '%key1%'.
		if (keyAliasPattern != null) {
			// quotes are doubled so the pattern stays inside the SQL literal
			String tempStr = keyAliasPattern.toLowerCase().replace("'", "''");
			keyAliasPattern = "'%" + tempStr + "%'";
		}
		String keyStateStr = SQLFactoryUtil.SqlOr(keyState);
		String keyTypeStr = SQLFactoryUtil.SqlOr(keyType);
		String selectCmd;
		// The branch order matters: all three filters first, then each single filter with the
		// other two null, then pairs. When a pair test is reached, the third filter must be null.
		// For example, states and types set with no alias fall through to the TypeState query.
		if (keyState != null && keyAliasPattern != null && keyType != null) {
			selectCmd = MessageFormat.format(KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyAliasAndTypeAndState_query), keyStateStr,
					keyTypeStr, keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		} else if (keyState != null && keyAliasPattern == null && keyType == null) {
			selectCmd = MessageFormat.format(KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyState_query), keyStateStr);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		} else if (keyAliasPattern != null && keyState == null && keyType == null) {
			selectCmd = MessageFormat.format(KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyAlias), keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		} else if (keyAliasPattern == null && keyState == null && keyType != null) {
			selectCmd = MessageFormat.format(KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyType_query), keyTypeStr);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		} else if (keyState != null && keyAliasPattern != null) {
			selectCmd = MessageFormat.format(KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyAliasAndState_query), keyStateStr,
					keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		} else if (keyType != null && keyAliasPattern != null) {
			selectCmd = MessageFormat.format(KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyAliasAndType_query), keyTypeStr,
					keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		} else if (keyType != null && keyState != null) {
			// Here the type string is the first argument and the state string the second, matching
			// the TypeState template's placeholder order.
			selectCmd = MessageFormat.format(KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyTypeAndState_query), keyTypeStr, keyStateStr);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		} else {
			selectCmd = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(keyAll);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypes, "T4");
		}
		// The keystore UUID goes in as bind parameter 1 through setString below, not as inlined
		// text.
		selectCmd = selectCmd + " AND T3.KEYSTOREID = ?";
		debug.trace("klmstoreapi", className,
				"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", "selectCmd=" + selectCmd);
		PreparedStatement stmt = null;
		try {
			stmt = Utils.createPreparedStatement(selectCmd);
			stmt.setString(1, keyStore.getKeyStoreUuid());
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(className,
					"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", e);
			// No result set exists after a failure here, so only the statement is closed; rs stays
			// null and the next block returns 0.
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e1) {
				Utils.defaultSqlExceptionHandler(className,
						"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", e1);
			}
		}

		try {
			if (rs == null) {
				debug.exit("klmstoreapi", className,
						"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", new Object[]{0});
				return 0;
			}

			// The count comes from the first column of the first row and stays 0 when no row comes
			// back.
			if (rs.next()) {
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(className,
					"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException e1) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", e1);
			}
		}

		debug.exit("klmstoreapi", className,
				"getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])", "count=" + count);
		return count;
	}

	/**
	 * Lowercases the given alias, runs the query built by generateLastKeyAliasSQL, and returns the
	 * ALIAS column of the first row. It returns null when the query fails or yields no row.
	 */
	public String getLastKeyAlias(String lastKeyAlias) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "getLastKeyAlias(keyAlias)", new Object[]{lastKeyAlias});
		ResultSet rs = null;
		lastKeyAlias = lastKeyAlias.toLowerCase();
		String selectCmd = null;
		String nextKeyAlias = null;
		if (lastKeyAlias != null) {
			selectCmd = KeyStoreRelationSQLFactory.getInstance().generateLastKeyAliasSQL(lastKeyAlias);
		}
		Statement stmt = null;
		try {
			stmt = Utils.createStatement();
			rs = stmt.executeQuery(selectCmd);
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(className, "getLastKeyAlias(keyAlias)", e);
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e1) {
				Utils.defaultSqlExceptionHandler(className, "getLastKeyAlias(keyAlias)", e1);
			}
		}

		try {
			if (rs == null) {
				debug.exit("klmstoreapi", className, "getLastKeyAlias(keyAlias)", new Object[]{nextKeyAlias});
				return null;
			}
			if (rs.next()) {
				nextKeyAlias = rs.getString("ALIAS");
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(className, "getLastKeyAlias(keyAlias)", e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException e1) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "getLastKeyAlias(keyAlias)", e1);
			}
		}
		debug.exit("klmstoreapi", className, "getLastKeyAlias(keyAlias)", "lastKeyAlias=" + nextKeyAlias);
		return nextKeyAlias;
	}

	/**
	 * Collects every row matching both device type id and keystore UUID, in result order; no match
	 * gives an empty collection rather than null.
	 */
	public Collection<TklmKeyStoreRelation> searchByDeviceType(int deviceType, String keyStoreUuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "searchByDeviceType (deviceType, keyStoreUuid)", new Object[]{deviceType, keyStoreUuid});
		Search s = new Search();
		NamedParameters searchParams = new NamedParameters();
		searchParams.addParam("DEVICE_TYPE_ID", deviceType);
		searchParams.addParam("KEYSTOREID", keyStoreUuid);
		ResultSet rs = s.searchByANDFilter("KMT_KEYSTR_RN", "", searchParams);
		Collection collection = new ArrayList();
		try {
			while (rs.next()) {
				TklmKeyStoreRelation sObj = processRow(rs);
				collection.add(sObj);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(className, "searchByDeviceType (deviceType, keyStoreUuid)", e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException e1) {
				Utils.defaultSqlExceptionHandler(className, "searchByDeviceType (deviceType, keyStoreUuid)", e1);
			}
		}
		debug.exit("klmstoreapi", className, "searchByDeviceType (deviceType, keyStoreUuid)");
		return collection;
	}

	/**
	 * Builds one relation from the current row, so the cursor must already sit on a row. A null
	 * KEYPASSWORD leaves the password unset. A decryption failure is rethrown as
	 * TklmDataStoreException, which ends the caller's row loop.
	 */
	private TklmKeyStoreRelation processRow(ResultSet rs) throws SQLException, TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "processRow(rs)");
		TklmKeyStoreRelation keyObj = new TklmKeyStoreRelation();
		keyObj.setAlias(rs.getString("ALIAS"));
		keyObj.setKeyStoreId(rs.getString("KEYSTOREID"));
		keyObj.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
		String passwd = rs.getString("KEYPASSWORD");
		String uPass = null;
		if (passwd != null) {
			try {
				uPass = EncryptionManager.getInstance().decrypt(passwd);
			} catch (EncryptionException e) {
				debug.trace("klmstoreapi", CLASS_NAME, "processRow(rs)", e);
				throw new TklmDataStoreException(e);
			}
			keyObj.setPassword(uPass);
		}
		keyObj.setUuid(rs.getString("UUID"));

		debug.exit("klmstoreapi", CLASS_NAME, "processRow(rs)", keyObj);
		return keyObj;
	}
}
