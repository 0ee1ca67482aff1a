/*
 * Loads key metadata and key material from the key tables, joining each key row with its keystore
 * relations, group memberships and keystore name. Searches build SQL either through the SQL
 * factory helpers or by string concatenation, run it on a JDBC Statement, and turn each row into a
 * KLMKey with processRow. Each result is then passed through appendKeyKeystoreRelationAttributes,
 * appendGroupAttributes and appendKeystoreName, in that order. Destroyed and destroyed-compromised
 * states take a separate, simpler query on KMT_KEY, and rows are filtered again in Java after they
 * are read. Stored key bytes are decrypted with EncryptionManager and rebuilt into
 * java.security.Key objects, with RSA encodings recognized from their DER structure in deduceKey.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.daokmip.KMIPSQLFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared through getInstance; its instance fields are the debug logger and constant strings only,
 * so nothing carries over from one search to the next.
 */
class KeyMetaDataSearch {
	private final KMSDebug debug = KMSDebug.getDebug();

	private static final String CLASS_NAME = KeyMetaDataSearch.class.getName();
	private static final String className = KeyMetaDataSearch.class.getName();
	String KEY_LIMIT_ALL="key.query.limit.KSName";
	String KEY_LIMIT_ALIAS="key.query.limit.KSNameAlias";
	String KEY_LIMIT_STATE="key.query.limit.KSNameState";
	String KEY_LIMIT_TYPE="key.query.limit.KSNameType";
	String KEY_LIMIT_ALIAS_STATE="key.query.limit.KSNameAliasState";
	String KEY_LIMIT_ALIAS_TYPE="key.query.limit.KSNameAliasType";
	String KEY_LIMIT_TYPE_STATE="key.query.limit.KSNameTypeState";
	String KEY_LIMIT_ALIAS_TYPE_STATE="key.query.limit.KSNameAliasTypeState";

    /**
     * Matched case-insensitively as substrings of the TYPE column: in processRow to pick the KMIP
     * object type, and in getKeyFromEncodedBytes to pick how the key bytes are decoded.
     */
    private static final String KEY_TYPE_IDENTIFER_PRIVATE = "PRIVATE";
    private static final String KEY_TYPE_IDENTIFER_PUBLIC = "PUBLIC";
    private static final String KEY_TYPE_IDENTIFER_SYMMETRIC = "SYMMETRIC";

    /**
     * Selects the UUIDs of keys whose keystore relation alias equals the alias of a certificate
     * relation whose certificate has PENDING_TRUST = 1; used only as a subquery of the backup
     * check below.
     */
    private static final String GET_KEYS_OF_PENDING_CERTS_QUERY = "SELECT KMT_KEY.UUID FROM KMT_KEY "
    		+ "INNER JOIN KMT_KEYSTR_RN ON KMT_KEY.UUID = KMT_KEYSTR_RN.UUID "
    		+ "INNER JOIN KMT_CERTSTR_RN ON KMT_KEYSTR_RN.ALIAS = KMT_CERTSTR_RN.ALIAS "
    		+ "INNER JOIN KMT_CERT ON KMT_CERTSTR_RN.UUID = KMT_CERT.UUID "
    		+ "WHERE KMT_CERT.PENDING_TRUST = 1";
    /**
     * Finds at most one key that is not destroyed (DESTROYDATE is null) and either has no recorded
     * backup (LASTBACKUPDATE null) or was created after LASTBACKUPDATE, leaving out keys tied to
     * certificates pending trust. KMT_BACKUP is listed without a join condition, so each key is
     * compared with every backup row. FETCH FIRST ROW ONLY lets the database stop at the first
     * match, since existKeysWithNoBackup only needs to know whether one exists.
     */
    private static final String EXIST_KEYS_WITH_NO_BACKUP_SQL_QUERY = "SELECT KMT_KEY.UUID FROM KMT_KEY, KMT_BACKUP "
    		+ "WHERE KMT_KEY.DESTROYDATE IS NULL AND ((KMT_BACKUP.LASTBACKUPDATE IS NULL) "
    		+ "OR (KMT_KEY.CREATIONDATE > KMT_BACKUP.LASTBACKUPDATE)) "
    		+ "AND  KMT_KEY.UUID NOT IN (" + GET_KEYS_OF_PENDING_CERTS_QUERY + ") "
    		+ "FETCH FIRST ROW ONLY ";

	private KeyMetaDataSearch() {
		super();
	}

	private static KeyMetaDataSearch theInstance = null;

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the private
	 * constructor leaves this as the only way other classes get one.
	 */
	public static KeyMetaDataSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KeyMetaDataSearch();
		}
		return theInstance;
	}

	/**
	 * Loads one key by UUID and fills in its relation, group and keystore-name attributes. A UUID
	 * with no KMT_KEY row raises ObjectDoesNotExistException tagged with that UUID and the KEY
	 * object type; the finally block still closes the statement before the exception leaves.
	 */
	public KLMKey lookup(String aUUID) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookup (String)", new Object[] { aUUID });
		ResultSet rs = new Search().lookup("KMT_KEY", "", "UUID", aUUID);
		KLMKey keyMetaData = null;
		try {
			// Only the first returned row is turned into a KLMKey; any further rows are not read.
			if (rs.next()) {
				keyMetaData = processRow(rs);
			} else {
				debug.exit("klmstoreapi", className, "lookup (String)", "Key=null");
				ObjectDoesNotExistException exception = new ObjectDoesNotExistException();
				exception.setObjectUUID(aUUID);
				exception.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
				throw exception;
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className, "lookup (String)", ex);
		} finally {
			try {
				if (rs != null) {
					// The statement was created inside Search, so it is reached through
					// rs.getStatement() and closed together with the result set.
					Statement stmt = rs.getStatement();
					stmt.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup (String)", ex);
			}
		}

		// These three calls run after the result set and its statement are closed, so each nested
		// search opens its own statement while this one is already released. Their order matches
		// every other caller in this class: relation attributes first, then group IDs, then the
		// keystore name.
		appendKeyKeystoreRelationAttributes(keyMetaData);
		appendGroupAttributes(keyMetaData);
		appendKeystoreName(keyMetaData);

		debug.trace("klmstoreapi", className, "lookup (String)", "Key=" + keyMetaData.toString());
		debug.exit("klmstoreapi", className, "lookup (String)", keyMetaData.toString());
		return keyMetaData;
	}

	/**
	 * Returns the keys found under the given alias in the named keystore as an array, or null when
	 * nothing matches. The alias is lower-cased here because the search compares it with T3.ALIAS
	 * by exact equality.
	 */
	public KLMKey[] lookupKeyByAlias(String keyAlias, String keyStoreName) throws TklmDataStoreException {
		if (keyAlias != null) {
			keyAlias = keyAlias.toLowerCase();
		}
		// A max of -1 skips the FETCH FIRST limit. The null states, types and device types add no
		// filters, and the six-argument overload selects exact alias matching rather than
		// substring matching.
		Collection<KLMKey> foundKeys = searchKeysInKeyStore(keyStoreName, keyAlias, null, null, -1, null);
		int keyCount = 0;
		if (foundKeys != null) {
			keyCount = foundKeys.size();
		}

		debug.exit("klmstoreapi", className, "lookupKeyByAlias (String, String)", "Total number of keys="
				+ keyCount);

		// An empty or null result gives null rather than a zero-length array, so callers must
		// check for null.
		if (keyCount > 0) {
			KLMKey foundKeyMetaData[] = new KLMKey[keyCount];
			Iterator<KLMKey> iter = foundKeys.iterator();
			int count = 0;

			while (iter.hasNext()) {
				KLMKey aKeyMetaData = iter.next();
				foundKeyMetaData[count] = aKeyMetaData;
				count++;
			}

			return foundKeyMetaData;

		}

		return null;
	}

	/**
	 * Finds the keys related to a keystore under one device type. The keystore name is resolved to
	 * its UUID, the matching keystore relations are fetched, and each relation's key is loaded
	 * with lookup and then narrowed to that relation. Returns null when the keystore name is
	 * unknown or no relation matches.
	 */
	public Collection<KLMKey> searchKeyByDeviceType(int deviceType, String keyStoreName) throws TklmDataStoreException {
		String methodName = "searchKeyByDeviceType (deviceType, keyStoreName)";
		KLMKey keyMetaData = null;
		KLMKeyStore keyStoreMetaData = null;
		ArrayList<KLMKey> foundKeyList = null;

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { deviceType, keyStoreName });

		KeyStoreMetaDataSearch keyStoreSearch = KeyStoreMetaDataSearch.getInstance();
		KeyStoreRelationSearch keystoreRelationSearch = KeyStoreRelationSearch.getInstance();

		keyStoreMetaData = keyStoreSearch.searchByName(keyStoreName);

		if (keyStoreMetaData != null) {
			String keyStoreId = keyStoreMetaData.getKeyStoreUuid();
			Collection<TklmKeyStoreRelation> relations = keystoreRelationSearch.searchByDeviceType(deviceType,
					keyStoreId);
			if (relations == null || relations.size() == 0) {
				return null;
			}
			foundKeyList = new ArrayList<KLMKey>(relations.size());
			for (TklmKeyStoreRelation relation : relations) {
				KeyMetaDataSearch search = KeyMetaDataSearch.getInstance();
				// lookup fills the alias and device-type lists from all relations of the key; the
				// next two setters set the single alias and device type from the relation that
				// matched.
				keyMetaData = search.lookup(relation.getUuid());
				if (keyMetaData != null) {
					keyMetaData.setAlias(relation.getAlias());
					keyMetaData.setDeviceType(relation.getDeviceType());
				}
				// The keystore name passed in is set directly, so the result reports the keystore
				// that was searched rather than one derived from the relations.
				keyMetaData.setKeyStoreName(keyStoreName);
				// Group IDs were already set inside lookup; this call replaces them with the
				// result of a fresh membership search.
				appendGroupAttributes(keyMetaData);
				foundKeyList.add(keyMetaData);
			}
		} else {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "The key store name " + keyStoreName
					+ " does not exit.");
			return null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				foundKeyList == null ? null : ("keys found: " + foundKeyList.size()));

		return foundKeyList;
	}

	/**
	 * Passes false for returnAll, so destroyed keys are dropped unless the template itself asks
	 * for a destroyed state.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey keyTemplate, String[] deviceTypeNames)
			throws TklmDataStoreException {
		return searchKeyByTemplate(keyTemplate, false, deviceTypeNames);
	}

	/**
	 * Paged form of the overload above, again with returnAll false; pageNumber counts from 1.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey keyTemplate, String[] deviceTypeNames, int pageNumber, int pageSize)
			throws TklmDataStoreException {
		return searchKeyByTemplate(keyTemplate, false, deviceTypeNames, pageNumber,pageSize);
	}

	/**
	 * The boolean is forwarded as returnAll. True keeps destroyed keys in the result; false drops
	 * them unless the template asks for a destroyed state.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey keyTemplate, boolean excludeDestroyed)
			throws TklmDataStoreException {
		return searchKeyByTemplate(keyTemplate, excludeDestroyed, null);
	}

	/**
	 * Finds keys that match a template. A template with a hash value is matched on HASHVALUE
	 * alone; otherwise, one with a UUID is matched on UUID alone. Only when both are null is a
	 * query built from the template's other fields, its state and the device types. Destroyed rows
	 * are dropped unless requested, and the remaining rows are enriched like lookup results. Every
	 * return gives a list, empty when nothing matches.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey klmKeyTemplate, boolean returnAll, String[] deviceTypeNames)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", new Object[] { klmKeyTemplate,
				Boolean.valueOf(returnAll), deviceTypeNames });
		String uuid = klmKeyTemplate.getUUID();
		byte[] hashvalue = klmKeyTemplate.getHashValue();
		String selectCmd = null;

		if ((uuid == null) && (hashvalue == null)) {
			// Device types set on the template replace the deviceTypeNames argument, so the
			// argument is used only when the template has none.
			String[] deviceTypes = DeviceTypeEntity.getDeviceTypeNames(klmKeyTemplate.getDeviceTypes());
			if ((deviceTypes != null) && (deviceTypes.length > 0)) {
				deviceTypeNames = deviceTypes;
			}
			int pending = klmKeyTemplate.getPending();
			// A pending template is turned into a PREACTIVE search. This changes the caller's
			// template object, and the pending flag then keeps the state clause below from being
			// generated.
			if (pending == 1) {
				klmKeyTemplate.setState(KeyState.PREACTIVE);
			}
			int keyState = klmKeyTemplate.getState();
			boolean searchDestroyed = false;
			boolean searchDestroyedCompromised = false;

			// Destroyed and destroyed-compromised searches are routed to the plain KMT_KEY query
			// in the else branch below.
			if (keyState == KeyState.DESTROYED) {
				searchDestroyed = true;
			} else if (keyState == KeyState.DESTROYED_COMPROMISED) {
				searchDestroyedCompromised = true;
			}

			String stateSQL = "";
			// A negative state means no state filter. For a concrete state, the clause is built
			// against alias T1 for the symmetric-key object type.
			if ((keyState > -1) && (pending != 1)) {
				stateSQL = KMIPSQLFactory.generateStateSQL(new Integer[] { Integer.valueOf(keyState) }, "T1",
						ObjectType.ObjectTypes.SYMMETRIC_KEY);
			}

			StringBuffer whereClause = new StringBuffer();

			// Non-destroyed path: the template filter gets a leading AND, like the other fragments
			// passed to generateSQL in this class. The T4 device-type filter and the state clause
			// follow.
			if ((!searchDestroyed) && (!searchDestroyedCompromised)) {
				String filterSQL = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(
						klmKeyTemplate, true);
				if (filterSQL.length() > 0) {
					whereClause.append(" AND " + filterSQL);
				}

				String deviceTypeClause = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
				if (deviceTypeClause.length() > 0) {
					whereClause.append(deviceTypeClause);
				}

				if (stateSQL.length() > 0) {
					if (whereClause.length() > 0) {
						whereClause.append(" AND ");
					}
					whereClause.append(stateSQL);
					// An ACTIVE search also requires PENDING to be null or 0, so keys still
					// flagged as pending are not reported as active.
					if (keyState == KeyState.ACTIVE) {
						whereClause.append(" AND ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				selectCmd = KeyMetaDataSQLFactory.getInstance().generateSQL(whereClause.toString());
			} else {
				String filterSQL = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(
						klmKeyTemplate, false);
				if (filterSQL.length() > 0) {
					whereClause.append(filterSQL);
				}

				if (stateSQL.length() > 0) {
					if (whereClause.length() > 0) {
						whereClause.append(" AND ");
					}
					whereClause.append(stateSQL);
				}
				selectCmd = "SELECT * FROM KMT_KEY T1 WHERE " + whereClause;
			}
		}

		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<KLMKey> foundKeyMetaData = new ArrayList<KLMKey>();
		try {
			// A hash value takes priority over a UUID. Both exact lookups go through Search, so
			// stmt stays null on these paths and the built selectCmd is not used.
			if (hashvalue != null) {
				NamedParameters params = new NamedParameters();
				params.addParam("HASHVALUE", klmKeyTemplate.getHashValue());
				rs = new Search().searchByANDFilter("KMT_KEY", "", params);
			} else if (uuid != null) {
				NamedParameters params = new NamedParameters();
				params.addParam("UUID", klmKeyTemplate.getUUID());
				rs = new Search().searchByANDFilter("KMT_KEY", "", params);
			} else {
				stmt = Utils.createStatement();

				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", "selectCmd=" + selectCmd);

				rs = stmt.executeQuery(selectCmd);
			}
			// A missing result set yields the empty list; the finally block still runs.
			if (rs == null) {
				return foundKeyMetaData;
			}
			while (rs.next()) {
				KLMKey found = processRow(rs);
				// Rows are filtered again in Java. For example, with a template state of ACTIVE
				// and returnAll false, a row whose state is DESTROYED is skipped; with a template
				// state of DESTROYED, the same row is kept.
				int state = klmKeyTemplate.getState();
				if ((state != KeyState.DESTROYED) && (state != KeyState.DESTROYED_COMPROMISED) && (!returnAll)
						&& ((found.getState() == KeyState.DESTROYED_COMPROMISED) || (found.getState() == KeyState.DESTROYED))) {
					continue;
				}

				appendKeyKeystoreRelationAttributes(found);
				appendGroupAttributes(found);
				appendKeystoreName(found);

				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)",
						"Key=" + found.toString());

				foundKeyMetaData.add(found);
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", ex);
		} finally {
			try {
				// On the built-query path, a failed executeQuery leaves rs null, so the statement
				// is closed directly. Otherwise, closing through rs.getStatement() also covers the
				// statements that Search created.
				if ((rs == null) && (stmt != null)) {
					stmt.close();
				}
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", ex);
			}
		}
		debug.exit("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)",
				"keys matched=" + foundKeyMetaData.size());
		return foundKeyMetaData;
	}
	/**
	 * Same as the unpaged overload, but the built query is wrapped for paging with a 1-based
	 * pageNumber. The hash and UUID lookups ignore pageNumber and pageSize and return every match.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey klmKeyTemplate, boolean returnAll, String[] deviceTypeNames, int pageNumber, int pageSize)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", new Object[] { klmKeyTemplate,
				Boolean.valueOf(returnAll), deviceTypeNames });
		String uuid = klmKeyTemplate.getUUID();
		byte[] hashvalue = klmKeyTemplate.getHashValue();
		String selectCmd = null;

		if ((uuid == null) && (hashvalue == null)) {
			String[] deviceTypes = DeviceTypeEntity.getDeviceTypeNames(klmKeyTemplate.getDeviceTypes());
			if ((deviceTypes != null) && (deviceTypes.length > 0)) {
				deviceTypeNames = deviceTypes;
			}
			int pending = klmKeyTemplate.getPending();
			if (pending == 1) {
				klmKeyTemplate.setState(KeyState.PREACTIVE);
			}
			int keyState = klmKeyTemplate.getState();
			boolean searchDestroyed = false;
			boolean searchDestroyedCompromised = false;

			if (keyState == KeyState.DESTROYED) {
				searchDestroyed = true;
			} else if (keyState == KeyState.DESTROYED_COMPROMISED) {
				searchDestroyedCompromised = true;
			}

			String stateSQL = "";
			if ((keyState > -1) && (pending != 1)) {
				stateSQL = KMIPSQLFactory.generateStateSQL(new Integer[] { Integer.valueOf(keyState) }, "T1",
						ObjectType.ObjectTypes.SYMMETRIC_KEY);
			}

			StringBuffer whereClause = new StringBuffer();

			if ((!searchDestroyed) && (!searchDestroyedCompromised)) {
				String filterSQL = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(
						klmKeyTemplate, true);
				if (filterSQL.length() > 0) {
					whereClause.append(" AND " + filterSQL);
				}

				String deviceTypeClause = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
				if (deviceTypeClause.length() > 0) {
					whereClause.append(deviceTypeClause);
				}

				if (stateSQL.length() > 0) {
					if (whereClause.length() > 0) {
						whereClause.append(" AND ");
					}
					whereClause.append(stateSQL);
					if (keyState == KeyState.ACTIVE) {
						whereClause.append(" AND ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				selectCmd = KeyMetaDataSQLFactory.getInstance().generateSQL(whereClause.toString());
			} else {
				String filterSQL = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(
						klmKeyTemplate, false);
				if (filterSQL.length() > 0) {
					whereClause.append(filterSQL);
				}

				if (stateSQL.length() > 0) {
					if (whereClause.length() > 0) {
						whereClause.append(" AND ");
					}
					whereClause.append(stateSQL);
				}
				selectCmd = "SELECT * FROM KMT_KEY T1 WHERE " + whereClause;
			}
		}

		
		// The inner query keeps the first pageNumber * pageSize rows, ROWNUMBER() OVER() numbers
		// them from 1, and the outer query drops the first (pageNumber - 1) * pageSize. For
		// pageNumber 2 and pageSize 25, that is FETCH FIRST 50 and ROW_NUM > 25, giving rows 26 to
		// 50. Destroyed rows removed in Java afterwards can leave a page shorter than pageSize.
		String pagaingSql = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + selectCmd
				+ "  FETCH FIRST " + String.valueOf((pageNumber) * pageSize) + " ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > " + ((pageNumber - 1) * pageSize);
		debug.trace("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", "selectCmd=" + selectCmd);

		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<KLMKey> foundKeyMetaData = new ArrayList<KLMKey>();
		try {
			if (hashvalue != null) {
				NamedParameters params = new NamedParameters();
				params.addParam("HASHVALUE", klmKeyTemplate.getHashValue());
				rs = new Search().searchByANDFilter("KMT_KEY", "", params);
			} else if (uuid != null) {
				NamedParameters params = new NamedParameters();
				params.addParam("UUID", klmKeyTemplate.getUUID());
				rs = new Search().searchByANDFilter("KMT_KEY", "", params);
			} else {
				stmt = Utils.createStatement();

				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", "selectCmd=" + selectCmd);

				rs = stmt.executeQuery(pagaingSql);
			}
			if (rs == null) {
				return foundKeyMetaData;
			}
			while (rs.next()) {
				KLMKey found = processRow(rs);
				int state = klmKeyTemplate.getState();
				if ((state != KeyState.DESTROYED) && (state != KeyState.DESTROYED_COMPROMISED) && (!returnAll)
						&& ((found.getState() == KeyState.DESTROYED_COMPROMISED) || (found.getState() == KeyState.DESTROYED))) {
					continue;
				}

				appendKeyKeystoreRelationAttributes(found);
				appendGroupAttributes(found);
				appendKeystoreName(found);

				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)",
						"Key=" + found.toString());

				foundKeyMetaData.add(found);
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", ex);
		} finally {
			try {
				if ((rs == null) && (stmt != null)) {
					stmt.close();
				}
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", ex);
			}
		}
		debug.exit("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)",
				"keys matched=" + foundKeyMetaData.size());
		return foundKeyMetaData;
	}

	/**
	 * Convenience overload with no device-type filter and exact alias matching.
	 */
	public List<KLMKey> searchKeysInKeyStore(String asKeystoreName, String asKeyAlias, int[] aiKeystates,
			String[] asKeytypes, int aiMaxNum) throws TklmDataStoreException {
		return searchKeysInKeyStore(asKeystoreName, asKeyAlias, aiKeystates, asKeytypes, aiMaxNum, null);
	}

	/**
	 * Loads the member keys of a group. findAllMemberKeys, given numOfKeys, supplies the member
	 * IDs, and each one is loaded with lookup, so results carry full relation, group and keystore
	 * attributes. Returns null when the member search returns null.
	 */
	public List<KLMKey> searchKeysInGroup(String aiGroupId, String asKeyAlias, int numOfKeys) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)",
				new Object[] { aiGroupId, asKeyAlias, Integer.valueOf(numOfKeys) });

		List<String> allKeys = GroupMemberSearch.getInstance().findAllMemberKeys(aiGroupId, numOfKeys); 
		if (null == allKeys) {
			debug.exit("klmstoreapi", CLASS_NAME, "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)",
					"No keys in this group");
			return null;
		} else {
			List<KLMKey> foundKeys = new ArrayList<KLMKey>();
			for (String id : allKeys) {
				KLMKey key = lookup(id);
				if (null != key) {
					foundKeys.add(key);
				} 
			}
			debug.exit("klmstoreapi", CLASS_NAME, "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)",
					"No keys in this group=" + foundKeys.size());
			return foundKeys;
		}
	}

	/**
	 * Like the three-argument form, but limit, reverse and countHolder are passed on to
	 * findAllMemberKeys. The key list is built from whatever IDs that call returns, in that order.
	 */
	public List<KLMKey> searchKeysInGroup(String aiGroupId, String asKeyAlias, int numOfKeys, int limit, boolean reverse, CountHolder countHolder) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)",
				new Object[] { aiGroupId, asKeyAlias, Integer.valueOf(limit) });

		List<String> allKeys = GroupMemberSearch.getInstance().findAllMemberKeys(aiGroupId, numOfKeys, limit, reverse, countHolder); 
		if (null == allKeys) {
			debug.exit("klmstoreapi", CLASS_NAME, "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)",
					"No keys in this group");
			return null;
		} else {
			List<KLMKey> foundKeys = new ArrayList<KLMKey>();
			for (String id : allKeys) {
				KLMKey key = lookup(id);
				if (null != key) {
					foundKeys.add(key);
				} 
			}
			debug.exit("klmstoreapi", CLASS_NAME, "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)",
					"No keys in this group=" + foundKeys.size());
			return foundKeys;
		}
	}

	/**
	 * Reports whether any member key of the group is in a state other than COMPROMISED or
	 * DESTROYED_COMPROMISED. Members are loaded one at a time, and the method returns TRUE at the
	 * first such key. FALSE comes back when the member search returns null or when every loaded
	 * member is compromised.
	 */
	public Boolean isOneKeyInNonCompromisedState(String groupId, int numOfKeys) throws TklmDataStoreException {

		debug.entry("klmstoreapi", CLASS_NAME, "isOneKeyInNonCompromisedState (groupId, numOfKeys)",
				new Object[] { groupId, Integer.valueOf(numOfKeys) });

		List<String> allKeys = GroupMemberSearch.getInstance().findAllMemberKeys(groupId, numOfKeys); 
		if (null == allKeys) {
			debug.exit("klmstoreapi", CLASS_NAME, "isOneKeyInNonCompromisedState (groupId, numOfKeys)",
					"No keys in this group");
			return Boolean.FALSE;
		} else {
			List<KLMKey> foundKeys = new ArrayList<KLMKey>();
			for (String id : allKeys) {
				KLMKey key = lookup(id);
				if (null != key) {
					// For example, members in states COMPROMISED, ACTIVE, DESTROYED give TRUE at
					// the second member, and the third is never loaded; a DESTROYED key counts as
					// non-compromised here.
					if (key.getState() != KeyState.COMPROMISED
							&& key.getState() != KeyState.DESTROYED_COMPROMISED) {
						debug.exit("klmstoreapi", CLASS_NAME, "isOneKeyInNonCompromisedState (groupId, numOfKeys)",
								"Found a non-compromised key in this group");
						return Boolean.TRUE;
					}
				} 
			}
			debug.exit("klmstoreapi", CLASS_NAME, "isOneKeyInNonCompromisedState (groupId, numOfKeys)",
					"No keys in this group=" + foundKeys.size());
			return Boolean.FALSE;
		}
	}

	/**
	 * Wraps one state in an array. A negative state adds no state filter, and no row limit or
	 * device-type filter is applied.
	 */
	public Collection<KLMKey> searchKeysInKeyStore(String asKeyStoreName, String asAlias, int keyState)
			throws TklmDataStoreException {

		int[] keyStates = { keyState };

		return searchKeysInKeyStore(asKeyStoreName, asAlias, keyStates, null, -1, null);
	}

	/**
	 * Lower-cases the pattern and delegates to KeyStoreRelationSearch.getLastKeyAlias, returning
	 * its result unchanged.
	 */
	public String getLastKeyAlias(String asAliasPatten) throws TklmDataStoreException {
		if (asAliasPatten != null) {
			asAliasPatten = asAliasPatten.toLowerCase();
		}
		debug.entry("klmstoreapi", className, "searchLastKeyAlias (keyAlias)", new Object[] { asAliasPatten });

		KeyStoreRelationSearch keystoreRelationSearch = KeyStoreRelationSearch.getInstance();
		String relation = keystoreRelationSearch.getLastKeyAlias(asAliasPatten);

		debug.exit("klmstoreapi", className, "searchLastKeyAlias (keyAlias)", relation);

		return relation;
	}

	/**
	 * Counts keys through KeyStoreRelationSearch after lower-casing the alias pattern. The entry
	 * trace is written only when a pattern is given, while the exit trace is always written.
	 */
	public int getKeyCountInKeyStore(String asKeystoreName, String asAliasPatten, int[] aiKeystates, String[] asKeytypes, String[] asDeviceTypes)
			throws TklmDataStoreException {
		if (asAliasPatten != null) {
			asAliasPatten = asAliasPatten.toLowerCase();

			debug.entry("klmstoreapi", className,
					"getKeyCountInKeyStore(keystoreName, keyAliasPattern,  keyState, keyType, deviceTypeNames)",
					new Object[] { asAliasPatten });
		}
		KeyStoreRelationSearch keystoreRelationSearch = KeyStoreRelationSearch.getInstance();
		int relation = keystoreRelationSearch.getKeyCountInKeyStore(asKeystoreName, asAliasPatten, aiKeystates, asKeytypes,
				asDeviceTypes);

		debug.exit("klmstoreapi", className,
				"getKeyCountInKeyStore(keystoreName, keyAliasPattern,  keyState, keyType, deviceTypeNames)", Integer
				.valueOf(relation));

		return relation;
	}

	/**
	 * Reads a key row through Search.lookupForUpdate and returns a KLMKey carrying only UUID and
	 * VERSION; no relation, group or keystore attributes are added. A missing UUID raises
	 * ObjectDoesNotExistException, as in lookup.
	 */
	public KLMKey lookupForUpdate(String aUUID) throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "lookupForUpdate (String)", new Object[] { aUUID });
		ResultSet rs = new Search().lookupForUpdate("KMT_KEY", "", aUUID);
		KLMKey keyMetaData = null;
		try {
			if (rs.next()) {
				keyMetaData = processForUpdateRow(rs);
			} else {
				debug.exit("klmstoreapi", className, "lookupForUpdate (String)", "Key with uuid " + aUUID
						+ "does not exist.");
				ObjectDoesNotExistException exception = new ObjectDoesNotExistException();
				exception.setObjectUUID(aUUID);
				exception.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
				throw exception;
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className, "lookupForUpdate (String)", ex);
		} finally {
			try {
				if (rs != null) {
					Statement stmt = rs.getStatement();
					stmt.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookupForUpdate (String)", ex);
			}
		}
		debug.exit("klmstoreapi", className, "lookupForUpdate (String)", keyMetaData.toString());
		return keyMetaData;
	}

	/**
	 * Turns the current row into a KLMKey, reading each known column only if the result set has
	 * it, because the queries in this class select different column sets. For example, the
	 * destroyed-state queries read KMT_KEY alone. Remaining KMIP attributes are added by
	 * KmipEntityUtils.
	 */
	private KLMKey processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
		debug.entry("klmstoreapi", className, "processRow(ResultSet, processJoinedTableColumns)");

		KLMKey keyMetaData = new KLMKey();

		Set<String> columnNameSet = Utils.getColumnNameSet(rs);
		try {
			String attrValueStr;
			// TYPE is mapped by case-insensitive substring. "PUBLIC_KEY" gives PUBLIC_KEY,
			// "PRIVATE_KEY" gives PRIVATE_KEY, and any other non-blank value, such as
			// "SYMMETRIC_KEY", ends as SYMMETRIC_KEY. The result of this first check is
			// overwritten whenever the chain below matches.
			if (columnNameSet.contains("TYPE")) {
				attrValueStr = rs.getString("TYPE");
				if (attrValueStr != null) {
					if (attrValueStr.toUpperCase().contains(KEY_TYPE_IDENTIFER_SYMMETRIC)) {
						keyMetaData.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.SYMMETRIC_KEY)));
					}
					if (attrValueStr.toUpperCase().contains(KEY_TYPE_IDENTIFER_PUBLIC)) {
						keyMetaData.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.PUBLIC_KEY)));
					} else if (attrValueStr.toUpperCase().contains(KEY_TYPE_IDENTIFER_PRIVATE)) {
						keyMetaData.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.PRIVATE_KEY)));
					} else if (attrValueStr.trim().length() > 0) {
						keyMetaData.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.SYMMETRIC_KEY)));
					}
					// The raw TYPE string is kept alongside the mapped object type.
					keyMetaData.setType(attrValueStr);
				}
			}
			if (columnNameSet.contains("HASHVALUE")) {
				byte[] keyBytes = rs.getBytes("HASHVALUE");
				keyMetaData.setHashValue(keyBytes);
			}

			if (columnNameSet.contains("DEVICE_TYPE_ID")) {
				keyMetaData.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
			}

			if (columnNameSet.contains("ALIAS")) {
				keyMetaData.setAlias(rs.getString("ALIAS"));
			}

			if (columnNameSet.contains("KEYSTORENAME")) {
				keyMetaData.setKeyStoreName(rs.getString("KEYSTORENAME"));
			}

			if (columnNameSet.contains("VERSION")) {
				keyMetaData.setVersion(rs.getInt("VERSION"));
			}

			if (columnNameSet.contains("DESCRIPTION")) {
				keyMetaData.setDescription(rs.getString("DESCRIPTION"));
			}

			if (columnNameSet.contains("PREVSTATE")) {
				keyMetaData.setPreviousState(rs.getInt("PREVSTATE"));
			}

			if (columnNameSet.contains("FORMAT")) {
				// FORMAT holds an ordinal of KeyFormat. A stored value outside the range of
				// KeyFormat.values() throws ArrayIndexOutOfBoundsException, which the SQLException
				// handler below does not catch.
				keyMetaData.setKeyFormat(KeyFormat.values()[rs.getInt("FORMAT")]);
			}
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className, "processRow(ResultSet, processJoinedTableColumns)", sqle);
		}

		// append KMIP object atributes
		KmipEntityUtils.appendSinglevaluedAttributes(rs, keyMetaData, columnNameSet);
		// Both KMIP attribute passes run outside the try above, so an SQLException from them
		// propagates to the caller, as processRow declares.
		KmipEntityUtils.appendMultivaluedAttributes(keyMetaData);
		debug.exit("klmstoreapi", className, "processRow(ResultSet, processJoinedTableColumns)", keyMetaData.toString());

		return keyMetaData;
	}

	/**
	 * Reads only UUID and VERSION, so the query behind lookupForUpdate must return both columns.
	 */
	private KLMKey processForUpdateRow(ResultSet rs) throws SQLException {
		KLMKey keyMetaData = new KLMKey();
		keyMetaData.setUUID(rs.getString("UUID"));
		keyMetaData.setVersion(rs.getInt("VERSION"));
		debug.exit("klmstoreapi", className, "processForUpdateRow(ResultSet)", "Uuid=" + keyMetaData.getUUID()
				+ ",Version=" + keyMetaData.getVersion());
		return keyMetaData;
	}

	/**
	 * Fills four parallel lists from the key's keystore relations. For each non-null relation,
	 * index i of the alias, device-type, keystore-name and keystore-UUID lists describes that same
	 * relation. The lists are set on the key even when empty.
	 */
	private void appendKeyKeystoreRelationAttributes(KLMKey keyMetaData) throws TklmDataStoreException {
		final String methodName = "appendKeyKeystoreRelationAttributes(klmKey)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		KeyStoreRelationSearch krs = KeyStoreRelationSearch.getInstance();
		KeyStoreMetaDataSearch kmds = KeyStoreMetaDataSearch.getInstance();
		KLMKey aKey = null;
		String uuid = keyMetaData.getUUID();
		TklmKeyStoreRelation keyStoreRelation = null;
		KLMKeyStore keyStore = null;

		String keyStoreName = null;
		List<String> klmKeyStoreNameList = new ArrayList<String>();
		List<String> klmKeyAliasList = new ArrayList<String>();
		List<Integer> klmKeyDeviceTypeList = new ArrayList<Integer>();
		List<String> klmKeyKeyStoreUuidList = new ArrayList<String>();
		TklmKeyStoreRelation[] keystoreRelations = null;

		keystoreRelations = krs.searchByKeyId(uuid);
		for (int i = 0; keystoreRelations != null && i < keystoreRelations.length; i++) {
			if (keystoreRelations[i] != null) {
				// A keystore that lookup cannot find gives a null name, which is still added so
				// the four lists keep the same length.
				keyStore = kmds.lookup(keystoreRelations[i].getKeyStoreId());
				keyStoreName = (keyStore != null) ? keyStore.getKeyStoreName() : null;
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "keystore name= " + keyStoreName);

				klmKeyKeyStoreUuidList.add(keystoreRelations[i].getKeyStoreId());
				klmKeyAliasList.add(keystoreRelations[i].getAlias());
				klmKeyDeviceTypeList.add(Integer.valueOf(keystoreRelations[i].getDeviceType()));
				klmKeyStoreNameList.add(keyStoreName);
			}
		}

		keyMetaData.setAliases(klmKeyAliasList);
		keyMetaData.setDeviceTypes(klmKeyDeviceTypeList);
		keyMetaData.setKeyStoreNames(klmKeyStoreNameList);
		keyMetaData.setKeyStoreUuids(klmKeyKeyStoreUuidList);

		if (keystoreRelations != null) {
			// A null stored password sets the key's password to null, replacing any earlier value.
			if (keystoreRelations[0] != null) {
				// the password comes from the first keystore relation
				String tempPassword = keystoreRelations[0].getPassword();

				if (tempPassword != null) {
					keyMetaData.setPassword(tempPassword.toCharArray());
				} else {
					keyMetaData.setPassword(null);
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * Replaces the key's group IDs with those of every non-null group membership found for its
	 * UUID; with no memberships, the key gets an empty collection.
	 */
	private void appendGroupAttributes(KLMKey keyMetaData) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "appendUsageAttributes(klmKey)");

		GroupMemberSearch gms = GroupMemberSearch.getInstance();
		String uuid = keyMetaData.getUUID();
		Collection<TklmGroupMember> groupMemberList = null;
		Collection keyGroupList = new ArrayList();

		groupMemberList = gms.searchByMemberId(uuid);
		if (groupMemberList != null) {
			Iterator<TklmGroupMember> iter2 = groupMemberList.iterator();

			while (iter2.hasNext()) {
				TklmGroupMember member = iter2.next();

				if (member != null) {
					keyGroupList.add(member.getGroupId());

				}

			}
		}

		keyMetaData.setKeyGroupIDs(keyGroupList);
	}

	/**
	 * Sets the single keystore name from the key's keystore UUID; when no keystore is found, the
	 * existing name is left unchanged. Callers in this class run it after
	 * appendKeyKeystoreRelationAttributes.
	 */
	private void appendKeystoreName(KLMKey keyMetaData) throws TklmDataStoreException {
		final String methodName = "appendKeystoreName(klmKey)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		KeyStoreMetaDataSearch kmds = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore keyStore = null;
		String ksName = null;

		keyStore = kmds.lookup(keyMetaData.getKeyStoreUuid());
		if (keyStore != null) {
			ksName = keyStore.getKeyStoreName();
			debug.trace("klmstoreapi", className, methodName, "The key store name set to " + ksName);
			keyMetaData.setKeyStoreName(ksName);
		} else {
			debug.trace("klmstoreapi", className, methodName, "The key store name set to null.");
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	/**
	 * Exact-alias search with an optional device-type filter.
	 */
	public List<KLMKey> searchKeysInKeyStore(String asKeystoreName, String asKeyAliasPatten, int[] aiKeystates,
			String[] asKeytypes, int aiMaxNum, String[] asDeviceTypes) throws TklmDataStoreException {
		return searchKeysInKeyStore(asKeystoreName, asKeyAliasPatten, aiKeystates, asKeytypes, aiMaxNum, asDeviceTypes,
				false);
	}

	/**
	 * The pattern is matched as a substring: it becomes LIKE '%pattern%', so "ab" matches "xaby"
	 * as well as "abc".
	 */
	public List<KLMKey> searchKeysInKeyStoreUsingPrefix(String asKeystoreName, String asKeyAliasPatten, int[] aiKeystates,
			String[] asKeytypes, int aiMaxNum, String[] asDeviceTypes) throws TklmDataStoreException {
		return searchKeysInKeyStore(asKeystoreName, asKeyAliasPatten, aiKeystates, asKeytypes, aiMaxNum, asDeviceTypes,
				true);
	}

	/**
	 * Builds and runs one SQL query for keys in a keystore, filtered by alias, states, key types
	 * and device types, and sorted by alias when a limit is given. When any requested state is
	 * DESTROYED or DESTROYED_COMPROMISED, the query uses only the state clause against KMT_KEY, so
	 * the keystore, alias, type and device filters and the row limit do not apply. Returns null if
	 * the query cannot be run, otherwise a possibly empty list.
	 */
	public List<KLMKey> searchKeysInKeyStore(String asKeystoreName, String asKeyAliasPattern, int[] aiKeyStates,
			String[] asKeytypes, int aiMaxNum, String[] asDeviceTypes, boolean abUsePrefix) throws TklmDataStoreException {

		debug.entry("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				new Object[] { asKeystoreName, asKeyAliasPattern, aiKeyStates, asKeytypes, Integer.valueOf(aiMaxNum),
				asDeviceTypes });

		StringBuffer whereClause = new StringBuffer();
		if (asKeystoreName != null) {
			// Single quotes are doubled so the value stays inside the SQL literal: a name of a'b
			// becomes 'a''b'.
			whereClause.append(" AND T2.KEYSTORENAME = '" + asKeystoreName.replace("'", "''") + "' ");
		}
		if (asKeyAliasPattern != null) {
			String likeClause = "";
			if (abUsePrefix) {
				// The pattern is lower-cased before comparison with T3.ALIAS, in both the LIKE
				// form and the equality form.
				likeClause = " AND T3.ALIAS LIKE '%" + asKeyAliasPattern.toLowerCase().replace("'", "''") + "%' ";
			} else {
				likeClause = " AND T3.ALIAS = '" + asKeyAliasPattern.toLowerCase().replace("'", "''") + "' ";
			}
			whereClause.append(likeClause);
		}

		boolean searchDestroyed = false;
		boolean searchDestroyedCompromised = false;

		// These flags choose the query shape below and which rows are kept afterwards.
		if (aiKeyStates != null) {
			for (int aiKeyState : aiKeyStates) {
				if (aiKeyState == KeyState.DESTROYED) {
					searchDestroyed = true;
				} else if (aiKeyState == KeyState.DESTROYED_COMPROMISED) {
					searchDestroyedCompromised = true;
				}
			}
		}

		StringBuffer sqlOuterClause = new StringBuffer();
		String stateSQL = "";

		// The first state is appended bare, and each later one is wrapped as " OR ( ... ) ". For
		// states ACTIVE then COMPROMISED, the clause is the ACTIVE state SQL plus the pending
		// check, followed by OR ( the COMPROMISED state SQL ). The whole clause joins the WHERE
		// fragment behind a single AND.
		if (aiKeyStates != null) {
			for (int aiKeyState : aiKeyStates) {
				boolean appendedBrackets = false;
				if (sqlOuterClause.length() > 0) {
					sqlOuterClause.append(" OR ( ");
					appendedBrackets = true;
				}
				if (aiKeyState > -1) {
					stateSQL = KMIPSQLFactory.generateStateSQL(new Integer[] { Integer.valueOf(aiKeyState) }, "T1",
							ObjectType.ObjectTypes.SYMMETRIC_KEY);
					sqlOuterClause.append(stateSQL);
					if (aiKeyState == KeyState.ACTIVE) {
						sqlOuterClause.append(" AND ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				if (appendedBrackets) {
					sqlOuterClause.append(" ) ");
				}

			}

			if (sqlOuterClause.length() > 0) {
				whereClause.append(" AND " + sqlOuterClause);
			}
		}

		// The type filter is added only when the array is non-empty and its first element is
		// non-null; SQLFactoryUtil.SqlOr turns the array into the IN list.
		if ((asKeytypes != null) && (asKeytypes.length > 0) && (asKeytypes[0] != null)) {
			whereClause.append(" AND T1.TYPE IN (" + SQLFactoryUtil.SqlOr(asKeytypes) + ") ");
		}

		// The device-type clause is appended as returned, whether empty or not.
		String deviceTypeClause = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(asDeviceTypes, "T4");
		whereClause.append(deviceTypeClause);

		// A negative aiMaxNum means no limit, while zero or more adds ORDER BY alias and FETCH
		// FIRST that many rows. The ORDER BY must come last, so nothing is appended after it.
		if (aiMaxNum >= 0) {
			whereClause.append(" ORDER BY T3.ALIAS ASC FETCH FIRST " + aiMaxNum + " ROWS ONLY");
		}

		String selectCmd = null;
		if ((!searchDestroyed) && (!searchDestroyedCompromised)) {
			selectCmd = KeyMetaDataSQLFactory.getInstance().generateSQL(whereClause.toString());
		} else {
			// The destroyed-state query reads KMT_KEY as T1 only and keeps just the state clause,
			// because the other fragments refer to T2, T3 and T4, which this query does not
			// define.
			selectCmd = "SELECT * FROM KMT_KEY T1 WHERE " + sqlOuterClause;
		}

		debug.trace("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				"selectCmd=" + selectCmd);

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			debug.trace("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					"selectCmd=" + selectCmd);
			rs = stmt.executeQuery(selectCmd);
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", sqle);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Utils.defaultSqlExceptionHandler(className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							ex);
				}
			}
		}
		// A query that could not be run leaves rs null; that case returns null rather than an
		// empty list.
		if (rs == null) {
			debug.exit("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					new Object[] { Integer.valueOf(0) });
			return null;
		}

		List<KLMKey> foundKeys = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {
				KLMKey found = processRow(rs);
				// Destroyed rows found by a DESTROYED search are added without relation, group or
				// keystore-name attributes. Destroyed-compromised rows found by a
				// DESTROYED_COMPROMISED search, and all non-destroyed rows, are enriched. A
				// destroyed row of a kind that was not requested is dropped, for example a
				// DESTROYED row in a search for ACTIVE only.
				if ((searchDestroyed) && (found.getState() == KeyState.DESTROYED)) {
					foundKeys.add(found);
				} else if ((searchDestroyedCompromised) && (found.getState() == KeyState.DESTROYED_COMPROMISED)) {

					appendKeyKeystoreRelationAttributes(found);
					appendGroupAttributes(found);
					appendKeystoreName(found);

					debug.trace("klmstoreapi", className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							"Key=" + found.toString());

					foundKeys.add(found);
				} else if ((found.getState() != KeyState.DESTROYED_COMPROMISED)
						&& (found.getState() != KeyState.DESTROYED)) {

					appendKeyKeystoreRelationAttributes(found);
					appendGroupAttributes(found);
					appendKeystoreName(found);

					debug.trace("klmstoreapi", className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							"Key=" + found.toString());
					foundKeys.add(found);
				}
			}

		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", ex);
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", ex);
			}
		}
		debug.exit("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				"keys matched=" + foundKeys.size());
		return foundKeys;
	}

	/**
	 * Returns true when the backup query finds at least one row. Returns false when it finds none,
	 * when no result set comes back, or when reading raises an SQLException after the handler
	 * returns. The early return inside the try still passes through the finally block, which
	 * closes the statement.
	 */
	public boolean existKeysWithNoBackup() throws TklmDataStoreException {
		String methodName = "existCertificatesWithNoBackup ()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		Search dbSearch = new Search();
		ResultSet rs = dbSearch.executeSQL(EXIST_KEYS_WITH_NO_BACKUP_SQL_QUERY, new NamedParameters());

		if (rs == null) {
			return false;
		}

		try {
			if (rs.next()) {
				return true;
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, ex);
			return false;
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, ex);
			}
		}

		return false;
	}

	/**
	 * Page-based variant of the search above, with pageNumber counted from 1. The built query
	 * sorts by alias and keeps the first pageNumber * pageSize rows, and is then wrapped so that
	 * only rows after (pageNumber - 1) * pageSize come back.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAliasPattern, int[] keyStates, String[] keyTypes, int pageNumber, int pageSize, String[] asDeviceTypes,
			boolean prefix) throws TklmDataStoreException {

		debug.entry("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				new Object[] { keyStoreName, keyAliasPattern, keyStates, keyTypes, Integer.valueOf(pageSize),
				asDeviceTypes });

		StringBuffer whereClause = new StringBuffer();
		if (keyStoreName != null) {
			whereClause.append(" AND T2.KEYSTORENAME = '" + keyStoreName.replace("'", "''") + "' ");
		}
		if (keyAliasPattern != null) {
			String likeClause = "";
			if (prefix) {
				likeClause = " AND T3.ALIAS LIKE '%" + keyAliasPattern.toLowerCase().replace("'", "''") + "%' ";
			} else {
				likeClause = " AND T3.ALIAS = '" + keyAliasPattern.toLowerCase().replace("'", "''") + "' ";
			}
			whereClause.append(likeClause);
		}

		boolean searchDestroyed = false;
		boolean searchDestroyedCompromised = false;

		if (keyStates != null) {
			for (int aiKeyState : keyStates) {
				if (aiKeyState == KeyState.DESTROYED) {
					searchDestroyed = true;
				} else if (aiKeyState == KeyState.DESTROYED_COMPROMISED) {
					searchDestroyedCompromised = true;
				}
			}
		}

		StringBuffer sqlOuterClause = new StringBuffer();
		String stateSQL = "";

		if (keyStates != null) {
			for (int aiKeyState : keyStates) {
				boolean appendedBrackets = false;
				if (sqlOuterClause.length() > 0) {
					sqlOuterClause.append(" OR ( ");
					appendedBrackets = true;
				}
				if (aiKeyState > -1) {
					stateSQL = KMIPSQLFactory.generateStateSQL(new Integer[] { Integer.valueOf(aiKeyState) }, "T1",
							ObjectType.ObjectTypes.SYMMETRIC_KEY);
					sqlOuterClause.append(stateSQL);
					if (aiKeyState == KeyState.ACTIVE) {
						sqlOuterClause.append(" AND ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				if (appendedBrackets) {
					sqlOuterClause.append(" ) ");
				}

			}

			if (sqlOuterClause.length() > 0) {
				whereClause.append(" AND " + sqlOuterClause);
			}
		}

		if ((keyTypes != null) && (keyTypes.length > 0) && (keyTypes[0] != null)) {
			whereClause.append(" AND T1.TYPE IN (" + SQLFactoryUtil.SqlOr(keyTypes) + ") ");
		}

		String deviceTypeClause = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(asDeviceTypes, "T4");
		whereClause.append(deviceTypeClause);

		// The limit covers every page up to and including this one; for example, pageNumber 3 and
		// pageSize 10 fetch the first 30 rows.
		if (pageSize >= 0) {
			whereClause.append(" ORDER BY T3.ALIAS ASC FETCH FIRST " + pageNumber * pageSize + " ROWS ONLY");
		}

		String selectCmd = null;
		if ((!searchDestroyed) && (!searchDestroyedCompromised)) {
			selectCmd = KeyMetaDataSQLFactory.getInstance().generateSQL(whereClause.toString());
		} else {
			selectCmd = "SELECT * FROM KMT_KEY T1 WHERE " + sqlOuterClause;
		}

		// ROWNUMBER() OVER() numbers the inner rows from 1, and the outer filter drops the earlier
		// pages. With pageNumber 3 and pageSize 10, it keeps ROW_NUM > 20, so rows 21 to 30
		// remain. On the destroyed-state path there is no inner limit, so every row after the
		// offset comes back.
		String pagaingSql = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + selectCmd
				+ ")AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > " + ((pageNumber - 1) * pageSize);

		debug.trace("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				"selectCmd=" + selectCmd);

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			debug.trace("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					"selectCmd=" + selectCmd);
			rs = stmt.executeQuery(pagaingSql);
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", sqle);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Utils.defaultSqlExceptionHandler(className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							ex);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					new Object[] { Integer.valueOf(0) });
			return null;
		}

		List<KLMKey> foundKeys = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {
				KLMKey found = processRow(rs);
				if ((searchDestroyed) && (found.getState() == KeyState.DESTROYED)) {
					foundKeys.add(found);
				} else if ((searchDestroyedCompromised) && (found.getState() == KeyState.DESTROYED_COMPROMISED)) {

					appendKeyKeystoreRelationAttributes(found);
					appendGroupAttributes(found);
					appendKeystoreName(found);

					debug.trace("klmstoreapi", className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							"Key=" + found.toString());

					foundKeys.add(found);
				} else if ((found.getState() != KeyState.DESTROYED_COMPROMISED)
						&& (found.getState() != KeyState.DESTROYED)) {

					appendKeyKeystoreRelationAttributes(found);
					appendGroupAttributes(found);
					appendKeystoreName(found);

					debug.trace("klmstoreapi", className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							"Key=" + found.toString());
					foundKeys.add(found);
				}
			}

		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", ex);
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", ex);
			}
		}
		debug.exit("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				"keys matched=" + foundKeys.size());
		return foundKeys;
	}

	/**
	 * Offset-based search that can also report a total count. When countRecords is set, the count
	 * query runs through Search.getRecordCount into countHolder before the sort and limit are
	 * added. aiMaxNum limits the inner query, and the first offset rows are then skipped, so rows
	 * offset+1 to aiMaxNum come back.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAliasPattern, int[] keyStates, String[] keyTypes, int offset, int aiMaxNum, String[] asDeviceTypes,
			boolean prefix, String orderBy, boolean countRecords, CountHolder countHolder) throws TklmDataStoreException {

		debug.entry("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				new Object[] { keyStoreName, keyAliasPattern, keyStates, keyTypes, Integer.valueOf(aiMaxNum),
				asDeviceTypes });

		StringBuffer whereClause = new StringBuffer();
		if (keyStoreName != null) {
			whereClause.append(" AND T2.KEYSTORENAME = '" + keyStoreName.replace("'", "''") + "' ");
		}
		if (keyAliasPattern != null) {
			String likeClause = "";
			if (prefix) {
				likeClause = " AND T3.ALIAS LIKE '%" + keyAliasPattern.toLowerCase().replace("'", "''") + "%' ";
			} else {
				likeClause = " AND T3.ALIAS = '" + keyAliasPattern.toLowerCase().replace("'", "''") + "' ";
			}
			whereClause.append(likeClause);
		}

		boolean searchDestroyed = false;
		boolean searchDestroyedCompromised = false;

		if (keyStates != null) {
			for (int aiKeyState : keyStates) {
				if (aiKeyState == KeyState.DESTROYED) {
					searchDestroyed = true;
				} else if (aiKeyState == KeyState.DESTROYED_COMPROMISED) {
					searchDestroyedCompromised = true;
				}
			}
		}

		StringBuffer sqlOuterClause = new StringBuffer();
		String stateSQL = "";

		if (keyStates != null) {
			for (int aiKeyState : keyStates) {
				boolean appendedBrackets = false;
				if (sqlOuterClause.length() > 0) {
					sqlOuterClause.append(" OR ( ");
					appendedBrackets = true;
				}
				if (aiKeyState > -1) {
					stateSQL = KMIPSQLFactory.generateStateSQL(new Integer[] { Integer.valueOf(aiKeyState) }, "T1",
							ObjectType.ObjectTypes.SYMMETRIC_KEY);
					sqlOuterClause.append(stateSQL);
					if (aiKeyState == KeyState.ACTIVE) {
						sqlOuterClause.append(" AND ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				if (appendedBrackets) {
					sqlOuterClause.append(" ) ");
				}

			}

			if (sqlOuterClause.length() > 0) {
				whereClause.append(" AND " + sqlOuterClause);
			}
		}

		if ((keyTypes != null) && (keyTypes.length > 0) && (keyTypes[0] != null)) {
			whereClause.append(" AND T1.TYPE IN (" + SQLFactoryUtil.SqlOr(keyTypes) + ") ");
		}

		String deviceTypeClause = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(asDeviceTypes, "T4");
		whereClause.append(deviceTypeClause);

		// the total count is taken before ordering and row limits are added
		if (countRecords) {
			// The count uses the same query shape as the search: generateSQL over the filters, or
			// the bare state query on KMT_KEY for destroyed states.
			if ((!searchDestroyed) && (!searchDestroyedCompromised)) {
				String clause = KeyMetaDataSQLFactory.getInstance().generateSQL(whereClause.toString());
				Search.getRecordCount(clause, countHolder, null);
			} else {
				String whereClauze = "SELECT * FROM KMT_KEY T1 WHERE " + sqlOuterClause;
				Search.getRecordCount(whereClauze, countHolder, null);
			}
		}
		if (aiMaxNum >= 0) {
			String orderByClause = null;
			int limit = aiMaxNum;
			// orderBy is placed into the SQL verbatim, replacing the default alias ordering, and
			// is followed by the row limit.
			if (orderBy != null) {
				orderByClause = " ORDER BY " + orderBy + " FETCH FIRST " + limit + " ROWS ONLY";
			} else {
				orderByClause = " ORDER BY T3.ALIAS ASC FETCH FIRST " + limit + " ROWS ONLY";

			}
			whereClause.append(orderByClause);
		}

		String selectCmd = null;
		if ((!searchDestroyed) && (!searchDestroyedCompromised)) {
			selectCmd = KeyMetaDataSQLFactory.getInstance().generateSQL(whereClause.toString());
		} else {
			selectCmd = "SELECT * FROM KMT_KEY T1 WHERE " + sqlOuterClause;
		}

		// Inner rows are numbered from 1, and only those above offset are returned; for example,
		// offset 20 with aiMaxNum 30 fetches 30 rows and keeps rows 21 to 30.
		String pagaingSql = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + selectCmd
				+ ")AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > " + offset;

		debug.trace("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				"selectCmd=" + selectCmd);

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			debug.trace("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					"selectCmd=" + selectCmd);
			rs = stmt.executeQuery(pagaingSql);
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", sqle);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Utils.defaultSqlExceptionHandler(className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							ex);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					new Object[] { Integer.valueOf(0) });
			return null;
		}

		List<KLMKey> foundKeys = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {
				KLMKey found = processRow(rs);
				if ((searchDestroyed) && (found.getState() == KeyState.DESTROYED)) {
					foundKeys.add(found);
				} else if ((searchDestroyedCompromised) && (found.getState() == KeyState.DESTROYED_COMPROMISED)) {

					appendKeyKeystoreRelationAttributes(found);
					appendGroupAttributes(found);
					appendKeystoreName(found);

					debug.trace("klmstoreapi", className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							"Key=" + found.toString());

					foundKeys.add(found);
				} else if ((found.getState() != KeyState.DESTROYED_COMPROMISED)
						&& (found.getState() != KeyState.DESTROYED)) {

					appendKeyKeystoreRelationAttributes(found);
					appendGroupAttributes(found);
					appendKeystoreName(found);

					debug.trace("klmstoreapi", className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							"Key=" + found.toString());
					foundKeys.add(found);
				}
			}

		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", ex);
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", ex);
			}
		}
		debug.exit("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
				"keys matched=" + foundKeys.size());
		return foundKeys;
	}

	/**
	 * Loads key material by alias: the string argument is matched against the ALIAS column.
	 * SECRET_DATA reads the secret-data table; every other type joins KMT_KEY with its keystore
	 * relation by UUID and restricts TYPE to the value chosen below. Returns null if the query
	 * cannot be run, otherwise a possibly empty list of KLMKeys carrying only key material and
	 * format.
	 */
	public List<KLMKey> searchKeysByAlias(String keyStoreName, ObjectType.ObjectTypes type) throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "selectKeysByAlias(String)", new Object[] { keyStoreName });

		// A null type falls back to symmetric keys.
		if (type == null) {
			type = ObjectType.ObjectTypes.SYMMETRIC_KEY;
		}

		String tableName = "";

		// The object type chooses the value compared against KMT_KEY.TYPE; SECRET_DATA needs none
		// because it reads a different table.
		if (type == ObjectType.ObjectTypes.PRIVATE_KEY) {
			tableName = "PRIVATE_KEY";
		} else if (type == ObjectType.ObjectTypes.PUBLIC_KEY) {
			tableName = "PUBLIC_KEY";
		} else if (type == ObjectType.ObjectTypes.SYMMETRIC_KEY) {
			tableName = "SYMMETRIC_KEY";
		}

		String keyDataColumnName = "";

		// quotes are doubled so the alias stays inside the SQL literal
		String aliasLiteral = (keyStoreName != null) ? keyStoreName.replace("'", "''") : null;

		String selectCmd = null;
		if (type == ObjectType.ObjectTypes.SECRET_DATA) {
			keyDataColumnName = "KEYPASSWORD";
			selectCmd = "SELECT KEYPASSWORD,FORMAT,TYPE FROM KMT_KMIP_OBJECT_SECRET_DATA WHERE ALIAS = '" + aliasLiteral + "'";
		} else {
			selectCmd = "select " + "ALIAS" + ", " + "KEY_DATA" + "," + "FORMAT" + "," + "ALGORITHM" + "," + "TYPE"
					+ " from " + "KMT_KEY" + ", " + "KMT_KEYSTR_RN" + " where " + "ALIAS" + " = " + "'"
					+ aliasLiteral + "'" + " and " + "KMT_KEY" + "." + "TYPE" + "=" + "'" + tableName + "'" + " and "
					+ "KMT_KEY" + "." + "UUID" + "=" + "KMT_KEYSTR_RN" + "." + "UUID";

		}

		debug.trace("klmstoreapi", className, "selectKeysByAlias(String)", "selectCmd=" + selectCmd);
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			debug.trace("klmstoreapi", className, "selectKeysByAlias(String)", "selectCmd=" + selectCmd);
			rs = stmt.executeQuery(selectCmd);
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className, "selectKeysByAlias(String)", sqle);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Utils.defaultSqlExceptionHandler(className, "selectKeysByAlias(String)", ex);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, "selectKeysByAlias(String)", new Object[] { Integer.valueOf(0) });
			return null;
		}

		List<KLMKey> foundKeys = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {
				KLMKey found;

				// Each row is decoded by the reader that matches the columns its query selected.
				if (type == ObjectType.ObjectTypes.SECRET_DATA) {
					found = processKeyRowForSecretData(rs);
				} else {

					found = processKeyRow(rs);
				}
				foundKeys.add(found);
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className, "selectKeysByAlias(String)", ex);
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(className, "selectKeysByAlias(String)", ex);
			}
		}
		debug.exit("klmstoreapi", className, "selectKeysByAlias(String)", "keys matched=" + foundKeys.size());
		return foundKeys;
	}

	/**
	 * Decrypts KEY_DATA with EncryptionManager and rebuilds a java.security.Key from it, using the
	 * row's TYPE and ALGORITHM. A row with null KEY_DATA yields a KLMKey with neither key material
	 * nor format set. A decryption failure becomes TklmDataStoreException.
	 */
	private KLMKey processKeyRow(ResultSet rs) throws TklmDataStoreException, SQLException {
		debug.entry("klmstoreapi", className, "processKeyRow(ResultSet)");

		KLMKey keyMetaData = new KLMKey();

		try {

			byte[] keyBytes = rs.getBytes("KEY_DATA");
			if (keyBytes != null) {
				Key aKey = null;
				try {
					keyBytes = EncryptionManager.getInstance().decrypt(keyBytes);
				} catch (EncryptionException e) {
					debug.trace("klmstoreapi", CLASS_NAME, "processKeyRow(ResultSet)", e);
					throw new TklmDataStoreException(e);
				}
				String klmAlgorithm = rs.getString("ALGORITHM");
				// TYPE (for example PRIVATE_KEY) decides between symmetric, public and private
				// decoding; ALGORITHM names the key algorithm.
				aKey = getKeyFromEncodedBytes(rs.getString("TYPE"), klmAlgorithm, keyBytes);
				keyMetaData.setKeyMaterial(aKey);
				keyMetaData.setKeyFormat(KeyFormat.values()[rs.getInt("FORMAT")]);
			}

		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className, "processKeyRow(ResultSet)", sqle);
		}

		debug.exit("klmstoreapi", className, "processKeyRow(ResultSet)", keyMetaData.toString());

		return keyMetaData;
	}

	/**
	 * Decrypts the stored KEYPASSWORD string and wraps its bytes, together with the secret type,
	 * in a SecretDataSecretKey. A null KEYPASSWORD leaves the key empty, with no format set.
	 */
	private KLMKey processKeyRowForSecretData(ResultSet rs) throws TklmDataStoreException, SQLException {
		debug.entry("klmstoreapi", className, "processKeyRowForSecretData(ResultSet)");

		KLMKey keyMetaData = new KLMKey();
		try {
			String secretData = rs.getString("KEYPASSWORD");
			if (secretData != null) {
				try {
					secretData = EncryptionManager.getInstance().decrypt(secretData);
				} catch (EncryptionException e) {
					debug.trace("klmstoreapi", CLASS_NAME, "processKeyRowForSecretData(ResultSet)", e);
					throw new TklmDataStoreException(e);
				}
				// Secret type 1 is used when the TYPE column is null.
				int secretType = 1;

				Object somteType = rs.getObject("TYPE");
				if (somteType != null) {
					// The cast expects the driver to return an Integer for TYPE; any other numeric
					// class throws ClassCastException.
					secretType = (Integer) somteType;
				}
				// String.getBytes() encodes the decrypted text with the platform default charset.
				keyMetaData.setKeyMaterial(new SecretDataSecretKey(secretType, secretData.getBytes()));
				keyMetaData.setKeyFormat(KeyFormat.values()[rs.getInt("FORMAT")]);

			}
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className, "processKeyRowForSecretData(ResultSet)", sqle);
		}

		debug.exit("klmstoreapi", className, "processKeyRowForSecretData(ResultSet)", keyMetaData.toString());

		return keyMetaData;
	}

	/**
	 * Finds the alias of a key by its subject key identifier. The SHA1PUBKEY_SKI column is used
	 * when getSha1PubKeySKI() is set; otherwise X509EXT_SKI is used when getX509ExtSKI() is set.
	 * With no match, the result is null.
	 */
	public String searchAliasBySKI(KLMKey keyMetaData) throws TklmDataStoreException {
		String methodName = "searchAliasBySKI";
		debug.entry("klmstoreapi", className, methodName);

		String selectCmd = "";
		if (keyMetaData.getSha1PubKeySKI() != null) {
			selectCmd = "select " + "ALIAS" + " from " + "KMT_KEY" + ", " + "KMT_KEYSTR_RN"
					+ " where KMT_KEY.SHA1PUBKEY_SKI='" + keyMetaData.getSha1PubKeySKI() + "'" + " and " + "KMT_KEY"
					+ "." + "UUID" + "=" + "KMT_KEYSTR_RN" + "." + "UUID";
		} else if (keyMetaData.getX509ExtSKI() != null) {
			selectCmd = "select " + "ALIAS" + " from " + "KMT_KEY" + ", " + "KMT_KEYSTR_RN"
					+ " where KMT_KEY.X509EXT_SKI='" + keyMetaData.getX509ExtSKI() + "'" + " and " + "KMT_KEY" + "."
					+ "UUID" + "=" + "KMT_KEYSTR_RN" + "." + "UUID";

		}
		debug.trace("klmstoreapi", className, methodName, "selectCmd=" + selectCmd);
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			debug.trace("klmstoreapi", className, methodName, "selectCmd=" + selectCmd);
			rs = stmt.executeQuery(selectCmd);
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqle);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Utils.defaultSqlExceptionHandler(className, methodName, ex);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, methodName, new Object[] { Integer.valueOf(0) });
			return null;
		}

		String alias = null;
		try {
			// Each row overwrites alias, so with several matches the last row read wins.
			while (rs.next()) {

				alias = rs.getString("ALIAS");

			}

		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className, methodName, ex);
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(className, methodName, ex);
			}
		}
		debug.exit("klmstoreapi", className, methodName, "alias =" + alias);
		return alias;
	}

	/**
	 * Like searchAliasBySKI, but returns a new KLMKey holding the decrypted key material and
	 * format instead of the alias, or null when no matching row has KEY_DATA.
	 */
	public KLMKey searchKeyMaterialBySKI(KLMKey keyMetaData) throws TklmDataStoreException {
		String methodName = "searchKeyMaterialBySKI";
		debug.entry("klmstoreapi", className, methodName);

		String selectCmd = "";
		if (keyMetaData.getSha1PubKeySKI() != null) {
			selectCmd = "select " + "KEY_DATA" + "," + "FORMAT" + "," + "TYPE" + "," + "ALGORITHM" + " from "
					+ "KMT_KEY" + ", " + "KMT_KEYSTR_RN" + " where KMT_KEY.SHA1PUBKEY_SKI='"
					+ keyMetaData.getSha1PubKeySKI() + "'" + " and " + "KMT_KEY" + "." + "UUID" + "=" + "KMT_KEYSTR_RN"
					+ "." + "UUID";
		} else if (keyMetaData.getX509ExtSKI() != null) {
			selectCmd = "select " + "KEY_DATA" + "," + "TYPE" + "," + "FORMAT" + "," + "ALGORITHM" + " from "
					+ "KMT_KEY" + ", " + "KMT_KEYSTR_RN" + " where KMT_KEY.X509EXT_SKI='"
					+ keyMetaData.getX509ExtSKI() + "'" + " and " + "KMT_KEY" + "." + "UUID" + "=" + "KMT_KEYSTR_RN"
					+ "." + "UUID";

		}
		debug.trace("klmstoreapi", className, methodName, "selectCmd=" + selectCmd);
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Utils.createStatement();
			debug.trace("klmstoreapi", className, methodName, "selectCmd=" + selectCmd);
			rs = stmt.executeQuery(selectCmd);
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqle);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Utils.defaultSqlExceptionHandler(className, methodName, ex);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, methodName, new Object[] { Integer.valueOf(0) });
			return null;
		}

		KLMKey keyData = null;
		try {

			// Each row with KEY_DATA replaces keyData, so with several matches the last such row
			// is returned.
			while (rs.next()) {

				byte[] keyBytes = rs.getBytes("KEY_DATA");
				if (keyBytes != null) {
					Key aKey = null;
					try {
						keyBytes = EncryptionManager.getInstance().decrypt(keyBytes);
					} catch (EncryptionException e) {
						debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
						throw new TklmDataStoreException(e);
					}
					String klmAlgorithm = rs.getString("ALGORITHM");
					aKey = getKeyFromEncodedBytes(rs.getString("TYPE"), klmAlgorithm, keyBytes);
					keyData = new KLMKey();
					keyData.setKeyMaterial(aKey);
					keyData.setKeyFormat(KeyFormat.values()[rs.getInt("FORMAT")]);
				}
			}

		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(className, methodName, ex);
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					st.close();
					rs.close();
					rs = null;
				}
			} catch (SQLException ex) {
				Utils.defaultSqlExceptionHandler(className, methodName, ex);
			}
		}
		if (keyData != null) {
			debug.exit("klmstoreapi", className, methodName, "Key: " + keyData.getKeyMaterial().toString());
		} else {
			debug.exit("klmstoreapi", className, methodName, "Key: null");
		}

		return keyData;
	}

	/**
	 * Rebuilds a Key from decrypted bytes; the first parameter receives the TYPE column value and
	 * the second the ALGORITHM value. Symmetric types become a SecretKeySpec, and other RSA keys
	 * go through deduceKey. Other algorithms are decoded through KeyFactory as X.509 public or
	 * PKCS#8 private encodings. A type that is neither symmetric, public nor private returns null.
	 */
	private Key getKeyFromEncodedBytes(String tkmAlgorithm, String klmAlgorithm, byte[] encoded)
			throws TklmDataStoreException {
		final String METHOD_NAME = "getKeyFromEncodedBytes";
		debug.entry("klmstoreapi", className, METHOD_NAME);
		Key theKey = null;
		try {
			if (tkmAlgorithm.toUpperCase().contains(KEY_TYPE_IDENTIFER_SYMMETRIC)) {
				theKey = new SecretKeySpec(encoded, klmAlgorithm);
			} else {
				if ("RSA".equals(klmAlgorithm)) {
					theKey = deduceKey(encoded);

				} else {
					String keyfactoryAlgorithm = new String(klmAlgorithm);
					// KeyFactory knows elliptic-curve keys as EC, so a stored ECDSA algorithm is
					// mapped before the lookup.
					if ("ECDSA".equals(klmAlgorithm)) {
						keyfactoryAlgorithm = "EC";
					}
					if (tkmAlgorithm.toUpperCase().contains(KEY_TYPE_IDENTIFER_PUBLIC)) {
						KeySpec keySpec = new X509EncodedKeySpec(encoded);
						theKey = KeyFactory.getInstance(keyfactoryAlgorithm).generatePublic(keySpec);
					} else if (tkmAlgorithm.toUpperCase().contains(KEY_TYPE_IDENTIFER_PRIVATE)) {
						KeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
						theKey = KeyFactory.getInstance(keyfactoryAlgorithm).generatePrivate(keySpec);
					}
				}
			}
		} catch (InvalidKeySpecException e) {
			debug.trace("klmstoreapi", className, METHOD_NAME, e);
			throw new TklmDataStoreException(e.getCause());
		} catch (NoSuchAlgorithmException e) {
			debug.trace("klmstoreapi", className, METHOD_NAME, e);
			throw new TklmDataStoreException(e.getCause());
		}
		catch (NoSuchProviderException e) {
			debug.trace("klmstoreapi", className, METHOD_NAME, e);
			throw new TklmDataStoreException(e.getCause());
		}
		debug.exit("klmstoreapi", className, METHOD_NAME);

		return theKey;
	}

	/**
	 * Works out which RSA encoding the bytes hold by reading their DER structure, then builds the
	 * matching spec. A leading INTEGER other than 0 or 1 is read as an RSAPublicKey (modulus,
	 * exponent). A leading 0 followed by an AlgorithmIdentifier SEQUENCE is read as a PKCS#8
	 * PrivateKeyInfo; otherwise a leading 0 or 1 is read as an RSAPrivateKey. A leading SEQUENCE
	 * is read as an X.509 SubjectPublicKeyInfo.
	 */
	private Key deduceKey(byte[] encoded) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
		KeySpec keySpec = null;
		try {
			// first, try assuming RSA ...
			DerInputStream in = new DerInputStream(encoded);
			// 0x30 is the DER SEQUENCE tag. Every accepted encoding is one outer SEQUENCE, and
			// anything else is rejected at once.
			if (in.peekByte() != 0x30) {
				throw new InvalidKeySpecException("input is not a DER sequence");
			}
			DerValue val = in.getDerValue();

			// The tag of the first element inside the outer SEQUENCE selects the format: 0x02 is
			// INTEGER, 0x30 another SEQUENCE.
			switch (val.getData().peekByte()) {
				case 0x02:
					BigInteger mod = val.getData().getBigInteger();
					// Private-key encodings begin with a version of 0 or 1, while an RSA modulus
					// is far larger, so any other value is taken as the modulus. For example,
					// SEQUENCE { INTEGER n, INTEGER 65537 } yields RSAPublicKeySpec(n, 65537).
					if (!BigInteger.ZERO.equals(mod) && !BigInteger.ONE.equals(mod)) {
						// modulus followed by the public exponent
						keySpec = new RSAPublicKeySpec(mod, val.getData().getBigInteger());
						break;
					}
					// probably a private key
					if (BigInteger.ZERO.equals(mod)) {
						if (val.getData().peekByte() == 0x30) {
							val = val.getData().getDerValue();
							// 0x06 is the OBJECT IDENTIFIER tag, so version 0 followed by a
							// SEQUENCE that starts with an OID has the PrivateKeyInfo layout, and
							// the whole input is passed on unchanged.
							if (val.getData().peekByte() == 0x06) {
								// algorithm object identifier. assume this
								// is PKCS8 encoded..
								keySpec = new PKCS8EncodedKeySpec(encoded);
								break;
							}
						}
					}
					BigInteger pubExp = null;
					BigInteger privExp = null;
					BigInteger primeP = null;
					BigInteger primeQ = null;
					BigInteger primeExpP = null;
					BigInteger primeExpQ = null;
					BigInteger crtCoeff = null;
					// try assuming crt private key
					BigInteger modulus = val.getData().getBigInteger();
					// After the version come the modulus, public exponent and private exponent.
					// All three must be present; otherwise the IOException leaves the method as
					// InvalidKeySpecException.
					pubExp = val.getData().getBigInteger();
					privExp = val.getData().getBigInteger();

					List<RSAOtherPrimeInfo> otherPrimes = new ArrayList<RSAOtherPrimeInfo>();
					boolean multiPrime = false;
					boolean noCrt = false;
					try {

						// The five CRT values are optional. If any is missing, the IOException
						// sets noCrt, and only the modulus and private exponent are used.
						primeP = val.getData().getBigInteger();
						primeQ = val.getData().getBigInteger();
						primeExpP = val.getData().getBigInteger();
						primeExpQ = val.getData().getBigInteger();
						crtCoeff = val.getData().getBigInteger();

						DerValue nextVal;
						try {
							// Integers of the next DER value are read three at a time as prime,
							// exponent and coefficient for RSAOtherPrimeInfo. The loop ends only
							// by IOException when the data runs out, and multiPrime becomes true
							// only after a full triple has been added.
							nextVal = val.getData().getDerValue();
							while (true) {
								BigInteger[] other = new BigInteger[3];
								for (int i = 0; i < other.length; i++) {
									other[i] = nextVal.getData().getBigInteger();
								}
								otherPrimes.add(new RSAOtherPrimeInfo(other[0], other[1], other[2]));
								multiPrime = true;
							}
						} catch (IOException e) {
							// no further other prime infos
						}
					} catch (IOException e) {
						noCrt = true;
					}
					// Spec choice: other primes present gives RSAMultiPrimePrivateCrtKeySpec, all
					// five CRT values gives RSAPrivateCrtKeySpec, and otherwise the plain
					// RSAPrivateKeySpec.
					if (multiPrime) {
						keySpec = new RSAMultiPrimePrivateCrtKeySpec(modulus, pubExp, privExp, primeP, primeQ, primeExpP, primeExpQ, crtCoeff,
								otherPrimes.toArray(new RSAOtherPrimeInfo[0]));
					} else if (!noCrt) {
						keySpec = new RSAPrivateCrtKeySpec(modulus, pubExp, privExp, primeP, primeQ, primeExpP, primeExpQ, crtCoeff);
					} else {
						keySpec = new RSAPrivateKeySpec(modulus, privExp);
					}
					break;
				// An inner SEQUENCE first is the AlgorithmIdentifier of a SubjectPublicKeyInfo, so
				// the full input is passed on as X509EncodedKeySpec.
				case 0x30:
					// might be DSA, DH, EC, or RSA PublicKey
					keySpec = new X509EncodedKeySpec(encoded);
					break;
				// Any other first tag leaves keySpec null, and that null reaches generatePrivate
				// below.
				default:
					break;
			}
		} catch (IOException e) {
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
		// The factory is RSA from the provider named by Crypto.getStaticProviderName(), for every
		// spec built above.
		KeyFactory kf = KeyFactory.getInstance("RSA", Crypto.getStaticProviderName());
		Key key = null;

		// X.509 and RSA public specs from above go to generatePublic; every other spec, including
		// PKCS#8, goes to generatePrivate.
		if ((keySpec instanceof X509EncodedKeySpec) || (keySpec instanceof RSAPublicKeySpec) || (keySpec instanceof ECPublicKeySpec)
				|| (keySpec instanceof DHPublicKeySpec) || (keySpec instanceof DSAPublicKeySpec)) {
			key = kf.generatePublic(keySpec);

		} else {
			key = kf.generatePrivate(keySpec);

		}
		return key;
	}
}
