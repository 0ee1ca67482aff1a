/*
 * Reads all object group values stored for one member object and rebuilds them as an ObjectGroup
 * in slot order. The entity's lookup and update methods both return this result.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class ObjectGroupSearch {
    private static final String CLASS_NAME = ObjectGroupSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    
    private static ObjectGroupSearch theInstance = null;
    
    /*
     * Constructor
     */
    private ObjectGroupSearch() {
    }
    
    /**
     * Creates the shared instance on the first call and returns it after that.
     */
    static public ObjectGroupSearch getInstance() {
        if (theInstance == null) {
            theInstance = new ObjectGroupSearch();
        }
        return theInstance;
    }
    
    /**
     * Returns null, not an empty group, when the member has no rows, so callers must check for
     * null.
     */
    public ObjectGroup lookup(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[]{uuid});
        ObjectGroup retStruct = null;

        NamedParameters condParamMap = new NamedParameters() ;
        condParamMap.addParam(ObjectGroupEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
        
        // Ascending order puts the entries in slot order, for example slots 0, 2 and 5 come out in
        // that order, gaps included.
        String[] order = {ObjectGroupEntity.COLUMN_INDEX, " ASC "};
        
        ResultSet rs = new Search().searchByANDFilter(ObjectGroupEntity.TABLE_NAME,null,condParamMap, order, 0);
        
        try {

            while (rs.next()) {
                int index = rs.getInt(ObjectGroupEntity.COLUMN_INDEX);
                String value = rs.getString(ObjectGroupEntity.COLUMN_ATTR_NAME);

                // The group is created lazily on the first row, which is why a member with no rows
                // yields null.
                if (retStruct == null) {
                    retStruct = new ObjectGroup();
                }

                // Each entry keeps the slot index stored in the table, so a later update or delete
                // can target that exact row.
                retStruct.addEntry(new IndexedAttributeValue(index, new ObjectGroup.ObjectGroupValue(value)));
                
            }

        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
        } finally {
            // Closes both the statement and the result set whether the read succeeded or not;
            // errors while closing are ignored.
            try {
                if (rs != null) {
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
        debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", retStruct);
        return retStruct;
        
    }
    
    
    
}
