package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Generates SQL SELECT queries. Singleton class.
 */
class SearchSQLFactory {
	
	 private static final String CLASS_NAME = SearchSQLFactory.class.getName();
	 private final KMSDebug debug = KMSDebug.getDebug();
	    
	 /** Only instance of this class. */
	 private static SearchSQLFactory factory = null;

	    
	 /** Cache of generated SQL by key. */
	 private Map<String, String> searchSqlMap = null;

	    
	 private SearchSQLFactory() {
	     this.searchSqlMap = Collections.synchronizedMap(new HashMap<String, String>());
	 }
	    
	    
	 public static synchronized SearchSQLFactory getInstance() {
	     if (factory == null) {
	         // Create the only instance it may have.
	         factory = new SearchSQLFactory();
	     }
	     return factory;
	 }    
	    
	    
	/**
	 * Returns the " SELECT ... FROM myTable WHERE ..." SQL query string
	 * filtered by the passed filterParams.
	 * If the searchSqlMap contains the SQL, it is returned; otherwise it is created and cached.
	 */
	public String generateSearchByAndFilter(String tableName, String tableNameSuffix, NamedParameters filterParams) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)", new Object[]{tableName, tableNameSuffix, filterParams});

		String key = null;
		String sql = null;
		Table table = null;

		// The key holds the table, the suffix and the ordered filter names, never the values, so
		// one cached statement serves every call with the same names in the same order. Example:
		// table T, no suffix, filters UUID then VERSION give "T:UUID:VERSION0". A null or blank
		// tableName leaves the key null.
		if (tableName != null && tableName.trim().length() > 0) {
			// orderedParamNames are set with a ":" delimiter generated from filterParams
			key = tableName;		
			if(tableNameSuffix != null){
				key = key + ":" + tableNameSuffix;
			}
			if(filterParams != null){
				key = key + ":" + filterParams.getOrderedParameterNames();
			}
			key = key + "0";
			debug.trace("klmstoreapi", CLASS_NAME, "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)", "key=" + key);
		}

		// On a miss with no table metadata, null is returned and nothing is cached.
		sql = this.searchSqlMap.get(key);
		// Check if we already created the SQL query.
		if (sql == null) {
			table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
			if (table != null) {
				// It was not created.
				// Create it...
				StringBuffer sb = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);

				sb.append(" SELECT ");
		
				sb.append(table.getTableColumnListString(null) );
				
				sb.append(" FROM ");
				sb.append(table.getFullyQualifiedTableName());

				// With no filters the statement has no WHERE clause and selects every row.
				if (filterParams != null && filterParams.size() > 0) {
					sb.append(" WHERE ");
					sb.append(FilterSQLFactory.getInstance().generateANDFilter(filterParams));
				}
				sql = sb.toString();

				// Store generated SQL into searchSqlMap
				this.searchSqlMap.put(key,sql);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)", sql);
		return sql;
	}

	
	/**
	 * Returns the " SELECT ... FROM myTable WHERE ..." SQL query string
	 * filtered by the passed filterParams, optionally ordered and limited to objectCount rows.
	 * The generated SQL is not cached.
	 */
	public String generateSearchByAndFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, String [] orderByColumn, int objectCount) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams, int count)", new Object[]{tableName, tableNameSuffix, filterParams});

		String key = null;
		String sql = null;
		Table table = null;

		if (tableName != null && tableName.trim().length() > 0) {
			// orderedParamNames are set with a ":" delimiter generated from filterParams
			key = tableName;		
			if(tableNameSuffix != null){
				key = key + ":" + tableNameSuffix;
			}
			if(filterParams != null){
				key = key + ":" + filterParams.getOrderedParameterNames();
			}
			debug.trace("klmstoreapi", CLASS_NAME, "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams, int count)", "key=" + key);
		}

		if (sql == null) {
			table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
			if (table != null) {
				StringBuffer sb = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);

				sb.append(" SELECT ");
		
				sb.append(table.getTableColumnListString(null) );
				
				sb.append(" FROM ");
				sb.append(table.getFullyQualifiedTableName());

				// Append the filter
				if (filterParams != null && filterParams.size() > 0) {
					sb.append(" WHERE ");
					sb.append(FilterSQLFactory.getInstance().generateANDFilter(filterParams));
				}
				// ORDER BY is appended before FETCH FIRST, the order SQL requires.
				if (orderByColumn != null) {
					sb.append(FilterSQLFactory.getInstance().generateOrderBy(orderByColumn));
				}
				// A count of zero or less leaves the row count unlimited; a count of 10 appends "
				// FETCH FIRST 10 ROWS ONLY".
				if (objectCount > 0) {
					sb.append(" FETCH FIRST " + objectCount + " ROWS ONLY");
				}
				sql = sb.toString();
			}
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams, int count)", sql);
		return sql;
	}

	
	/**
	 * Returns the " SELECT ... FROM myTable " query SQL string.
	 * If the searchSqlMap contains the SQL, it is returned; otherwise it is created and cached.
	 * @param tableName
	 * @return sql
	 */
	public String generateSearchAllSQL(String tableName, String tableNameSuffix) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "generateSearchAllSQL(tableName, tableNameSuffix)", new Object[]{tableName, tableNameSuffix});

		String key = null;
		String sql = null;
		Table table = null;

		if (tableName != null && tableName.trim().length() > 0) {
			// There is no separator, and a null suffix is concatenated as the text "null", so
			// table T with no suffix gives the key "Tnull".
			key = tableName + tableNameSuffix;		
			sql = this.searchSqlMap.get(key);
			// Create SQL if it's not created...
			if (sql == null) {
				table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
				if (table != null) {
					// It was not created.
					// Create it...
					StringBuffer sb = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);

					sb.append(" SELECT ");
					sb.append(table.getTableColumnListString(null) );
					sb.append(" FROM ");
					sb.append(table.getFullyQualifiedTableName());

					sql = sb.toString();
					
					this.searchSqlMap.put(key, sql);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, "generateSearchAllSQL(tableName, tableNameSuffix)", sql);
		return sql;
	}

	
	/**
	 * Overloaded generateSQLForSelectForUpdate method in case there is no other attributes than UUID and VERSION
	 */
	public String generateSQLForSelectForUpdate(String tableName, String tableNameSuffix) throws TklmDataStoreException {
		return this.generateSQLForSelectForUpdate(tableName, tableNameSuffix, null);
	}
	
	/**
	 * Generates the SQL statement that will be used to select an object for update
	 * @param tableName
	 * @return the select for update statement SQL statement string
	 * @throws TklmDataStoreException
	 */
	public String generateSQLForSelectForUpdate(String tableName, String tableNameSuffix, Set<String> otherAttributeNames) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "generateSQLForSelectForUpdate(tableName, tableNameSuffix)", new Object[]{tableName, tableNameSuffix});
		String key = null;
		String sql = null;
		Table table = null;
		if (tableName != null && tableName.trim().length() > 0) {
			// The trailing " FOR UPDATE " keeps these keys apart from generateSearchAllSQL keys in
			// the shared cache. otherAttributeNames are not part of the key, so a cached statement
			// is returned whatever names are passed later.
			key = tableName    + tableNameSuffix + " FOR UPDATE ";		
			sql = this.searchSqlMap.get(key);
			// Create SQL if it's not created...
			if (sql == null) {
				// It was not created.
				// Create it...
				StringBuffer sb = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);
				table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
				sb.append(" SELECT ");
				sb.append("UUID");
				sb.append(",");
				sb.append("VERSION");
				if (otherAttributeNames != null && otherAttributeNames.size() > 0) {
					// Attribute names are appended as given, in the Set's iteration order.
					for (String attributeName : otherAttributeNames) {
						sb.append(",");
						sb.append(attributeName);				
					}
				}
				sb.append(" FROM ");
				sb.append(table.getFullyQualifiedTableName());
				sb.append(" WHERE ");
				sb.append("UUID");
				sb.append("=");
				sb.append("?");
				sb.append(" FOR UPDATE ");
				// trim drops the leading and trailing spaces, giving "SELECT UUID,VERSION FROM
				// <table> WHERE UUID=? FOR UPDATE"; the single ? binds the UUID.
				sql = sb.toString().trim();
				this.searchSqlMap.put(key, sql);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, "generateSQLForSelectForUpdate(tableName, tableNameSuffix)", sql);
		return sql;
	}

}
