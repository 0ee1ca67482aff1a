/*
 * Loads a database's product name, version, URL and batch-update support from JDBC metadata, and
 * builds a map of `TableImpl` objects for every table whose name matches `KMT_%`. It also reads
 * and writes name/value properties in the `KMT_metadata` table. The constructor reads the
 * `TableNameSuffix` property through `getPropertyValue` before it builds the tables, so each
 * `TableImpl` is given the suffix. The three property statements are built once and cached in
 * fields. `SQLException`s are passed to `Utils.defaultSqlExceptionHandler` rather than handled
 * locally.
 */
package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseSpecificsImpl implements DatabaseSpecifics {
	
	private static final String className = DatabaseSpecificsImpl.class.getName();
	private static final String category = "klmstoreapi";	
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * `isUniqueConstraintViolation` compares `SQLException.getErrorCode()` against this value and
	 * nothing else, so SQL state is never consulted.
	 */
	private final int UNIQUE_CONSTRAINT_VIOL_ERROR_CODE = -803;

    /**
     * Only the constructor sets this, from `DatabaseMetaData.supportsBatchUpdates()`, unless a
     * caller later overrides it through the setter.
     */
    protected boolean supportsBatchUpdates = false;
    protected boolean supportsBlobStreams = false;
    protected String databaseProduct = null;
    protected String databaseVersion = null;
    protected String driverName = null;
    
    protected String databaseURL = null;
    
    protected String driverVersion = null;
    protected String dataSourceJndiName = null;
    
    /**
     * Lazily built SQL text for the property select, update and insert, cached on first use by
     * their `getSqlFor...` methods and never rebuilt.
     */
    protected String propertyValueQuery = null;
    protected String propertyUpdateSql = null;
    protected String propertyInsertSql = null;
    
    // map of tables
    private Map<String, TableImpl> tableMap = null;
    /**
     * Read from the `TableNameSuffix` row of `KMT_metadata`; `null` when that row is absent,
     * because the constructor passes `null` as the default.
     */
    private String _tableNameSuffix;    
    
    private static final String[] TABLE_TYPE = {"TABLE"};
    private static final String TABLE_NAME_PREFIX = "KMT_";
    /**
     * A `DatabaseMetaData.getTables` name pattern, where `%` matches any run of characters.
     */
    private static final String KMT_TABLE_PATTERN = "KMT_%";
    private static final String DATABASE_METADATA_COLUMN_TABLE_NAME = "TABLE_NAME";  
    
	public DatabaseSpecificsImpl(String tableNameSuffix, DatabaseMetaData metaData) throws TklmStoreSqlException {
		debug.entry(category, className, "DatabaseSpecificsImpl(String, DatabaseMetaData)", new Object[] {tableNameSuffix, metaData});
	 
		// The map is created before any call that can fail, so `getTableMap` returns a map and not
		// `null` even if table discovery throws.
		this.tableMap = new HashMap<String, TableImpl>();
		
		Connection connection = null;
		
		try {
			this.databaseProduct = metaData.getDatabaseProductName();
			this.databaseVersion = metaData.getDatabaseProductVersion();
			this.databaseURL     = metaData.getURL();
			// The connection behind the metadata is kept so the constructor can query
			// `KMT_metadata` for the suffix below.
			connection = metaData.getConnection();
			this.setSupportsBatchUpdates(metaData.supportsBatchUpdates());		
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(className, "DatabaseSpecificsImpl(String, DatabaseMetaData)", e);
		}	
		
		// Tell whether data can be updated by streaming, eg PreparedStatement.setBinaryStream
		this.setSupportsBlobStreams(false);   
		
		// The table name suffix is stored in the metadata table
		this._tableNameSuffix = this.getPropertyValue(connection, "TableNameSuffix", null);
		
	    // Prepare a list of table names.
		Collection tableNames = new ArrayList<String>();
		// Table names are collected first and the result set is closed before any `TableImpl` is
		// built, so no table is constructed while `rs` is open.
		ResultSet rs = null;
		try {			
			// Catalog and schema are `null`, so the search is not narrowed by either one, and only
			// entries of type `TABLE` are returned.
			rs = metaData.getTables(null, null, KMT_TABLE_PATTERN, TABLE_TYPE);
			while (rs.next()) {
				tableNames.add(rs.getString(DATABASE_METADATA_COLUMN_TABLE_NAME));
			}
		} catch (SQLException sqe) {
			Utils.defaultSqlExceptionHandler(className, "DatabaseSpecificsImpl(String, DatabaseMetaData)", sqe);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException sqlex) {
				Utils.defaultSqlExceptionHandler(className, "DatabaseSpecificsImpl(String, DatabaseMetaData)", sqlex);
			}
		}
			
		// Keys are the names exactly as the metadata reported them; a repeated name replaces the
		// earlier entry. An exception from one `TableImpl` ends the loop and leaves the tables
		// already added in the map.
		Iterator iterator = tableNames.iterator();
		try {
		while(iterator.hasNext()) {
            String tableName = (String) iterator.next();
            // The first argument of `TableImpl` is passed as `null`, and the shared metadata
            // object is handed on with the suffix.
            tableMap.put(tableName, new TableImpl(null, tableName, _tableNameSuffix, metaData));
		 }
		} catch (SQLException se) {
			Utils.defaultSqlExceptionHandler(className, "DatabaseSpecificsImpl(String, DatabaseMetaData)", se);
		}
        debug.exit(category, className, "DatabaseSpecificsImpl(String, DatabaseMetaData)");
    }

	@Override
	public boolean getSupportsBatchUpdates() {
		debug.entry(category, className, "getSupportsBatchUpdates()");
		// Logged on exit so traces show which path callers will take for batched statements.
		debug.exit(category, className, "getSupportsBatchUpdates()", "supportsBatchUpdates=" + this.supportsBatchUpdates);
		return supportsBatchUpdates;
	}

	@Override
	public void setSupportsBatchUpdates(boolean supportsBatchUpdates) {
		debug.entry(category, className, "setSupportsBatchUpdates(boolean)", new Object[] {"supportsBatchUpdates=" + supportsBatchUpdates});
		this.supportsBatchUpdates = supportsBatchUpdates;	
		debug.exit(category, className, "setSupportsBatchUpdates(boolean)");
	}

	@Override
	public boolean getSupportsBlobStreams() {
		return this.supportsBlobStreams;
	}

	/**
	 * The constructor always calls this with `false`, so streaming is off unless a caller turns it
	 * on afterwards.
	 */
	@Override
	public void setSupportsBlobStreams(boolean supportsBlobStreams) {
		debug.entry(category, className, "setSupportsBlobStreams(boolean)", new Object[] {"supportsBlobStreams=" + supportsBlobStreams});
		this.supportsBlobStreams = supportsBlobStreams;	
		debug.exit(category, className, "setSupportsBlobStreams(boolean)");
	}
	
	/**
	 * Returns the field itself, so changes a caller makes to the map are seen by this object.
	 */
	@Override
	public Map getTableMap() {
		return tableMap;
	}

	@Override
	public String getDatabaseProduct() {
		return databaseProduct;
	}

	@Override
	public String getDatabaseVersion() {
		return databaseVersion;
	}	
	/**
	 * Reads an integer property from persistent storage
	 * @param connection
	 * @param propertyName
	 * @param defaultVal
	 * @param minVal
	 * @param maxVal
	 * @return
	 * @throws TklmStoreSqlException
	 */
	public int readIntegerPropertyFromDatabase(Connection connection, 
				String propertyName, int defaultVal, int minVal, int maxVal) 
				throws TklmStoreSqlException {
		debug.entry(category, className, "readIntergerPropertyFromDatabase (Connection, propertyName, int, int, int)",
				new Object[]{connection, propertyName, new Integer(defaultVal), new Integer(minVal), new Integer(maxVal)});
		// The result starts at the default and is replaced only in the in-range branch.
		int reuseKeySetInterval = defaultVal;
		// The default is passed to `getPropertyValue` as text, so a missing row parses back to the
		// default itself.
		String propertyVal = this.getPropertyValue(connection, propertyName, new Integer(defaultVal).toString());
		try {
			// A `null` value, which comes from a row holding SQL NULL, makes `parseInt` throw
			// `NumberFormatException` and so also falls back to the default.
			int tempVal = Integer.parseInt(propertyVal);
			if (tempVal > maxVal ) {
				debug.trace(category, className, "readIntergerPropertyFromDatabase (Connection, propertyName, int, int, int)",
					"The value" + tempVal + " for the property " + propertyName + " is larger than the maximum allowed value of " + maxVal + 
					". The default value of " + defaultVal + " will be used.");
			} else if (tempVal < minVal) {
				debug.trace(category, className, "readIntergerPropertyFromDatabase (Connection, propertyName, int, int, int)",
						"The value" + tempVal + " for the property " + propertyName + " is less than the minimum allowed value of " + minVal + 
						". The default value of " + defaultVal + " will be used.");
			} else {
				reuseKeySetInterval = tempVal;
			}
		} catch (NumberFormatException nfe) {
			debug.trace(category, className, "readIntergerPropertyFromDatabase (Connection, propertyName, int, int, int)",
					"The value" + propertyVal + " for the property " + propertyName + " cannot be converted to an integer. " + 
					"The default value of " + defaultVal + " will be used.");
		}
		debug.exit(category, className, "readIntergerPropertyFromDatabase (Connection, propertyName, int, int, int)", String.valueOf(reuseKeySetInterval));
		return reuseKeySetInterval;
	}	
	
	/**
	 * Appends the suffix to the table name only when the suffix is non-null. For "T" and "S" the
	 * result is " SELECT   COUNT (*)  FROM TS", leading space included, because this text is not
	 * trimmed.
	 */
	public String getSQLForCount(String tableName, String suffixName) {
		debug.entry(category, className, "getSQLForCount (String, String)",
                new Object[] {tableName, suffixName});
		
		StringBuffer buf = null;        
        String completeTableName = tableName;
        
		if (suffixName != null) {
			completeTableName = completeTableName + suffixName;
        }
        
		String sqlForCount = new StringBuffer()
            .append(" SELECT ")
            .append("  COUNT (*) ")
            .append(" FROM ")
            .append(completeTableName)
            .toString();
        
		debug.exit(category, className, "getSQLForCount (String, String)", "sqlForCount=" + sqlForCount);
        
		return sqlForCount;
	}
	/**
	 * Works as an upsert. It runs an UPDATE first and issues an INSERT only when no row was
	 * changed, so a property that already exists is never inserted a second time by this call.
	 */
	public void updatePropertyValue(Connection connection, 
			String propertyName, String propertyValue) throws TklmStoreSqlException {
		debug.entry(category, className, "updatePropertyValue(Connection, String, String)",
				new Object[]{connection, propertyName, propertyValue});
		
		String sqlForUpdate = this.getSqlForPropertyUpdate();
		PreparedStatement updt = null;
		PreparedStatement inst = null;
		
		try {
			updt = connection.prepareStatement(sqlForUpdate);
			
			// The parameter order follows the UPDATE text: the value fills `SET PROPERTY_VALUE=?`,
			// and the name fills `WHERE PROPERTY_NAME=?`.
			updt.setString(1, propertyValue);
			updt.setString(2, propertyName);
						
			int numRowsUpdated = updt.executeUpdate();
			
			debug.trace(category, className, "updatePropertyValue(Connection, String, String)",
					numRowsUpdated + " rows were updated for property " + propertyName + ".");
			
			// Zero rows updated is taken to mean the property does not exist yet.
			if (numRowsUpdated == 0) {
				inst = connection.prepareStatement(this.getSqlForPropertyInsert());
				
				// The INSERT lists the name column first, so the parameter order is the reverse of
				// the UPDATE's.
				inst.setString(1, propertyName);
				inst.setString(2, propertyValue);
				int rowCount = inst.executeUpdate();
				debug.trace(category, className, "updatePropertyValue(Connection, String, String)",
						rowCount + " rows were inserted for property " + propertyName + ".");
			}
			
		} catch (SQLException sqe) {
			Utils.defaultSqlExceptionHandler(className, "updatePropertyValue(Connection, String, String)", sqe);
		} finally {
			try {
				if (updt != null) {
					updt.close();					
				}
				if (inst != null) {
					inst.close();					
				}
			} catch (SQLException sqlex) {
				Utils.defaultSqlExceptionHandler(className, "updatePropertyValue(Connection, String, String)", sqlex);
			}
		}
		debug.exit(category, className, "updatePropertyValue(Connection, String, String)");
	}	
	/**
	 * Built once and cached. After `trim` the text is "UPDATE KMT_metadata SET PROPERTY_VALUE=?
	 * WHERE PROPERTY_NAME=?".
	 */
	public String getSqlForPropertyUpdate() {
		debug.entry(category, className, "getSqlForPropertyUpdate()");
		
		if (this.propertyUpdateSql == null) {
			// The property table name carries no suffix; this is what lets the constructor read
			// the suffix from this same table.
			String propertyTableName = "KMT_" + "metadata";
			StringBuffer updateStatement = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);		
			updateStatement.append(" UPDATE ");
			updateStatement.append(propertyTableName);
			updateStatement.append(" SET ");
			updateStatement.append("PROPERTY_VALUE");
			updateStatement.append("=");
			updateStatement.append("?");
			updateStatement.append(" WHERE ");
			updateStatement.append("PROPERTY_NAME");
			updateStatement.append("=");
			updateStatement.append("?");	
			this.propertyUpdateSql = updateStatement.toString().trim();
		}
		debug.exit(category, className, "getSqlForPropertyUpdate()", "SQL for updating property" + propertyUpdateSql);
		return propertyUpdateSql;					
	}
	/**
	 * Built once and cached, giving "INSERT INTO KMT_metadata (PROPERTY_NAME,PROPERTY_VALUE)
	 * VALUES (?,?)". The keyword is trimmed first so that the space added by " INTO " is the only
	 * one.
	 */
	public String getSqlForPropertyInsert() {
		debug.entry(category, className, "getSqlForPropertyInsert()");
		
		if (this.propertyInsertSql == null) {
			String propertyTableName = "KMT_" + "metadata";
			StringBuffer insertStatement = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);		
			insertStatement.append(" INSERT ".trim());
			insertStatement.append(" INTO ");
			insertStatement.append(propertyTableName);
			insertStatement.append(" ");
			
			insertStatement.append("(");
			insertStatement.append("PROPERTY_NAME");
			insertStatement.append(",");
			insertStatement.append("PROPERTY_VALUE");
			insertStatement.append(")");
			
			insertStatement.append(" VALUES ");
			insertStatement.append("(");
			insertStatement.append("?");
			insertStatement.append(",");
			insertStatement.append("?");
			insertStatement.append(")");
			this.propertyInsertSql = insertStatement.toString().trim();
		}
		debug.exit(category, className, "getSqlForPropertyInsert()", "SQL for inserting property " + propertyInsertSql);
		return propertyInsertSql;					
	}
	/**
	 * Returns the first matching row's value, or `defaultValue` when no row matches. A row whose
	 * value is SQL NULL yields `null`, not the default.
	 */
	public String getPropertyValue(Connection connection, 
			String propertyName, String defaultValue) throws TklmStoreSqlException {
		debug.entry(category, className, "getPropertyValue(Connection, propertyName, defaultValue",
				new Object[] { connection, propertyName, defaultValue });
		
		String propertyValue = null;
		PreparedStatement propQuery = null;
		ResultSet rs = null;
		try {
			String sqlForPropertyQuery = this.getSqlForPropertyQuery();

			propQuery = connection.prepareStatement(sqlForPropertyQuery);
			propQuery.setString(1, propertyName);
			rs = propQuery.executeQuery();
			// Only the first row is read; any further rows with the same name are ignored.
			if (rs.next()) {
				propertyValue = rs.getString(1);
			} else {
				propertyValue = defaultValue;
				debug.trace(category, className, "getPropertyValue(Connection, propertyName, defaultValue",
					"The proerty name " + propertyName + " not found. The default value of " + defaultValue + " will be used.");
			}
		} catch (SQLException sqe) {
			// The stack trace goes to standard error before the shared handler runs. If that
			// handler returns instead of throwing, the method returns `null`.
			sqe.printStackTrace();
			Utils.defaultSqlExceptionHandler(className, "getPropertyValue(Connection, propertyName, defaultValue",  sqe);
		} finally {
			try {
				if (rs != null) {
					rs.close();					
				}
				if (propQuery != null) {
					propQuery.close();					
				}
			} catch (SQLException sqlex) {
				Utils.defaultSqlExceptionHandler(className, "getPropertyValue(Connection, propertyName, defaultValue",  sqlex);
			}
		}
		debug.exit(category, className, "getPropertyValue(Connection, propertyName, defaultValue", "result =  " + propertyValue );
		return propertyValue;
	}
	/**
	 * Built once and cached, giving "SELECT PROPERTY_VALUE FROM KMT_metadata WHERE
	 * PROPERTY_NAME=?", with the single parameter bound to the property name.
	 */
	public String getSqlForPropertyQuery() {
		debug.entry(category, className, "getSqlForPropertyQuery()");
		if (this.propertyValueQuery == null) {
		
			StringBuffer selectStatement = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);		
			selectStatement.append(" SELECT ");
			selectStatement.append("PROPERTY_VALUE");
			selectStatement.append(" FROM ");
			selectStatement.append("KMT_" + "metadata");
			selectStatement.append(" WHERE ");
			selectStatement.append("PROPERTY_NAME");
			selectStatement.append("=");
			selectStatement.append("?");	
			this.propertyValueQuery = selectStatement.toString().trim();
		}
		debug.exit(category, className, "getSqlForPropertyQuery()", "SQL for property update=" + propertyValueQuery);
		return this.propertyValueQuery;
	}
	/**
	 * Returns `true` only when the exception's own error code equals
	 * `UNIQUE_CONSTRAINT_VIOL_ERROR_CODE`; chained exceptions are not inspected. A code of 0 gives
	 * `false`.
	 */
	public boolean isUniqueConstraintViolation(SQLException sqle) {
		debug.entry(category, className, "isUniqueConstraintViolation(sqlException)", new Object[]{sqle});		
		boolean result = false;
		int vendorCode = 0;
		int errorCode = sqle.getErrorCode();
		if (errorCode == UNIQUE_CONSTRAINT_VIOL_ERROR_CODE) {
			result = true; 
		}
		debug.exit(category, className, "isUniqueConstraintViolation(sqlException)", " SQL Error code " + errorCode + ", result=" + result);		
		return result;		
	}
	
	@Override
	public String getDatabaseURL()
	{
	    return this.databaseURL;
	}
	
	/**
	 * Replaces the URL the constructor took from the metadata, and later calls to `getDatabaseURL`
	 * return this value.
	 */
	public void setDatabaseURL(String dbURL)
	{
	    this.databaseURL = dbURL;
	}	
}
