package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The ConnectionFactory class provides a single connection provider wrapper for various connection providers.
 * <p>
 * A provider of type {@link InternalDataSourceConnectionProvider} is used by default. If a 
 * connection provider is needed other than the default, then the class name must be specified in 
 * the environment variable or System property "tklm.connection.provider".
 * A connection provider must implement {@link IConnectionProvider} interface. 
 */
public class ConnectionFactory {

    private static final KMSDebug debug = KMSDebug.getDebug();
    private static final String CLASS_NAME = ConnectionFactory.class.getName();
    /**
     * Global switch checked by every getConnection call. While it is true, no connection is handed
     * out. Backup holds it for the length of the backup command.
     */
    public static boolean restrictAccess = false;

    /**
     * The name of the environment variable or System property that specifies the connection provider class.
     */
    public static final String TKLM_CONNECTION_PROVIDER = "tklm.connection.provider";

    private static ConnectionFactory factory = null;
    private IConnectionProvider provider = null;

    /**
     * @return The ConnectionFactory instance
     * @throws TklmDataStoreException
     */
    public static ConnectionFactory getInstance() throws TklmDataStoreException{
        // The first call creates and initializes the shared factory, and later calls reuse it.
        if (factory == null) {
            factory = new ConnectionFactory();
            factory.initialize();
        }
        return factory;
    }

    /**
     * Checks whether provider is supplied through environment variable or
     * system property. If provider is not supplied then the internal
     * data source provider is used.
     * 
     * @throws TklmDataStoreException
     */
    private void initialize() throws TklmDataStoreException {
    	
    	String METHOD_NAME = "initialize()";
        // The environment variable takes precedence. The system property is read only when the
        // variable is unset.
        String className = System.getenv(TKLM_CONNECTION_PROVIDER);

        if (className == null) {
        	className = System.getProperty(TKLM_CONNECTION_PROVIDER);
        }

        if (className == null) {
        	// With neither setting present, the internal data source provider is used.
        	provider  = new InternalDataSourceConnectionProvider();
        }
        else {
        	try {
        		// The named class must implement IConnectionProvider and have an accessible
        		// no-argument constructor. A missing class, access failure or instantiation
        		// failure is rethrown as TklmDataStoreException.
        		provider = (IConnectionProvider)Class.forName(className).newInstance();
        		provider.initialize();
        	} catch (ClassNotFoundException e) {
        		debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, e);
        		throw new TklmDataStoreException(e);
        	} catch (IllegalAccessException e) {
        		debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, e);
            	throw new TklmDataStoreException(e);  
        	} catch (InstantiationException e) {
        		debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, e);
            	throw new TklmDataStoreException(e);  
        	}
        }
    }

    /**
     * Returns connection instance received from provider implementation class
     * 
     * @return
     */
    public Connection getConnection() throws TklmDataStoreException {
        
    	String METHOD_NAME = "getConnection()";
        debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME);

        // Refused with message key CTGKM0914W while a backup holds restrictAccess.
        if(restrictAccess) {
        	throw new TklmDataStoreException("CTGKM0914W");
        }

        Connection conn = provider.getConnection();
        
        try {
        	// A failure to read the isolation level is only handled and logged. The connection is
        	// still returned.
        	printConnectionProperties(conn);
        } catch (SQLException sqle) {
        	Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
        }
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME);

        return conn;

    }

    private void printConnectionProperties(Connection conn) throws SQLException {

        String METHOD_NAME = "printConnectionProperties(connection)";
        String tlevel = null;
        
        // A value matching none of the five constants leaves tlevel null, and it is traced as
        // "null".
        switch (conn.getTransactionIsolation()) {
	        case Connection.TRANSACTION_NONE:
	            tlevel = "NONE";
	            break;
	        case Connection.TRANSACTION_READ_COMMITTED:
	            tlevel = "READ COMMITTED";
	            break;
	        case Connection.TRANSACTION_READ_UNCOMMITTED:
	            tlevel = "READ UNCOMMITTED";
	            break;
	        case Connection.TRANSACTION_REPEATABLE_READ:
	            tlevel = "REPEATABLE READ";
	            break;
	        case Connection.TRANSACTION_SERIALIZABLE:
	            tlevel = "SERIALIZABLE";
	            break;
        }
        
        debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME,
        		"Transaction isolation level: " + tlevel);
    }

    /**
     * Discards the current factory and creates a newly initialized one.
     * 
     * @return The new ConnectionFactory instance
     */
    public static ConnectionFactory renew() throws TklmDataStoreException {
        // Replaces the shared factory unconditionally and re-reads the provider setting.
        // Connections already handed out are not touched here.
        factory = null;
        factory = new ConnectionFactory();
        factory.initialize();
        return factory;
    }
}
