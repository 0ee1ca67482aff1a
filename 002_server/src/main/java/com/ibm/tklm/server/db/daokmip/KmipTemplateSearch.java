/*
 * Loads one template by UUID from KMT_KMIP_OBJECT_TEMPLATE. It fills the single-valued attributes
 * from the first row's columns and then loads the multivalued attributes through KmipEntityUtils.
 * An unknown UUID raises ObjectDoesNotExistException, and getInstance returns one lazily built
 * shared instance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Search for key template objects.
 */
class KmipTemplateSearch {

    private static final String CLASS_NAME = KmipTemplateSearch.class.getName();
    private final KMSDebug debug;
    private static KmipTemplateSearch theInstance = null;

    
    private KmipTemplateSearch(){
        debug = KMSDebug.getDebug();
        }

    /**
     * Get the one instance of this class.
     * @return the instance.
     */
    public static KmipTemplateSearch getInstance(){
    if(theInstance == null){
        theInstance = new KmipTemplateSearch();
        }
    return theInstance;
    }
    
    /**
     * Search by object uuid.
     * @param uuid the unique identifier.
     * @return the template object.
     * @throws TklmDataStoreException if no template exists or the search fails.
     */
    public KMIPTemplate lookupByUuid(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[]{uuid});

    KMIPTemplate templateObj = null;
    Search search = new Search();
    ResultSet rs = search.lookup("KMT_KMIP_OBJECT_TEMPLATE", null, "UUID", uuid);
    try{
        // Only the first matching row is read, and any further rows are ignored.
        if (rs.next()) {
            templateObj = new KMIPTemplate();
            KmipEntityUtils.appendSinglevaluedAttributes(rs, templateObj, Utils.getColumnNameSet(rs));
            KmipEntityUtils.appendMultivaluedAttributes(templateObj);
        }else{
            // The exit is traced here because the throw that follows skips the exit trace at the
            // end of the method.
            debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", "Template=null");
            ObjectDoesNotExistException ode = new ObjectDoesNotExistException();
            ode.setObjectUUID(uuid);
            ode.setObjectType(TklmDataStoreException.OBJECT_TYPE.KMIP_TEMPLATE);
            // This is not an SQLException, so the catch below lets it pass; the finally block
            // still closes the result set first.
            throw ode;
        }
    }catch( SQLException e ){
            // If the handler returns instead of throwing, the method goes on to return
            // templateObj, which is null when the failure happened at rs.next().
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
    }finally{
        // The statement is closed before its result set. Close failures are ignored so that they
        // cannot replace an exception already in flight.
        try {
            if(rs != null){
                rs.getStatement().close();
                rs.close();
            }
        } catch (SQLException e) {
        }
        rs = null;
    }

    debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", templateObj);
    return templateObj;

    }
}
