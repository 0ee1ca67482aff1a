package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Search for and return link attributes.
 *
 */
class LinkSearch{
    
   private static final String CLASS_NAME = LinkSearch.class.getName();
    private final KMSDebug debug;
    private static LinkSearch theInstance = null;
    
    /**
     * Get the one instance of this class.
     * @return the one instance of this class.
     */
    public static LinkSearch getInstance(){
    if(theInstance == null){
        theInstance = new LinkSearch();
        }
    return theInstance;
    }

    private LinkSearch(){
        debug = KMSDebug.getDebug();
        }/**
     * Lookup the link attribute of a managed cryptographic object.
     * @param uuid the unique identifier of the managed crypto object.
     * @return the found attribute, null if not found.
     * @throws TklmDataStoreException
     */
    public Link lookup(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[]{uuid});
	    
	    Link returnObject = null;
	    NamedParameters np = new NamedParameters();
	    np.addParam(LinkEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
        // Force ordering
        String[] orderBy = new String[] {LinkEntity.COLUMN_INDEX, " ASC "};
                
        Search search = new Search();
        // A failed search throws before the try block, so nothing here needs closing in that case.
        ResultSet rs = search.searchByANDFilter(LinkEntity.TABLE_NAME, null, np, orderBy, 0);
	    
	    try{
            while(rs.next()){
                int idx = rs.getInt(LinkEntity.COLUMN_INDEX);
                // The link type is stored as an integer and is passed to LinkValue unchanged.
                int type = rs.getInt(LinkEntity.COLUMN_TYPE);
                String uuidFound = rs.getString(LinkEntity.COLUMN_TARGET_UUID);
                if(returnObject == null){
                    returnObject = new Link();
                }   
                returnObject.addEntry(new IndexedAttributeValue(idx, new Link.LinkValue(type, uuidFound)));
            }
        }catch( SQLException e ){
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
        }finally{
            try {
                if(rs != null){
                    // Closing the statement also closes its result set. Close errors are ignored
                    // so they cannot hide the lookup result.
                    rs.getStatement().close();
                    rs.close();
                }
            } catch (SQLException e) {
            }
            rs = null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", returnObject);
        return returnObject;
    }
}
