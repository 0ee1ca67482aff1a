/*
 * Reads the database instance's service level by running a fixed query on
 * SYSPROC.ENV_GET_INST_INFO through Search.executeSQL. It returns the first column of the first
 * row and closes the statement and result set afterwards. The class is reached through one lazily
 * created shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SystemInfoSearch {
    
    // query to get the db2 level
    private final static String  DB2_VERSION = "SELECT SERVICE_LEVEL FROM TABLE(SYSPROC.ENV_GET_INST_INFO()) AS INSTANCEINFO";
    /**
     * Public class tag used for debug tracing and the SQL exception handler.
     */
    public final static String CLASS_NAME = SystemInfoSearch.class.getName();
    //Reference to the debug variable
    private final KMSDebug debug = KMSDebug.getDebug();

    private static SystemInfoSearch theInstance;

    static {
        theInstance = null;
    }

    private SystemInfoSearch() {
    }

    /**
     * Creates the instance when the field is still null, and returns the same object afterwards.
     */
    public static SystemInfoSearch getInstance() {
        if (theInstance == null) {
            theInstance = new SystemInfoSearch();
        }
        return theInstance;
    }
    
    /**
     * Returns null if Search gives no result set or the query yields no row. Only the first row is
     * read.
     */
    public String lookupDBVersion() throws TklmDataStoreException {
        String dbversion = null;
        String methodName = "lookupDBVersion";
        debug.entry("admin", CLASS_NAME, methodName);
        
        // The query has no placeholders, so an empty parameter set is passed.
        ResultSet rs =  new Search().executeSQL(DB2_VERSION, new NamedParameters());
        
        try {
            // The rs null test guards the row read, and the same test in finally guards the close
            // steps.
            if (rs != null && rs.next()) {
                dbversion = rs.getString(1);
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rs != null) {
                    // The statement is fetched before rs.close(), because getStatement cannot be
                    // called on a closed result set.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }

            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }

        return dbversion ;       
    }
    
}
