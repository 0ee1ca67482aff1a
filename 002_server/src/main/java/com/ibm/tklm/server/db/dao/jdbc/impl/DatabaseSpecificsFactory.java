package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.DatabaseSpecificsImplCreationException;
import com.ibm.tklm.common.exception.db.dao.RdbmsNotSupportedException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.ejb.DataStoreBean;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates and caches the DatabaseSpecifics instance to use for the JDBC driver
 * of a given connection. Only DB2 databases are supported.
 */
public abstract class DatabaseSpecificsFactory {
	private static final String CLASS_NAME = DataStoreBean.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Map holding the singleton instance of the DatabaseSpecifics
	 * implementation per driver. The key is a concatenation of the driver name
	 * and the driver version, separated by ':'.
	 */
	private static final Map<String, DatabaseSpecifics> factoryMap = new HashMap<String, DatabaseSpecifics>();

	/**
	 * Called when an attempt to create an instance of the DatabaseSpecifics
	 * class by reflection fails.
	 * 
	 * @param databaseName
	 * @param databaseVersion
	 * @param implementationClassName
	 * @param exception
	 * @throws DatabaseSpecificsImplCreationException
	 *             this is thrown after gathering up all of the information
	 *             about the attempt to create an implementation class for the
	 *             RDBMS
	 */
	protected static void handleCreateException(String databaseName,
		String databaseVersion, String implementationClassName,
		Exception exception) throws DatabaseSpecificsImplCreationException {

		// The original exception is only traced. The thrown exception carries the database name,
		// version and implementation class name.
		debug
			.entry(
				"klmstoreapi",
				CLASS_NAME,
				"handleCreateException(databaseName, databaseVersion, implementationClassName, exception)",
				new Object[] { databaseName, databaseVersion,
					implementationClassName, exception });

		debug
			.trace(
				"klmstoreapi",
				CLASS_NAME,
				"handleCreateException(databaseName, databaseVersion, implementationClassName, exception)",
				exception);

		DatabaseSpecificsImplCreationException databaseSpecificsImplCreationException = new DatabaseSpecificsImplCreationException();

		databaseSpecificsImplCreationException.setDatabaseName(databaseName);
		databaseSpecificsImplCreationException.setDatabaseVersion(databaseVersion);
		databaseSpecificsImplCreationException.setImplementationClassName(implementationClassName);

		debug
			.exit(
				"klmstoreapi",
				CLASS_NAME,
				"handleCreateException(databaseName, databaseVersion, implementationClassName, exception)");

		// Always thrown, so callers never continue after a failed creation.
		throw databaseSpecificsImplCreationException;
	}

	/**
	 * Returns the DatabaseSpecifics implementation for the given connection,
	 * creating and caching it on first use, or throws a
	 * RdbmsNotSupportedException if the RDBMS is not supported.
	 * 
	 * @param connection
	 *            - the open connection
	 * @return the DatabaseSpecifics object that matches the provided
	 *         connection, or null if the connection is null.
	 * @throws RdbmsNotSupportedException
	 *             an exception is thrown if the RDBMS is not found to match one
	 *             that is currently supported.
	 * @throws DatabaseSpecificsImplCreationException
	 * @throws TklmStoreSqlException
	 */
	public static DatabaseSpecifics getDatabaseSpecifics(Connection connection)
			throws RdbmsNotSupportedException, TklmStoreSqlException,
			DatabaseSpecificsImplCreationException {
		debug.entry("klmstoreapi", CLASS_NAME,
				"getDatabaseSpecifics(connection)", new Object[] { connection});
		DatabaseSpecifics databaseSpecifics = null;

		// A null connection returns null without touching the cache.
		if (connection != null) {
			DatabaseMetaData metaData = null;
			/* ****************************************************************** */
			/* Get the necessary data from the metaData for processing */
			/* ****************************************************************** */
			try {
				metaData = connection.getMetaData();
				String databaseProduct = metaData.getDatabaseProductName();
				String databaseVersion = metaData.getDatabaseProductVersion();
				String driverName = metaData.getDriverName();
				String driverVersion = metaData.getDriverVersion();

				StringBuffer trace = new StringBuffer();
				trace.append("Database Product: " + databaseProduct + "\n");
				trace.append("Database Version: " + databaseVersion + "\n");
				trace.append("Driver Name: " + driverName + "\n");
				trace.append("Driver Version: " + driverVersion);
				debug.trace("klmstoreapi", CLASS_NAME,
						"getDatabaseSpecifics(connection)", trace.toString());

				/* ****************************************************************** */
				/*
				 * Reuse the cached DatabaseSpecifics instance for this driver
				 * name and version; otherwise create one and add it to the
				 * map.
				 */
				/* ****************************************************************** */
				String key = driverName + ":" + driverVersion;
				// synchronize, don't want two threads making an instance of the
				// same DS for a given RDBMS.
				synchronized (DatabaseSpecificsFactory.factoryMap) {
					// The key holds only driver name and version. Every connection through the
					// same driver shares the first instance built, whatever its user. For example,
					// driver D version 4.1 gives key "D:4.1".
					databaseSpecifics = DatabaseSpecificsFactory.factoryMap
							.get(key);

					// On a miss, any product name containing "DB2" (case-sensitive) is accepted,
					// and anything else is rejected.
					if (databaseSpecifics == null) {
                        // The user name is read only on a cache miss, and it becomes the first
                        // constructor argument.
                        String userName = metaData.getUserName();
					
						/*
						 * ****************************************************
						 * Only DB2 products are supported.
						 * ****************************************************
						 */
						if (databaseProduct.indexOf("DB2") != -1) {

							// Reflection based creation of the DatabaseSpecifics instance.
							String implementationClassName = "com.ibm.tklm.server.db.dao.jdbc.impl.DatabaseSpecificsImpl";
	                        Object args[] = null;
	                        
	                        try {
	                            // getConstructor finds only a public (String, DatabaseMetaData)
	                            // constructor. Lookup, access and constructor failures all reach
	                            // the catch below.
	                            Constructor ct = Class.forName(implementationClassName).getConstructor(String.class, DatabaseMetaData.class);
	                            args = new Object[] {userName, metaData};
	                            debug.trace("klmstoreapi", CLASS_NAME, "getDatabaseSpecifics(connection)",
	                                        "Constructing an instance of the " + implementationClassName + " class.");
	                            
	                            databaseSpecifics = (DatabaseSpecifics) ct.newInstance(args);
	                    
	                        } catch (Exception ie2) {
	                            ie2.printStackTrace();                  
	                            // This always throws, so a failed creation is never cached and the
	                            // next call tries again.
	                            handleCreateException(databaseProduct, databaseVersion, implementationClassName, ie2);
	                        }
	                        
	                        // Only a successfully created, non-null instance reaches the map.
	                        DatabaseSpecificsFactory.factoryMap.put(key, databaseSpecifics);

						} else {
							/*
							 * ************************************************
							 * Unsupported RDBMS.
							 * ************************************************
							 */
							debug
									.trace("klmstoreapi", CLASS_NAME,
											"getDatabaseSpecifics(connection)",
											"RDBMS " + databaseProduct
													+ " version "
													+ databaseVersion
													+ " is not supported.");

							// Throwing here releases the lock and caches nothing, so every call
							// through this driver repeats the product check.
							RdbmsNotSupportedException rdbmsNotSupportedException = new RdbmsNotSupportedException();
							rdbmsNotSupportedException
									.setDatabaseProduct(databaseProduct);
							rdbmsNotSupportedException
									.setDatabaseVersion(databaseVersion);
							throw rdbmsNotSupportedException;

						}

					}

				}
			}
			catch (SQLException sqlException) {
				// Handle any other caught sqlException with predetermined code
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"getDatabaseSpecifics(String, Connection, TklmStoreCustomProperties)",
						sqlException);
			}

		}

		// Reached only with a null connection, a cache hit or a new instance. Every failure above
		// leaves by an exception.
		debug.exit("klmstoreapi", CLASS_NAME, "getDatabaseSpecifics(connection)",
				databaseSpecifics);

		return databaseSpecifics;
	}

	/**
	 * Clears the singleton cache to ensure that a new instance of the
	 * DatabaseSpecifics object can be created and cached.
	 */
	public static void clearCache() {
		// Later calls rebuild instances from fresh metadata, including the current user name.
		// Instances already handed out remain with their holders.
		debug.entry("klmstoreapi", CLASS_NAME, "clearCache()");

		synchronized (factoryMap) {
			factoryMap.clear();
		}

		debug.exit("klmstoreapi", CLASS_NAME, "clearCache()");
	}
}
