package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

/**
* This class is responsible for managing the Object_Name
*/
public class NameInstanceEntity extends TklmEntity {
    
    /**
     * Each row links a name uuid to a parent managed object, with INDEX_ID giving its position
     * among that object's names.
     */
    public final static String TABLE_NAME = "KMT_KMIP_ATTR_NAME";
    public final static String COLUMN_INDEX = "INDEX_ID";              // index
    public final static String COLUMN_NAME_UUID = "NAME_UUID";
    public final static String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
    
    private static final String CLASS_NAME = NameInstanceEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    
    private static NameInstanceEntity theInstance = null;
    
    /*
     * Constructor
     */
    private NameInstanceEntity() {     
    }
    
    /**
     * The single instance is created lazily on the first call and reused for every later call.
     */
    static public NameInstanceEntity getInstance() {
        
        if (theInstance == null) {
            theInstance = new NameInstanceEntity();
        }
        return theInstance;
    }
    
    /**
    * creates an Object_Name attribute for the specified parent uuid
    * 
    * @param uuid -- of the parent managed object
    * @param name -- the object name attribute
    * 
    * @return the created object name attribute
    * 
    * @throws --
    *             TklmDatastoreException
    *            
    */
    public Name create(String uuid, Name name) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "create(Name)", new Object[]{name});

        Name retStruct = ObjectNameFactory.getInstance().create(uuid, name);

        debug.exit("klmstoreapi", CLASS_NAME, "create(Name)", retStruct);
        return retStruct;
    }
    
    
    /**
    * looks up the name attribute for the specified parent uuid
    * 
    * @param uuid -- of the parent managed object
    * 
    * @return the looked up object name attribute
    * 
    * @throws --
    *             TklmDatastoreException
    *            
    */
    public Name lookup(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(String,String)", new Object[]{uuid});

        Name retStruct = ObjectNameSearch.getInstance().lookupByUuid(uuid);

        debug.exit("klmstoreapi", CLASS_NAME, "lookup(String,String)", retStruct);
        return retStruct;
    }
	
    /**
     * 
     * @param uuid - uuid of the parent managed object
     * @throws TklmDataStoreException
     */
    
    public void deleteByUuid(String uuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", new Object[]{uuid});

        // Every name row of the parent is removed, whatever its index; no rows is not an error.
        new Delete().delete(TABLE_NAME, null,COLUMN_MANAGED_OBJECT_UUID, uuid);

        debug.exit("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", uuid);
    }
    
    /**
    * moves ObjectName Attribute from one managed object uuid to another managed object uuid in the KMT_KMIP_ATTR_NAME table
    * 
    * @param fromUuid-- tobemigrated UUID
    * @param toUuid  -- newly provided UUID
    *            
    */
    public void moveFromUuidToUuid(String fromUuid, String toUuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "moveFromUuidToUuid(fromUuid,toUuid)", new Object[]{fromUuid, toUuid});

        NamedParameters updParamMap = new NamedParameters() ;
        // Only the parent uuid changes, so each moved row keeps its INDEX_ID value as it was.
        updParamMap.addParam(COLUMN_MANAGED_OBJECT_UUID, toUuid);
        
        NamedParameters condParamMap = new NamedParameters() ;
        condParamMap.addParam(COLUMN_MANAGED_OBJECT_UUID, fromUuid);
        
        // Every row still under fromUuid is moved; if there are none, nothing changes.
        new Update().execute(TABLE_NAME, null, updParamMap, condParamMap);

        debug.exit("klmstoreapi", CLASS_NAME, "moveFromUuidToUuid(fromUuid,toUuid)");
    }
}
