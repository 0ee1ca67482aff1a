/*
 * Builds the SQL text for device audit searches. Template searches become a WHERE clause of
 * case-insensitive equality tests and time-stamp range tests, joined by AND, with every value
 * escaped as an SQL string literal. The latest-key query is read from datastore.properties the
 * first time it is needed, cached, and then filled in with MessageFormat. One instance is shared
 * through getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Builds the SQL statements used to search device audit records.
 * 
 * Predefined SQL statements are read from datastore.properties in the
 * configuration directory.
 */

public class DeviceAuditSQLFactory {
	private static final String CLASS_NAME = DeviceAuditSQLFactory.class.getName();
	
	/**
	 * Key of the latest-key query in datastore.properties; the query text is expected to hold a
	 * {0} placeholder for the quoted serial number.
	 */
	private static final String QUERY_LASTEST_KEY_FOR_DEVICE = "devaudit.query.LatestKeyForDevice"; 

	private static final String DATASTORE_PROP_FILE_NAME = "datastore.properties";

	private final KMSDebug debug;

	private static DeviceAuditSQLFactory factory = null;

	/**
	 * Loaded on the first getSQL call and kept for the life of the instance, so later edits to the
	 * file are not seen.
	 */
	Properties datastoreProperties = null;

	/**
	 * Caches the SQL text per property key, so the properties file is consulted only on the first
	 * request.
	 */
	private Map<String, String> searchSqlMap = null;

	private DeviceAuditSQLFactory() {
		debug = KMSDebug.getDebug();
		searchSqlMap = new HashMap<String, String>();
	}

	public static DeviceAuditSQLFactory getInstance() {
		if (factory == null) {
			factory = new DeviceAuditSQLFactory();
		}
		return factory;
	}

	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal.
	 */
	static String escapeSqlLiteral(String value) {
		// Example: O'Neil becomes O''Neil; a null value stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Generates the query for the latest key used for a device.
	 * 
	 * @param serialno
	 *            the quoted device serial number
	 * @return the SQL query statement
	 */
	public String generateLastestKeyForDeviceSQL(String serialno) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "generateLastestKeyForDeviceSQL(String deviceSerialNumber)",
				new Object[] { serialno });

		String sql = searchSqlMap.get(QUERY_LASTEST_KEY_FOR_DEVICE);
		if (sql == null) {
			try {
				sql = getSQL(QUERY_LASTEST_KEY_FOR_DEVICE);
			} catch (Exception e) {
				throw new TklmDataStoreException(e);
			}
			searchSqlMap.put(QUERY_LASTEST_KEY_FOR_DEVICE, sql);
		}
		Object[] args = new Object[1];		
		args[0] = serialno;		
		// MessageFormat replaces {0} with the argument text as it is, so the argument must already
		// be quoted. Single quotes written in the stored pattern itself are MessageFormat escapes
		// and must be doubled there.
		String formattedSql = MessageFormat.format(sql, args);

		debug.trace("klmstoreapi", CLASS_NAME, "generateLastestKeyForDeviceSQL(String deviceSerialNumber)", formattedSql);

		debug.exit("klmstoreapi", CLASS_NAME, "generateLastestKeyForDeviceSQL(String deviceSerialNumber)", sql);
		
		return formattedSql;
	}

	private String getSQL(String key) throws Exception {
		if (datastoreProperties == null) {
			String configLocation = TKLMUtil.getConfigLocation();
			// The file path is <config location>/config/datastore.properties, with separators that
			// follow the platform.
			String filename = configLocation + File.separator + "config" + File.separator + DATASTORE_PROP_FILE_NAME;
			InputStream fis;
			fis = new FileInputStream(filename);
			try {
				datastoreProperties = new Properties();
				datastoreProperties.load(fis);
			} finally {
				fis.close();
			}
		}
		// Returns null when the key is absent from the file.
		return datastoreProperties.getProperty(key);
	}

	/**
	 * Returns only the condition text without WHERE, or an empty string when no attribute is set.
	 * Example: volume serial VOL1 and key alias 1 K'A give LCASE(T1.VOLSERIALNO)='vol1' AND
	 * LCASE(T1.KEYALIAS1)='k''a'.
	 */
	public String generateSearchByTemplateSQL(KLMDeviceAudit template) {
		StringBuffer conditions = new StringBuffer();
		String searchAttr = null;

		searchAttr = template.getVolumeSerialNumber();
		
		// The volume serial is skipped when it is empty; the other string attributes are skipped
		// only when null, so an empty value adds a test against ''.
		if ((searchAttr != null) && (searchAttr.length() > 0)) {
			// The value is lowercased before escaping, and the column is compared through LCASE,
			// so matching ignores case on both sides.
			searchAttr = escapeSqlLiteral(searchAttr.toLowerCase());
			conditions.append("LCASE(T1.VOLSERIALNO)='" + searchAttr + "'");
		}
		
		searchAttr = template.getDeviceTypeName();
		
		if (searchAttr != null) {
			searchAttr = escapeSqlLiteral(searchAttr.toLowerCase());
			// A leading " AND " is added only when an earlier condition exists, so the clause
			// never starts with AND.
			if (conditions.length() > 0)
				conditions.append(" AND ");
			conditions.append("LCASE(T1.DEVICE_TYPE_NAME)='" + searchAttr + "'");
		}
		
		searchAttr = template.getDki();

		if (searchAttr != null) {
			searchAttr = escapeSqlLiteral(searchAttr.toLowerCase());

			if (conditions.length() > 0) {
				conditions.append(" AND ");
			}
			conditions.append("LCASE(T1.DKI)='" + searchAttr + "'");
		}

		searchAttr = template.getKeyAlias1();
		
		if (searchAttr != null) {
			searchAttr = escapeSqlLiteral(searchAttr.toLowerCase());
			if (conditions.length() > 0)
				conditions.append(" AND ");
			conditions.append("LCASE(T1.KEYALIAS1)='" + searchAttr + "'");
		}
		
		searchAttr = template.getKeyAlias2();
		
		if (searchAttr != null) {
			searchAttr = escapeSqlLiteral(searchAttr.toLowerCase());
			if (conditions.length() > 0)
				conditions.append(" AND ");
			conditions.append("LCASE(T1.KEYALIAS2)='" + searchAttr + "'");
		}
		
		
		String dateAfter = template.getDateAfter();
		if (dateAfter != null) {
			if (conditions.length() > 0)
				conditions.append(" AND ");
			// The dates are placed as quoted strings and are not lowercased, so the database must
			// accept their text as a time stamp; both bounds are strict.
			conditions.append("T1.TIME_STAMP>'" + escapeSqlLiteral(dateAfter) + "'");
		}
		
		String dateBefore = template.getDateBefore();
		if (dateBefore != null) {
			if (conditions.length() > 0)
				conditions.append(" AND ");
			conditions.append("T1.TIME_STAMP<'" + escapeSqlLiteral(dateBefore) + "'");
		}
		
		return conditions.toString();
	}
}
