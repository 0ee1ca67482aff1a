package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * This class is responsible for managing the Object_Group
 */
public class ObjectGroupEntity extends TklmEntity {
           
    /**
     * Each row holds one group value of a member object, with INDEX_ID as its position among that
     * member's group values.
     */
    public final static String TABLE_NAME = "KMT_KMIP_ATTR_OBJECTGROUP";
    public final static String COLUMN_INDEX = "INDEX_ID";              // index
    public final static String COLUMN_ATTR_NAME = "GROUP_NAME";       // value
    public final static String COLUMN_MANAGED_OBJECT_UUID = "MEMBER_OBJECT_UUID";      // member of the object group

    private static final String CLASS_NAME = ObjectGroupEntity.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();
    
    private static ObjectGroupEntity theInstance = null;

    /*
     * Constructor
     */
    private ObjectGroupEntity() {    
    }

    /**
     * The single instance is created lazily on the first call and reused afterwards.
     */
    static public ObjectGroupEntity getInstance() {
        if (theInstance == null) {
            theInstance = new ObjectGroupEntity();
        }
        return theInstance;
    }

    /**
     * creates an Object_Group attribute for the specified parent object
     * 
     * @param uuid -- of the parent managed object
     * @param group -- the object group attribute
     * 
     * @return the created object group attribute
     * 
     * @throws --
     *             TklmDatastoreException
     *            
     */
    public ObjectGroup create(String uuid, ObjectGroup group)
        throws TklmDataStoreException {

        debug.entry("klmstoreapi", CLASS_NAME, "create(String, ObjectGroup)", new Object[]{uuid, group});

        ObjectGroup retStruct = ObjectGroupFactory.getInstance().create(uuid, group);

        debug.exit("klmstoreapi", CLASS_NAME, "create(String, ObjectGroup)", retStruct);
        return retStruct;
    }
    
    /**
     * looks up the Object_Group  attribute for the specified parent object
     * 
     * @param uuid -- of the parent managed object
     *            
     * @return the object group  attribute
     * 
     * @throws --
     *             TklmDatastoreException
     *            
     */
     public ObjectGroup lookup(String uuid) throws TklmDataStoreException {

        debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[]{uuid});
        // Yields null, not an empty group, when the member has no group rows.
        ObjectGroup retStruct = ObjectGroupSearch.getInstance().lookup(uuid);
        debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", retStruct);
        return retStruct;
    }
    
     /**
      * deletes matching Object_Group attribute for the specified parent object
      * 
      * @param uuid -- of the parent managed object
      * @param group -- the object group attribute
      * 
      * @throws --
      *             TklmDatastoreException
      *            
      */
     public void delete(String uuid, ObjectGroup group) throws TklmDataStoreException {

         debug.entry("klmstoreapi", CLASS_NAME, "delete(String, ObjectGroup)", new Object[]{uuid, group});
         // Matches on member uuid and the index of the group's first entry only, so the value
         // stored at that index is removed whatever it is.
         new Delete().deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(uuid, group));
         debug.exit("klmstoreapi", CLASS_NAME, "delete(String, ObjectGroup)");
     }
     
     /**
      * updates Object_Group  attribute for the specified parent object
      * 
      * @param uuid -- of the parent managed object
      * @param group -- the object group attribute
      * @return the updated object group attribute
      * 
      * @throws --
      *             TklmDatastoreException
      *            
      */
     
     public ObjectGroup update(String uuid, ObjectGroup group)
         throws TklmDataStoreException {
         
         debug.entry("klmstoreapi", CLASS_NAME, "update(String, ObjectGroup)", new Object[]{uuid, group});
         
         String methodName = "update(String, ObjectGroup)";
         String tableName = ObjectGroupEntity.TABLE_NAME;
         String where = null;
         NamedParameters condParamMap = null;

         ObjectGroup retStruct = null;

         NamedParameters updParamMap = new NamedParameters();
         // Only the first entry's value is written; any further entries in the group are ignored.
         updParamMap.addParam(ObjectGroupEntity.COLUMN_ATTR_NAME,
                 ((ObjectGroup.ObjectGroupValue) group.getEntryAt(0).getAVI()).getValue());

         // The row is chosen by member uuid and the first entry's index; if no row has that index
         // nothing is updated.
         condParamMap = getNamedParametersMap(uuid, group);

         new Update().execute(tableName, where, updParamMap, condParamMap);
         
         // Re-reads all group values of the member, not only the updated one, and gives null if it
         // has none.
         retStruct = ObjectGroupSearch.getInstance().lookup(uuid);
         
         debug.exit("klmstoreapi", CLASS_NAME, methodName, retStruct);

         return retStruct;
     }
     
     
     
     /**
      * removes any  object group  attributes for the specified parent object
      * 
      * @param uuid  -- of the parent managed object
      *            
      * @throws --
      *             TklmDatastoreException
      *            
      */
     public void deleteByUuid(String uuid) throws TklmDataStoreException {
         debug.entry("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", new Object[]{uuid});
         NamedParameters delParamMap = new NamedParameters() ;
         delParamMap.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
         
         // Removes every group row of the member; no rows is not an error.
         new Delete().deleteByANDFilter(TABLE_NAME, null, delParamMap);
         debug.exit("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", uuid);
     }
     
     // Builds the member uuid and index condition from the first entry of the group
     private NamedParameters getNamedParametersMap(String uuid, ObjectGroup group) {
         
         // An entry without an index is taken as index 0.
         int index = 0;
         debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, ObjectGroup)");
         NamedParameters condParamMap = new NamedParameters();
         condParamMap.addParam(ObjectGroupEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);  
         // The group must have at least one entry, because the first one is read without a check.
         Iterator it = group.getIterator();
         Integer indexObj =((IndexedAttributeValue) it.next()).getIndex();
         if(indexObj != null) {
             index= indexObj.intValue();
         }
         
         condParamMap.addParam(ObjectGroupEntity.COLUMN_INDEX, index); 
         debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, ObjectGroup)");
         return condParamMap;
     }
    
}
