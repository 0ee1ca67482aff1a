/*
 * Builds SQL text for key queries. generateSQL prepends the SELECT text held in DataStoreConfig
 * under key.query.KeyStoreSelect to a caller-supplied fragment. generateSearchByTemplateFilterSQL
 * turns the set fields of a KLMKey template into AND-joined conditions on the tables aliased T1,
 * T2 and T3. It quotes string values through escape, and it leaves a '?' placeholder for the hash
 * value. One shared instance is created lazily by getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.daokmip.KMIPSQLFactory;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KeyMetaDataSQLFactory {

	private static final String CLASS_NAME = KeyMetaDataSQLFactory.class
			.getName();
	/**
	 * This is a property name, not SQL, and it is resolved through DataStoreConfig each time
	 * generateSQL runs.
	 */
	private static final String QUERY_KS_SELECT = "key.query.KeyStoreSelect";

	private final KMSDebug debug = KMSDebug.getDebug();
	private static KeyMetaDataSQLFactory factory = null;
	private Map<String, String> searchSqlMap = null;

	private KeyMetaDataSQLFactory() {
		searchSqlMap = new HashMap<String, String>();
	}

	/**
	 * Returns the singleton instance of this factory.
	 * 
	 * @return instance of this factory.
	 */
	public static KeyMetaDataSQLFactory getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (factory == null) {
			factory = new KeyMetaDataSQLFactory();
		}
		return factory;
	}

	/**
	 * Generate the query SQL.
	 * 
	 * @return the query SQL.
	 */
	public String generateSQL(String sql) throws TklmDataStoreException {
		this.debug
				.entry(
						"klmstoreapi",
						CLASS_NAME,
						"generateQueryKeysSQLnRows( datastoreprops)",
						new Object[] { sql });

		String selectSQL = getSQL(QUERY_KS_SELECT);
		// The strings are joined with no separator, so any space or keyword between them must come
		// from the configured text or from the fragment itself.
		String generatedSQL = selectSQL + sql;
		this.debug.exit("klmstoreapi", CLASS_NAME,
				"generateQueryKeysSQLnRows( datastoreprops)", generatedSQL);
		return generatedSQL;

	}

	/**
	 * Return the SQL that corresponds to the passed in property.
	 */
	private String getSQL(String sqlPropName) throws TklmDataStoreException {
		DataStoreConfig ds = DataStoreConfig.getInstance();
		return (String) ds.get(sqlPropName);
	}

	/**
	 * Doubles single quotes so a value cannot end its SQL string literal.
	 */
	private static String escape(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Returns the condition text without a WHERE keyword, or an empty string when the template
	 * sets none of the fields checked.
	 */
	public String generateSearchByTemplateFilterSQL(KLMKey key,
			boolean setKeyVersion) {
		StringBuffer sql = new StringBuffer();
		String search = null;

		// Any search filters listed first?
		String uuid = key.getUUID();
		String whereStatement = "";
		// A set UUID short-circuits the method: uuid "abc" yields exactly T1.UUID='abc', and every
		// other field is ignored.
		if (uuid != null) {
			search = "T1.UUID=" + "'" + escape(uuid) + "'";
			sql.append(search);
			whereStatement = sql.toString();
			return whereStatement;
		}
		// Key store name and alias are matched only when setKeyVersion is true. The alias is
		// lowercased to match how create stores it.
		if (setKeyVersion) {
			String keyStoreName = key.getKeyStoreName();
			if (keyStoreName != null) {
				// Each clause adds " AND " only when text is already present, so the result never
				// starts with a connector.
				if (sql.length() > 0) {
					sql.append(" AND ");
				}
				sql.append("T2.KEYSTORENAME=" + "'"
						+ escape(keyStoreName) + "'");
			}
			String alias = key.getAlias();
			if (alias != null) {
				String lowercaseAlias=alias.toLowerCase();
				if (sql.length() > 0) {
					sql.append(" AND ");
				}
				sql.append("T3.ALIAS=" + "'" + escape(lowercaseAlias)
						+ "'");
			}
		}
		String type = key.getType();
		if (type != null) {
			String operator = null;
			// A '%' anywhere switches to LIKE, so type "AES%" gives T1.TYPE LIKE 'AES%', while
			// "AES" gives T1.TYPE = 'AES'.
			if (type.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.TYPE" + operator + "'" + escape(type) + "'");
		}
		String description = key.getDescription();
		if (description != null) {
			String operator = null;
			if (description.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.DESCRIPTION" + operator + "'"
					+ escape(description) + "'");
		}
		String algorithm = key.getAlgorithm();
		if (algorithm != null) {
			String operator = null;
			if (algorithm.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.ALGORITHM" + operator + "'" + escape(algorithm)
					+ "'");
		}
		int length = key.getLength();
		// A length of -1 or less means unset; 256 adds T1.LENGTH=256.
		if (length > -1) {
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.LENGTH=" + length);
		}

		Date date = key.getInitialDate();
		if (date != null) {
			// Timestamp.toString renders yyyy-mm-dd hh:mm:ss.fffffffff, and the condition matches
			// that exact instant rather than a range.
			Timestamp ts = new Timestamp(date.getTime());
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.CREATIONDATE=" + "'" + ts + "'");
		}

		date = key.getDeactivationDate();
		if (date != null) {
			Timestamp ts = new Timestamp(date.getTime());
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.EXPIRATIONDATE=" + "'" + ts + "'");
		}
		date = key.getDestroyDate();
		if (date != null) {
			Timestamp ts = new Timestamp(date.getTime());
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.DESTROYDATE=" + "'" + ts + "'");
		}
		date = key.getCompromiseDate();
		if (date != null) {
			Timestamp ts = new Timestamp(date.getTime());
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.COMPROMISEDATE=" + "'" + ts + "'");
		}
		date = key.getArchiveDate();
		if (date != null) {
			Timestamp ts = new Timestamp(date.getTime());
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.ARCHIVETIME=" + "'" + ts + "'");
		}
		date = key.getActivationDate();
		if (date != null) {
			Timestamp ts = new Timestamp(date.getTime());
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.ACTIVATIONDATE=" + "'" + ts + "'");
		}
		String owner = key.getOwner();
		if (owner != null) {
			String operator = null;
			if (owner.contains("%")) {
				operator = " LIKE ";
			} else {
				operator = " = ";
			}
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.OWNER" + operator + "'" + escape(owner) + "'");
		}
		// Any pending value of 0 or more acts only as a flag. It adds PENDING = 1 plus the pending
		// condition that KMIPSQLFactory builds for T1 with the symmetric key type.
		if (key.getPending() > -1) {
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.PENDING = 1");
			String pendingSQL = KMIPSQLFactory.generatePendingSQL("T1", ObjectType.ObjectTypes.SYMMETRIC_KEY);
			sql.append(" AND " + pendingSQL);
		}

		if (key.getHashValue() != null) {
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			// The hash is not inlined, so whoever runs this SQL must bind the key's hash value to
			// this placeholder.
			sql.append("T1.HASHVALUE=?");
		}

		int keyversion = key.getVersion();
		// A version of 0 or more filters on that exact version, and negative versions add nothing.
		if (keyversion >= 0) {
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append("T1.VERSION=" + keyversion);

		}
		whereStatement = sql.toString();

		return whereStatement;
	}

}
