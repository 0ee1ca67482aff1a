/*
 * Reads the Application Specific Information rows of one managed object from KMT_KMIP_ATTR_APPINFO
 * and rebuilds the attribute, keeping each row's stored INDEX_ID. A single lazily created instance
 * is handed out by getInstance, and lookup closes its statement before returning.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class ApplicationSpecificInformationSearch {

    private static final String CLASS_NAME = ApplicationSpecificInformationSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    private static ApplicationSpecificInformationSearch theInstance = null;


    private ApplicationSpecificInformationSearch() {
    }


    public static ApplicationSpecificInformationSearch getInstance() {
        if (theInstance == null) {
            theInstance = new ApplicationSpecificInformationSearch();
        }
        return theInstance;
    }


    /**
     * Rows come back in whatever order Search.lookup yields, since no ordering is asked for. The
     * result is null when the object has no rows, not an empty attribute.
     */
    public ApplicationSpecificInformation lookup(String managedObjectUuid) throws TklmDataStoreException  {
        String methodName = "lookup(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { managedObjectUuid });
        ApplicationSpecificInformation retVal = null;
        ResultSet rs = new Search().lookup("KMT_KMIP_ATTR_APPINFO", null, "MANAGED_OBJECT_UUID", managedObjectUuid);
        try {
            while (rs.next()) {
                int indexId = rs.getInt("INDEX_ID");
                String appInfo = rs.getString("APP_INFO");
                String namespace = rs.getString("APP_NAMESPACE");
                // Created on the first row only, which is why an object with no rows yields null.
                if (retVal == null) {
                	retVal = new ApplicationSpecificInformation();
                }
                // The value constructor takes the namespace first and the identifier second, the
                // reverse of the column read order above.
                IndexedAttributeValue tempIAV = new IndexedAttributeValue(indexId,
						    new ApplicationSpecificInformation.ApplicationSpecificInformationValue(namespace,appInfo));
                retVal.addEntry(tempIAV);		
            }
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                	rs.getStatement().close(); //Also closes the resultset
                    rs.close();
                }
            } catch (SQLException swallow) {
            }
            rs = null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, retVal);
        return retVal;
    }
    
 
}
