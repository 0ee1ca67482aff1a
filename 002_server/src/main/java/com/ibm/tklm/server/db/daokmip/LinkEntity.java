package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * Data store access for KMIP link attributes.
 */
public class LinkEntity extends TklmEntity
{
    /**
     * A link row is identified by the source object UUID together with INDEX_ID. One object can
     * hold several link values, each at its own index.
     */
    public static final String TABLE_NAME = "KMT_KMIP_ATTR_LINK";
    public static final String COLUMN_MANAGED_OBJECT_UUID = "LINK_SOURCE_OBJECT_UUID";
    public static final String COLUMN_TYPE = "LINK_TYPE";
    public static final String COLUMN_TARGET_UUID = "LINK_TARGET_OBJECT_UUID";
    public static final String COLUMN_INDEX = "INDEX_ID";
    
    private static final String CLASS_NAME = LinkEntity.class.getName();
    
    private final KMSDebug debug;
    private static LinkEntity theInstance = null;

    private LinkEntity(){
        debug = KMSDebug.getDebug();
    }

    /**
     * Get the one instance of this class.
     * @return the instance.
     */
    public static LinkEntity getInstance(){
    if(theInstance == null){
        theInstance = new LinkEntity();
        }
    return theInstance;
    }
    
    /**
     * Create an instance of a link object in the data store.
     * @param uuid the unique identifier of the object that the KMIP attribute is associated with.
     * @param thisAttribute the KMIP attribute to be added to the object specified by the uuid.
     */
    public Link create(String uuid, Link thisAttribute ) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "create(String, Link)", new Object[]{uuid, thisAttribute});
        
        Link  returnObject = LinkFactory.getInstance().create(uuid, thisAttribute);
        debug.exit("klmstoreapi", CLASS_NAME, "create(String, Link)", returnObject);
        return returnObject;
    }
    
    /**
     * Find the link attribute of an object.
     * @param uuid
     * @return A link attribute or null if not found.
     * @throws TklmDataStoreException
     */
    public Link lookup(String uuid) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[]{uuid});
        Link returnObject = LinkSearch.getInstance().lookup(uuid);
        debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", returnObject);
        return returnObject;
    }

    
    /**
     * Delete the link value of the object at the index of the given attribute.
     * @param uuid
     * @param thisAttribute
     * @throws TklmDataStoreException
     */
    public void delete( String uuid, Link thisAttribute) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "delete(String, Link)", new Object[]{uuid, thisAttribute});
        Delete deleter = new Delete();
        // Removes only the row at the index of the first entry in thisAttribute. Any other entries
        // in it are ignored.
        deleter.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(uuid, thisAttribute));
        debug.exit("klmstoreapi", CLASS_NAME, "delete(String, Link)");
    }
    
    /**
     * Only the first entry of value is written. The row is matched by the source UUID and that
     * entry's index. The returned Link is re-read from the store and holds all of the object's
     * link values, not just the updated one.
     */
    public Link update( String uuid, Link value ) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "update(String, Link)", new Object[]{uuid, value});
        
        String constraint = null;
        NamedParameters updateNp = new NamedParameters();
        IndexedAttributeValue iav = value.getEntryAt(0);
        updateNp.addParam(COLUMN_TYPE, ((Link.LinkValue)iav.getAVI()).getLinkValue());
        updateNp.addParam(COLUMN_TARGET_UUID, ((Link.LinkValue)iav.getAVI()).getUuidString());

        Update updater = new Update();
        updater.execute(TABLE_NAME, constraint, updateNp, getNamedParametersMap(uuid, value));

        Link returnObject = LinkSearch.getInstance().lookup(uuid);
        
        debug.exit("klmstoreapi", CLASS_NAME, "update(String, Link)", returnObject);
        return returnObject;
    }
    
    /**
     * Removes every link row of the object, whatever its index.
     */
    public void deleteByUuid( String uuid ) throws TklmDataStoreException{
     debug.entry("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", new Object[]{uuid});
    NamedParameters np = new NamedParameters();
    np.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
        Delete deleter = new Delete();
        deleter.deleteByANDFilter(TABLE_NAME, null, np);
    debug.exit("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", uuid);
    }
    
    /**
     * Returns the key parameters (object uuid and index of the first value) of a link row.
     * @param uuid
     * @return
     */
    private NamedParameters getNamedParametersMap(String uuid, Link value ) {
        debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, Link)");
        NamedParameters np = new NamedParameters();
        np.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
        // Force explicitly set each key as its part of a composite key.
        Iterator iter = value.getIterator();
        // An empty Link throws NoSuchElementException here. Only the first entry's index is used,
        // and a null index maps to 0, so an unindexed value addresses the row at index 0.
        IndexedAttributeValue iav = (IndexedAttributeValue)iter.next();
        Integer i = iav.getIndex();
        int index = (i == null)? 0 : i.intValue();
        np.addParam(COLUMN_INDEX, index);        
        debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, Link)");
        return np;
    }    
    
}
