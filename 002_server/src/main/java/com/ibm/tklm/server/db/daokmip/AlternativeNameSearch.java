/*
 * Reads all Alternative Name values of one managed object back from the attribute table in
 * ascending INDEX_ID order and rebuilds them as an AlternativeName. AlternativeNameEntity calls it
 * for lookups and again after each update.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName.AlternativeNameType;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName.AlternativeNameValue;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class AlternativeNameSearch {

    private static final String CLASS_NAME = AlternativeNameSearch.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    private static AlternativeNameSearch theInstance = null;

    /*
     * service only!
     */
    private AlternativeNameSearch() {
    }

    public static AlternativeNameSearch getInstance() {
        if (theInstance == null) {
            theInstance = new AlternativeNameSearch();
        }
        return theInstance;
    }

    public AlternativeName lookup(String uuid)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi",
                CLASS_NAME, 
                "lookup(String)", 
                new Object[]{uuid});
        // Stays null unless a row matches, so an object without values yields null rather than an
        // empty attribute.
        AlternativeName retValue = null;
        NamedParameters queryParamsMap = new NamedParameters();
        queryParamsMap.addParam(AlternativeNameEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
        String[] orderBy = new String[2];
        orderBy[0] = AlternativeNameEntity.COLUMN_INDEX;
        orderBy[1] = " ASC ";
        ResultSet rs = new Search().searchByANDFilter(AlternativeNameEntity.TABLE_NAME, null,
                queryParamsMap, orderBy, 0);
        try {
            // Each row keeps its stored index, so gaps left by deletes stay visible in the result.
            while (rs.next()) {
                int index = rs.getInt(AlternativeNameEntity.COLUMN_INDEX);
                String value = rs.getString(AlternativeNameEntity.COLUMN_ATTR_NAME);
                // TYPE holds the enum ordinal written by AlternativeNameFactory and is mapped back
                // through AlternativeNameType.values(), so reordering that enum would change the
                // type read for stored rows.
                int type = rs.getInt(AlternativeNameEntity.COLUMN_TYPE);
                if (retValue == null)
                    retValue = new AlternativeName();
                retValue.addEntry(new IndexedAttributeValue(index, new AlternativeNameValue(
                        AlternativeNameType.values()[type], value)));
            }
        } catch (SQLException ex) {
            // Read errors go to the shared default handler, after which finally closes the
            // statement and the result set.
            Utils.defaultSqlExceptionHandler(AlternativeNameSearch.class.getName(), "lookup(String)", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                }
            } catch (SQLException e) {}
            rs = null;
        }
        debug.exit("klmstoreapi",
                CLASS_NAME, 
                "lookup(String)", 
                retValue);
        return retValue;
    }

}
