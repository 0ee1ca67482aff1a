/*
 * Builds JDBC connections from properties that a pluggable provider class supplies. initialize()
 * finds the provider, reads its properties and registers the driver named under driverClass.
 * getConnection() uses those stored properties to open one connection and caches it, so
 * initialize() must run first. If it has not, the null properties cause a failure that is reported
 * as a BadConnectionException. Every caller gets a fresh ExternalConnectionWrapper around the same
 * cached connection.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Provides a connection by loading the JDBC driver class specified in the
 * connection properties.
 */

public class ExternalDriverManagerConnectionProvider implements
	IConnectionProvider {
    private KMSDebug debug = KMSDebug.getDebug();
    public final static String CLASS_NAME = ExternalDriverManagerConnectionProvider.class
	    .getName();

    /**
     * Key looked up first as an environment variable and then as a system property to find the
     * IConnectionPropertiesProvider implementation.
     */
    public final static String TKLM_CONNECTION_PROPERTIES_PROVIDER = "tklm.connection.properties.provider";
    public final static String CONNECTION_PROPS_PROVIDER_CLASS_NAME = "com.ibm.tklm.server.db.dao.jdbc.IConnectionPropertiesProvider";
    public final static String DB_DRIVER_CLASS = "driverClass";
    public final static String DB_URL = "url";
    public final static String DB_UID = "user";
    public final static String DB_PWD = "password";

    private String driverClass = null;
    private Properties connectionProperties = null;
    /**
     * Shared by all getConnection() calls; it is reused while open and replaced once it is closed.
     */
    private Connection connection = null;

    public void initialize() throws TklmDataStoreException {
	final String methodName = "initialize()";
	debug.entry("klmstoreapi", CLASS_NAME, methodName);

	try {
	    connectionProperties = getConnectionProperties();
	    driverClass = connectionProperties.getProperty(DB_DRIVER_CLASS);
	    // A missing driverClass property makes Class.forName fail, and the generic catch below
	    // turns that into a TklmDataStoreException.
	    DriverManager.registerDriver((Driver) Class.forName(
		    connectionProperties.getProperty(DB_DRIVER_CLASS))
		    .newInstance());
	} catch (java.sql.SQLException e) {
	    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
	} catch (Exception e) {
	    debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
	    throw new TklmDataStoreException(e);
	}
	debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    public Connection getConnection() throws TklmDataStoreException {
	final String methodName = "getConnection()";
	debug.entry("klmstoreapi", CLASS_NAME, methodName);

	String url = null;
	String userName = null;

	try {
	    // An open cached connection is returned at once, so no debug.exit trace is written on this
	    // path.
	    if ((connection != null) && !connection.isClosed())
		return new ExternalConnectionWrapper(connection);

	    url = connectionProperties.getProperty(DB_URL);
	    userName = connectionProperties.getProperty(DB_UID);
	    connectionProperties.getProperty(DB_PWD);

	    StringBuffer buffer = new StringBuffer();
	    buffer.append("\n");
	    buffer.append("+-------------------------------+\n");
	    buffer.append("| USING DriverManager CLASS     |\n");
	    buffer.append("+-------------------------------+\n");
	    buffer.append("\n");
	    buffer.append("  Loading JDBC Driver  -> " + driverClass + "\n");
	    buffer.append("  Connecting to        -> " + url + "\n");

	    // The whole property set goes to the driver, so it takes the user and password entries
	    // from it along with the other keys.
	    connection = DriverManager.getConnection(url, connectionProperties);
	    buffer.append("  Connected as         -> " + userName + "\n");
	    debug.trace("klmstoreapi", CLASS_NAME, methodName,
		    buffer.toString());
	} catch (Exception e) {
	    debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
	    // Clearing the cache makes the next call try a fresh connection instead of reusing a
	    // failed one.
	    connection = null;
	    BadConnectionException bcex = new BadConnectionException(e);
	    // url is still null if the failure came before it was read, for example because
	    // initialize() was never called.
	    bcex.setDataSourceName(url);
	    throw bcex;
	}
	debug.exit("klmstoreapi", CLASS_NAME, methodName);
	return new ExternalConnectionWrapper(connection);
    }

    /**
     * 
     * @return the connection properties of the provider class named by the
     *         environment variable or, if absent, the system property
     *         TKLM_CONNECTION_PROPERTIES_PROVIDER
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     */
    private Properties getConnectionProperties()
	    throws IllegalAccessException, InstantiationException,
	    ClassNotFoundException {
	IConnectionPropertiesProvider provider = null;
	String providerClassName = System
		.getenv(TKLM_CONNECTION_PROPERTIES_PROVIDER);
	// The environment variable wins when both are set; if neither is set, Class.forName gets null
	// and throws.
	if (providerClassName == null)
	    providerClassName = System
		    .getProperty(TKLM_CONNECTION_PROPERTIES_PROVIDER);
	provider = (IConnectionPropertiesProvider) Class.forName(
		providerClassName).newInstance();
	return provider.getConnectionProperties();
    }

}
