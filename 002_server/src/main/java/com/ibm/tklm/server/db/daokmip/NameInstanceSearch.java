/*
 * Reads back the slot index that the name attribute table holds for a name uuid. The single lookup
 * method reads the first matching row and returns -1 when nothing matches, the same value the
 * factory uses for an invalid index.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class NameInstanceSearch {
                                                                                                          
    private static final String CLASS_NAME = NameInstanceSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
                                                                                                          
    private static NameInstanceSearch theInstance = null;
                                                                                                          
    /*
     * Constructor
     */
    private NameInstanceSearch()
    {
    }
    
    /**
     * Creates the shared instance on the first call and returns it after that.
     */
    static public NameInstanceSearch getInstance() {
                                                                                                          
        if (theInstance == null) {
            theInstance = new NameInstanceSearch();
        }
        return theInstance;
    }
                                                                                                          
                                                                                                          
    /**
     * Matches on the name uuid column rather than on the parent object uuid, so the result is the
     * slot of that single name link.
     */
    public int lookupByUuid(String nameUuid) throws TklmDataStoreException {
        
        debug.entry("klmstoreapi",CLASS_NAME,"lookup(String)",new Object[]{nameUuid});
        int retStruct = -1;
        ResultSet rs = new Search().lookup(NameInstanceEntity.TABLE_NAME,null,NameInstanceEntity.COLUMN_NAME_UUID,nameUuid);
        try {
            // Only the first row is read; if more rows carry the same name uuid, the others are
            // ignored.
            if(rs.next()) {
            	retStruct = rs.getInt(NameInstanceEntity.COLUMN_INDEX);
            }
        } catch ( SQLException e ) {
            // If the handler returns instead of throwing, the method still returns, with -1 unless
            // an index was already read.
            Utils.defaultSqlExceptionHandler( CLASS_NAME, "lookup(String)", e );
        } finally {
            // Closes both the statement and the result set whether the read succeeded or not;
            // errors while closing are ignored.
            try {
                if( rs != null ) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            }
            catch (SQLException sE) {
                //no op
            }
            rs = null;
        }
        debug.exit("klmstoreapi",CLASS_NAME,"lookup(String)",retStruct);
        return retStruct;
    }
}
