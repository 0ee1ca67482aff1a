package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a factory for JDBC based delete SQL statements.
 * For a table, it generates a single DELETE SQL per set of filter parameter names.
 * If a DELETE SQL is already generated, it's returned from the cache when requested
 * again for the same table, suffix and filter parameter names.
 */
class DeleteSQLFactory {

	// Class Name for debug
	private static final String CLASS_NAME = DeleteSQLFactory.class.getName();

	// Debug logger
	private final KMSDebug debug = KMSDebug.getDebug();

	private static DeleteSQLFactory factory = null;

	/**
	 * Cache of generated DELETE text keyed by table, suffix and ordered parameter names. Parameter
	 * values are not part of the text, so one entry serves any values.
	 */
	private Map<String, String> deleteSqlMap = null;

	private DeleteSQLFactory() {
		deleteSqlMap = Collections.synchronizedMap(new HashMap<String, String>());
	}

	public static DeleteSQLFactory getInstance() {
		if (factory == null) {
			factory = new DeleteSQLFactory();
		}

		return factory;
	}

	/**
	 * @see FilterSQLFactory#generateANDFilter(NamedParameters)
	 * 
	 * @param tableName The table name
	 * @param tableNameSuffix
	 * @param params The named filter parameters
	 *        
	 * @return The parametric delete SQL with '?', or null if the table is unknown
	 * @throws TklmDataStoreException
	 */
	public String generatePreparedStatementSQL(String tableName, String tableNameSuffix, NamedParameters params)
			throws TklmDataStoreException {

		debug.entry("klmstoreapi", CLASS_NAME,
				"generatePreparedStatementSQL(tableName, tableNameSuffix, filterParams)",
				new Object[] { tableName, tableNameSuffix, params });

		String deleteSQL = null;

		String key = null;
		// For example, table KMT_TEMPL with suffix S gives the key "KMT_TEMPL:S:" followed by
		// getOrderedParameterNames(). A null or blank table name leaves the key null, which
		// HashMap accepts.
		if (tableName != null && tableName.trim().length() > 0) {
			key = tableName;

			if (tableNameSuffix != null) {
				key += ":" + tableNameSuffix;
			}

			if (params != null)
				key += ":" + params.getOrderedParameterNames();

			debug.trace("klmstoreapi", CLASS_NAME,
					"generatePreparedStatementSQL(tableName, tableNameSuffix, filterParams)", "key="
							+ key);
		}

		deleteSQL = deleteSqlMap.get(key);

		if (deleteSQL == null) {
			Table table = (Table) (DataBaseMetaData.getInstance().getTableMap()
					.get(tableName));
			// An unknown table produces no SQL and nothing is cached, so the lookup is repeated on
			// the next call.
			if (table != null) {
				StringBuffer tmp = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);
				tmp.append(" DELETE ".trim());
				tmp.append(" FROM ");
				tmp.append(table.getFullyQualifiedTableName());

				// With no parameters there is no WHERE clause, and the statement matches every row
				// of the table.
				if (params.size() > 0) {
					tmp.append(" WHERE ");
					tmp.append(FilterSQLFactory.getInstance()
							.generateANDFilter(params));
				}

				deleteSQL = tmp.toString();
				deleteSQL = deleteSQL.trim();
				deleteSqlMap.put(key, deleteSQL);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME,
				"generatePreparedStatementSQL(tableName, tableNameSuffix, filterParams)",
				"deleteSQL=" + deleteSQL);

		return deleteSQL;
	}
}
