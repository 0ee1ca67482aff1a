/*
 * Rebuilds a certificate's issuer alternative names from KMT_KMIP_ATTR_CERTISSUER as an Issuer
 * holding only the name list.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

class CertIssuerAltNameSearch {

    private static final String CLASS_NAME = CertIssuerAltNameSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    private static CertIssuerAltNameSearch theInstance = null;


    private CertIssuerAltNameSearch() {
    }


    public static CertIssuerAltNameSearch getInstance() {
        if (theInstance == null) {
            theInstance = new CertIssuerAltNameSearch();
        }
        return theInstance;
    }


    /**
     * Rows are read by ascending INDEX_ID, so names return in the order the factory wrote them.
     * The indexes themselves are not kept. An object with no rows still yields an Issuer with an
     * empty list, never null.
     */
    public Issuer lookup(String managedObjectUuid) throws TklmDataStoreException  {
        String methodName = "lookup(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { managedObjectUuid });
        Issuer retVal = null;
		NamedParameters queryNamedParametersMap = new NamedParameters();
    	queryNamedParametersMap.addParam(CertIssuerAltNameEntity.COLUMN_MANAGED_OBJECT_UUID, managedObjectUuid);
    	String[] orderBy = {CertIssuerAltNameEntity.COLUMN_INDEX , " ASC "};
        ResultSet rs = new Search().searchByANDFilter(CertIssuerAltNameEntity.TABLE_NAME, null, queryNamedParametersMap, orderBy, 0);
        ArrayList<String> altNamesList = new ArrayList<String>();
        try {
            while (rs.next()) {
                String tampValue = rs.getString(CertIssuerAltNameEntity.COLUMN_ATTR_ALTERNATIVE_NAME);
                altNamesList.add(tampValue);
            }
            // The first two IssuerValue fields are left null; only the alternative-name list is
            // filled.
            retVal = new Issuer(new Issuer.IssuerValue(null, null, altNamesList));
        } catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
        } finally {
            try {
                if (rs != null) {
                	// Closing the statement in finally releases it on both the normal and the
                	// SQLException path.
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
