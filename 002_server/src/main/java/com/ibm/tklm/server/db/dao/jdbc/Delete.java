/*
 * Deletes table rows matching column-equality filters and returns the count executeUpdate reports.
 * delete wraps one column/value pair in NamedParameters and calls deleteByANDFilter. That method
 * gets a cached DELETE statement from DeleteSQLFactory, binds the parameter values through
 * Utils.createPreparedStatement and runs it. The statement is closed on every path, including
 * after an SQL error.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Delete {

	private static final String CLASS_NAME = Delete.class.getName();

	private KMSDebug debug = KMSDebug.getDebug();
	
	public int delete(String tableName, String tableNameSuffix, String columnName, String value)
			throws TklmDataStoreException {
		
		String METHOD_NAME = "delete(String, String, String, String)";
		// Stays -1 when executeUpdate does not complete and the SQL error handler returns
		// normally.
		int nRowsDeleted = -1;
		debug.entry("klmstoreapi", METHOD_NAME,
				CLASS_NAME, new Object[] { "table name = " + tableName + ", tableNameSuffix=" + tableNameSuffix +
				", paramName=" + columnName + ", paramValue=" + value });
		
		NamedParameters params = new NamedParameters();
		params.addParam(columnName, value);
		// With exactly one parameter the generated SQL always has a WHERE clause, so this path
		// never clears a whole table.
		nRowsDeleted = deleteByANDFilter(tableName, tableNameSuffix, params);
		
		return nRowsDeleted;
		
	}
	
	public int deleteByANDFilter(String tableName, String tableNameSuffix, NamedParameters params)
			throws TklmDataStoreException {

		String METHOD_NAME = "delete(tableName, tableNameSuffix, namedParams)";
		int nRowsDeleted = -1;
		debug.entry("klmstoreapi", METHOD_NAME,
				CLASS_NAME, new Object[] { "table name = " + tableName + ", tableNameSuffix=" + tableNameSuffix +
				", params=" + params});

		// The SQL is cached per table, suffix and ordered parameter names, so calls with the same
		// columns but different values reuse one string; empty params give no WHERE clause and
		// remove every row.
		String deleteSQL = DeleteSQLFactory.getInstance().
				generatePreparedStatementSQL(tableName, tableNameSuffix, params);

		debug.trace("klmstoreapi", METHOD_NAME, CLASS_NAME, "Delete SQL="
				+ deleteSQL);

		PreparedStatement pstmt = null;
		try {
			// The same params that shaped the WHERE clause supply the values bound to its
			// placeholders.
			pstmt = Utils.createPreparedStatement(deleteSQL, params);			
			nRowsDeleted = pstmt.executeUpdate();	
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e);
				}
			}
		}	
		debug.trace("klmstoreapi", METHOD_NAME, CLASS_NAME, "Rows deleted="
				+ nRowsDeleted);
		
		return nRowsDeleted;
	}
}
