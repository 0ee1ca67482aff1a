package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.exception.db.dao.DataStoreNamingException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class is responsible of getting a connection from a connection pool available via a DataSource within the server.
 * The User is responsible of releasing the connection back to the connection pool, which occurs normally when closing the connection.
 *  
 * 
 */
class InternalDataSourceConnectionProvider implements IConnectionProvider {
	
	DataSource _ds = null;
	private static final String DATASOURCE_JNDI_NAME = "java:comp/env/jdbc/sklmDS";	
	private KMSDebug debug = KMSDebug.getDebug();
	public final static String CLASS_NAME = InternalDataSourceConnectionProvider.class.getName();
	
	/**
	 * There is nothing to prepare here; the data source is looked up again on every getConnection
	 * call.
	 */
	public void initialize() throws TklmDataStoreException {
	}

	public Connection getConnection() throws TklmDataStoreException
	{
		final String methodName = "getConnection()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Connection conn = null; 
		BadConnectionException bnamede=null;
		try{
			// Each call performs a fresh JNDI lookup and replaces the cached _ds.
			_ds = getDataSource();
			conn = _ds.getConnection();
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
		}
		catch(Throwable e) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName,e);	
			bnamede= new BadConnectionException(e);		
			bnamede.setDataSourceName(DATASOURCE_JNDI_NAME);			
			throw bnamede;
		}
		return conn;
	}
	

	
	
	/**
	 * A NamingException from the lookup becomes DataStoreNamingException carrying the JNDI name.
	 * On success the result is also stored in _ds.
	 */
	private DataSource getDataSource() throws DataStoreNamingException,SQLException {  
		final String methodName = "getDataSource()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
        try {  
            Context ctxt = new InitialContext();  
            _ds = (DataSource) ctxt.lookup(DATASOURCE_JNDI_NAME);    
        } catch (NamingException e) {  
		   		debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
				DataStoreNamingException bnamede=new DataStoreNamingException(e);				
				bnamede.setDataSourceName(DATASOURCE_JNDI_NAME);
				throw bnamede;
        }  
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return _ds;  
    }  
	
	/*
	 * Checks whether a connection can be obtained from the cached datasource
	 */
	private boolean testDataSource()
	{
		// Opens and immediately closes one connection. Returns false when no data source has been
		// looked up yet or getConnection throws. Errors on close are ignored and do not change the
		// result.
		final String methodName = "testDataSource()";
		if (_ds == null)
			return false;
		
		Connection conn = null;
		try{
			conn = _ds.getConnection();
			// No exception, so it's ok to return true
			return true;
		}
		catch(Throwable t){
			debug.trace("klmstoreapi", CLASS_NAME, methodName,t);	
			return false;
		}
		finally
		{
			if (conn != null)
			{
				try{
					conn.close();
				}
				catch(SQLException ex)
				{
					
				}
			}
		}
	}
}
