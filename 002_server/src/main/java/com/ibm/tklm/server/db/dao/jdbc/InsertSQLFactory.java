package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * This InsertSQLFactory class is responsible for generating insert SQL statements
 * 
 *
 */
class InsertSQLFactory {

    private final static String CLASS_NAME = InsertSQLFactory.class.getName();
    private final String category = "klmstoreapi";
    private final KMSDebug debug = KMSDebug.getDebug();
    // singleton
    private static InsertSQLFactory factory = null;
    private Map<String, String> insertSqlMap = null;

    private InsertSQLFactory() {
	insertSqlMap = new HashMap<String, String>();
    }

    /**
     * Returns the singleton
     * 
     * @return InsertSQLFactory
     */
    public static InsertSQLFactory getInstance() {
	// singleton
	if (factory == null) {
	    factory = new InsertSQLFactory();
	}
	return factory;
    }

    /**
     * Same as generatePreparedStatementSQL(tableName, tableNameSuffix, true)
     * 
     * @param tableName
     * @param tableNameSuffix
     * @return the insert SQL
     * @throws TklmDataStoreException
     */
    public String generatePreparedStatementSQL(String tableName,
	    String tableNameSuffix) throws TklmDataStoreException {
	debug.entry(category, CLASS_NAME,
		"generatePreparedStatementSQL(tableName, tableNameSuffix)",
		new Object[] { tableName, tableNameSuffix });
	return generatePreparedStatementSQL(tableName, tableNameSuffix, true);
    }

    /**
     * This method generates a prepared statement for the passed table
     * @param tableName The table name for which a prepared statement must be
     *            generated for
     * @param tableNameSuffix An optional table name suffix
     * @param isGenerated identifies if an insert statement is being generated
     *            for an insert with auto generated key
     * @return the insert SQL
     * @throws TklmDataStoreException
     */
    public String generatePreparedStatementSQL(String tableName,
	    String tableNameSuffix, boolean isGenerated)
	    throws TklmDataStoreException {
	debug.entry(category, CLASS_NAME,
		"generatePreparedStatementSQL(tableName, tableNameSuffix, skipAutoParams)",
		new Object[] { tableName, tableNameSuffix });
	// Build the cache key for the passed table; the statement itself is
	// always generated and stored under it
	String cacheKey = null;
	String insertSQL = null;
	StringBuffer sql = null;
	Table table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
	// The metadata lookup comes first, so an unknown table fails here before any SQL is built.
	if (table == null) {
	    throw new TklmDataStoreException("Metadata for table \""
		    + tableName + "\" not found");
	}

	String tableColumnList = table.getTableColumnListString(null,
		isGenerated);
	// For example, table T, suffix _1 and column list A,B give the key "T:_1:A,B". A null or blank
	// table name leaves the key null, and HashMap accepts that as a key.
	if ((tableName != null) && (tableName.trim().length() > 0)) {
	    cacheKey = tableName;
	    if (tableNameSuffix != null) {
		cacheKey += ":" + tableNameSuffix;
	    }
	    if (tableColumnList != null) {
		cacheKey += ":" + tableColumnList;
	    }
	    debug
		    .trace(
			    category,
			    CLASS_NAME,
			    "generatePreparedStatementSQL(tableName, tableNameSuffix, skipAutoParams)",
			    "key=" + cacheKey);
	}
	// generate the prepared statement and store it
	if (insertSQL == null) {

	    sql = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);
	    String INSERT = "INSERT";
	    sql.append(INSERT.trim());
	    sql.append(" INTO ");
	    sql.append(table.getFullyQualifiedTableName());
	    // The suffix is appended directly to the qualified name, with no separator.
	    if (tableNameSuffix != null) {
		sql.append(tableNameSuffix);
	    }
	    sql.append("(");
	    sql.append(tableColumnList);
	    sql.append(")");
	    final String VALUES = " VALUES ";
	    sql.append(VALUES);
	    sql.append("(");
	    sql.append(table.getParameterList(isGenerated));
	    sql.append(")");
	    // For example, with column list A,B and parameter list ?,? the result is "INSERT INTO
	    // <qualified name>(A,B) VALUES (?,?)".
	    insertSQL = sql.toString().trim();
	    insertSqlMap.put(cacheKey, insertSQL);
	}
	debug.exit(
		"klmstoreapi",
		CLASS_NAME,
		"generatePreparedStatementSQL(tableName, tableNameSuffix, skipAutoParams)",
		"insertSQL=" + insertSQL);

	return insertSQL;
    }
}
