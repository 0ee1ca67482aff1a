/*
 * Holds the database-specific description (table map, JDBC URL and product version) as one shared
 * instance. Building it borrows a connection from ConnectionFactory only long enough for
 * DatabaseSpecificsFactory to pick a DatabaseSpecifics, then closes it. After that the getters
 * read from that object without touching the database. reinitialize clears the specifics cache and
 * replaces the instance.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.DatabaseSpecifics;
import com.ibm.tklm.server.db.dao.jdbc.impl.DatabaseSpecificsFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class DataBaseMetaData {

	DatabaseSpecifics dbSpecifics = null;

	// Singleton instance 
	private static DataBaseMetaData inst = null;

	private KMSDebug debug = KMSDebug.getDebug();
	
	// Class Name for debug
	private static final String className = DataBaseMetaData.class.getName();

	private DataBaseMetaData() throws TklmDataStoreException
	{
		initialize();
	}

	private void initialize() throws TklmDataStoreException {
		
		String methodName = "initialize ()"; 
		debug.entry("klmstoreapi", className , methodName);
		Connection conn = null;
		try {
			// ConnectionFactory.getConnection throws while restrictAccess is set, as during
			// Backup.backup; the exception then leaves getInstance, inst stays null, and the next
			// getInstance call tries again.
			conn = ConnectionFactory.getInstance().getConnection();
			dbSpecifics = DatabaseSpecificsFactory.getDatabaseSpecifics(conn);
		} finally {
			try {
				// The connection is closed even if choosing the specifics fails, since it is
				// needed only for that choice.
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				Utils.defaultSqlExceptionHandler(className, methodName, e);
			}
		}
		debug.exit("klmstoreapi", className, methodName);
	}

	// Singleton accessor
	public static synchronized DataBaseMetaData getInstance() throws TklmDataStoreException 
	{		
		if (inst == null)
			inst = new DataBaseMetaData();
		
		return inst;
	}

	/**
	 * @return The map of table names to their table descriptions 
	 */
	public Map getTableMap() 
	{
		String methodName = "getTableMap()";
		debug.entry("klmstoreapi", className, methodName);

		// Keyed by table name; DeleteSQLFactory looks up a Table here and yields no SQL when the
		// name is absent.
		Map tableMap = dbSpecifics.getTableMap();
		debug.exit("klmstoreapi", className, methodName);
		return tableMap;
	}

	/**
	 * @return The JDBC URL of the connected database 
	 */
	public String getURL() {

		String methodName = "getURL()";
		debug.entry("klmstoreapi", className, methodName);

		String url = dbSpecifics.getDatabaseURL();

		debug.exit("klmstoreapi", className, methodName);
		return url;
	}

	/**
	 * @return The database version
	 */
	public String getProductVersion() {

		String methodName = "getProductVersion()";
		debug.entry("klmstoreapi", className, methodName);

		String productVersion = dbSpecifics.getDatabaseVersion();

		debug.exit("klmstoreapi", className, methodName);

		return productVersion;
	}

	public static DataBaseMetaData reinitialize(Connection connection) 
		throws TklmDataStoreException 
	{
		// The cache is cleared first so the new instance's constructor does not reuse the
		// specifics the factory kept from the earlier build.
		DatabaseSpecificsFactory.clearCache();
		inst = new DataBaseMetaData();
		return inst;
	}
}
