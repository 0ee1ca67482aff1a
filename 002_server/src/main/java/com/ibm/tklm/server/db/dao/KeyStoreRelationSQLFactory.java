/*
 * Builds SQL text from datastore.properties in the config folder under the configured location.
 * The properties are read once, on the first getSQL call, into a static field that all callers
 * share. Key-count queries are cached per property name in a synchronized map. The last-key-alias
 * query is not cached: it is rebuilt each time from two property fragments around a quoted alias
 * pattern.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings("unused")
public class KeyStoreRelationSQLFactory {
	private static final String CLASS_NAME = KeyStoreRelationSQLFactory.class
			.getName();
	private static final String QUERY_LAST_KEY_ALIAS1 = "keystorern.query.getLastKeyAlias1";
	private static final String QUERY_LAST_KEY_ALIAS2 = "keystorern.query.getLastKeyAlias2";
    private static final String DATASTORE_PROP_FILE_NAME = "datastore.properties";
    /**
     * Volatile, so a Properties object assigned by one thread is seen by the others.
     */
    private static volatile Properties datastoreProperties = null;
    
	private final KMSDebug debug = KMSDebug.getDebug();
	private static KeyStoreRelationSQLFactory factory = null;

	/**
	 * Cache of property name to SQL text, one map per instance, with synchronized access.
	 */
	private Map<String, String> searchSqlMap = null;

	private KeyStoreRelationSQLFactory() {
		searchSqlMap = Collections.synchronizedMap(new HashMap<String, String>());
	}

	public static KeyStoreRelationSQLFactory getInstance() {
		if (factory == null) {
			factory = new KeyStoreRelationSQLFactory();
		}
		return factory;
	}

	public String generateLastKeyAliasSQL(String keyAliasWithoutVersion)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,
				"generateLastKeyAliasSQL(keyAliasPattern)",
				new Object[] { keyAliasWithoutVersion });
		String methodName = "generateLastKeyAliasSQL(keyAliasPattern)";
		String query = null;

		try {
			// quotes are doubled so the alias stays inside the SQL string literal
			String escapedAlias = (keyAliasWithoutVersion == null) ? null
					: keyAliasWithoutVersion.replace("'", "''");
			// The alias "AB" produces the literal 'AB00%', and "O'K" produces 'O''K00%'. A null
			// alias is concatenated as the text null.
			query = getSQL(QUERY_LAST_KEY_ALIAS1) + "'"
					+ escapedAlias + "00" + "%" + "'"
					+ getSQL(QUERY_LAST_KEY_ALIAS2);
			debug.trace("klmstoreapi", CLASS_NAME, methodName, query);
		} catch (Exception e) {
			throw new TklmDataStoreException(e);
		}
		debug.exit("klmstoreapi", CLASS_NAME,
				"generateLastKeyAliasSQL(keyAliasPattern)", query);
		return query;
	}

	public String generateKeyCountSQL(String datastoreProp) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,
				"generateKeyCountSQL(String datastoreprop)",
				new Object[] { datastoreProp });
		String methodName = "generateKeyCountSQL(String datastoreprop)";
		String query = null;
		// A cached query skips the properties lookup. A miss reads the property and stores the
		// result under the same name.
		query = searchSqlMap.get(datastoreProp);
		if (query == null) {
			try {
				query = getSQL(datastoreProp);
				debug.trace("klmstoreapi", CLASS_NAME, methodName, query);
			} catch (Exception e) {
				throw new TklmDataStoreException(e);
			}
			searchSqlMap.put(datastoreProp, query);
		}
		debug.exit("klmstoreapi", CLASS_NAME,
				"generateKeyCountSQL(String datastoreprop)", query);
		return query;
	}
    private String getSQL(String propertyName) throws Exception {  	
		// The file is read only while the shared field is still null.
		if( datastoreProperties == null ){
			String configPath = TKLMUtil.getConfigLocation() + File.separator
			+ "config" + File.separator+DATASTORE_PROP_FILE_NAME;

			InputStream is = new FileInputStream(configPath); 
			Properties props = new Properties();
			props.load(is);
		    is.close();
			// Assigned only after the load has finished, so the field never holds a half-filled
			// Properties.
			datastoreProperties = props;
		}
		// A property name not in the file returns null.
		return datastoreProperties.getProperty(propertyName);
    }	
}
