/*
 * Stores, reads and changes device type records and their extended attributes. Each change goes
 * first to the database through DeviceTypeFactory, Delete, DeviceTypeUpdate or
 * DeviceTypeAttribute, and then reaches DeviceTypeCache through onAdd, onDelete or onUpdate, so
 * the cache follows committed rows. Reads use the cache while the static isCacheOn flag is set,
 * and DeviceTypeSearch otherwise. The paged, sorted and filtered searches always go to
 * DeviceTypeSearch. Names and role names are trimmed and upper-cased before they are stored or
 * matched, so lookups ignore case and surrounding blanks.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.AttributeNotFoundException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Singleton entity for the device type table; all state it holds is static, so every caller shares
 * the same instance and cache setting.
 */
public class DeviceTypeEntity extends TklmEntity {
    
    /**
     * Table that delete removes rows from; it is also reported in the AttributeNotFoundException
     * thrown by create when validation fails.
     */
    public static final String TABLE_NAME = "KMT_DEVICE_TYPE";
    public static final String COLUMN_BASE_FAMILY_ID = "BASE_FAMILY_ID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_ROLENAME = "ROLE_NAME";
    public static final String TABLE_ALIAS = "T4";

    private static final String CLASS_NAME = DeviceTypeEntity.class.getName();
    private static final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Filled lazily by getInstance; the private constructor below keeps other classes from making
     * more instances.
     */
    private static DeviceTypeEntity theInstance = null;
    
    /**
     * Whether lookups and searches go through the DeviceTypeCache.
     */
    private static boolean isCacheOn = true;

    private DeviceTypeEntity(){}

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static DeviceTypeEntity getInstance(){
        if (theInstance == null){
            theInstance = new DeviceTypeEntity();
        }
        return theInstance;
    }
    
    /**
     * Creates a new DeviceType object on the database.
     * Validates the device type's base family, name and role name.
     * Throws exceptions if device type cannot be added
     */
    public KLMDeviceType create(KLMDeviceType deviceType) throws TklmDataStoreException{
        // The argument is logged through toString only when it is non-null, so entry logging
        // cannot fail on a null device type.
        debug.entry("klmstoreapi", CLASS_NAME, "create(KLMDeviceType)", new Object[]{deviceType!=null ? deviceType.toString() : null});

        // A null device type is not an error here: null is returned and nothing is written.
        if (deviceType==null){
            debug.exit("klmstoreapi", CLASS_NAME, "create(KLMDeviceType)", "deviceType == null");
            return null;
        }
        // Only negative base family ids are rejected; zero passes this check, although
        // getDeviceFamilyList later leaves out types whose base family is 0.
        if (deviceType.getBaseDeviceFamily() < 0){
        	throw new AttributeNotFoundException(TABLE_NAME, COLUMN_BASE_FAMILY_ID, "create");
        }
        // Validation uses a trimmed, upper-cased copy, so a name made only of blanks fails: "   "
        // becomes "" with length 0 and the exception is thrown before anything is written.
        String deviceTypeName = deviceType.getName()==null ? null : deviceType.getName().trim().toUpperCase();		
        if (deviceTypeName==null || deviceTypeName.length() < 1){
        	throw new AttributeNotFoundException(TABLE_NAME, COLUMN_NAME, "create");
        }
        // Role names get the same check as names, so a blank or null role name also stops the
        // create before any database work.
        String deviceTypeRolename = deviceType.getRoleName()==null ? null : deviceType.getRoleName().trim().toUpperCase();		
        if (deviceTypeRolename==null || deviceTypeRolename.length() < 1){
        	throw new AttributeNotFoundException(TABLE_NAME, 
                    COLUMN_ROLENAME, "create");
        }

        // The caller's object is changed in place: a name of " lto " is stored as "LTO", and the
        // caller sees "LTO" on its own object after the call.
        String trimmedName = deviceType.getName();
        if (trimmedName!=null){
            deviceType.setName(trimmedName.trim().toUpperCase());
        }

        String trimmedRole = deviceType.getRoleName();
        if (trimmedRole!=null){
            deviceType.setRoleName(trimmedRole.trim().toUpperCase());
        }
        
        // The factory writes the row; the returned object carries the new instance id, which the
        // attribute rows below are keyed on.
        KLMDeviceType createdDeviceType = DeviceTypeFactory.getInstance().create(deviceType);
                
        // Extended properties are stored as separate attribute rows rather than on the device type
        // row itself.
        Properties attrsToAdd = deviceType.getExtendedProperties();
        if (attrsToAdd != null && attrsToAdd.size() > 0){         
            DeviceTypeAttribute deviceTypeAttribute = DeviceTypeAttribute.getInstance();	
		
            // propertyNames also lists keys from a Properties default list, so inherited defaults
            // are stored as attribute rows too.
            Enumeration e = attrsToAdd.propertyNames();			
            String attrName = null;
            String attrValue = null;
            TklmDeviceTypeAttribute deviceTypeAttr = null;
            // Every attribute row created in the loop points at the id the factory just assigned,
            // not at any id set on the input object.
            int deviceTypeID = createdDeviceType.getInstanceId();
            
            while(e.hasMoreElements()){
                // get the next key
                attrName = (String)e.nextElement();
                attrValue = attrsToAdd.getProperty(attrName);
                deviceTypeAttr = new TklmDeviceTypeAttribute();
                deviceTypeAttr.setDeviceTypeId(deviceTypeID);
                deviceTypeAttr.setAttributeName(attrName);
                deviceTypeAttr.setAttributeValue(attrValue);
                // Each property is written with its own create call; if one of them throws, the
                // rows already written stay and the cache is not told about the new type.
                deviceTypeAttribute.create(deviceTypeAttr);
            }
            
        }
        // The cache learns of the new type only after the row and all its attributes have been
        // written, so cached reads never show a half-built type.
        if(isCacheOn){
            DeviceTypeCache.getInstance().onAdd(createdDeviceType);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "create(KLMDeviceType)", createdDeviceType.toString());
        return createdDeviceType;
    }
    
    /**
     * Deletes a DeviceType object from the database based on its id.
     */
    public boolean delete(int deviceTypeId) throws TklmDataStoreException{
        debug.entry("klmstoreapi", CLASS_NAME, "delete(deviceTypeId)", new Object[]{deviceTypeId});
        // A negative id returns false at once, without touching the database or the cache.
        if (deviceTypeId<0){
            debug.exit("klmstoreapi", CLASS_NAME, "delete(deviceTypeId)", "false");
            return false;
        }
        Delete delete = new Delete();
        String value = String.valueOf(deviceTypeId);
        // The numeric id is matched as a string against the UUID column; for example, id 12
        // deletes the row whose UUID is "12". The return value is the number of rows removed.
        int rows=delete.delete(TABLE_NAME, "", "UUID", value);
        // Zero rows removed means no such type exists; the exception carries the id and type so
        // callers can report which object was missing.
        if (rows==0) {
            ObjectDoesNotExistException e = new ObjectDoesNotExistException();
            e.setObjectUUID(value);
            e.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
            throw e;
        }
        // The cache entry is dropped only after the database delete removed a row, so a failed
        // delete leaves the cache as it was.
        if(isCacheOn){
            DeviceTypeCache.getInstance().onDelete(deviceTypeId);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "delete(deviceTypeId)", "true");
        return true;
    }
    
    /**
     * Returns a DeviceType object by its id.
     * Uses cache search based on the value of isCacheOn field
     */
    public KLMDeviceType lookup(int deviceTypeId) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(deviceTypeId)", new Object[]{deviceTypeId});
        // Only -1 is taken as "no device type" and returns null; any other id, negative ones
        // included, goes through the lookup and throws if nothing is found.
        if (deviceTypeId==-1){
            debug.exit("klmstoreapi", CLASS_NAME, "lookup(deviceTypeId)", null);
            return null;
        }
        KLMDeviceType deviceType = null;
        if(isCacheOn){
            deviceType = DeviceTypeCache.getInstance().lookupById(deviceTypeId);
        }else{
            deviceType = DeviceTypeSearch.getInstance().lookup(deviceTypeId);
        }
        // Unlike lookup by name, a missing id is an error, which is why other methods call this
        // lookup only to check that a type exists.
        if (deviceType == null){
            ObjectDoesNotExistException e = new ObjectDoesNotExistException();
            e.setObjectUUID(String.valueOf(deviceTypeId));
            e.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
            throw e;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup(deviceTypeId)", deviceType);
        return deviceType;
    }

    /**
     * Returns a DeviceType object by its name.
     * Uses cache search based on the value of isCacheOn field
     */
    public KLMDeviceType lookup(String deviceTypeName) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup(deviceTypeName)", new Object[]{deviceTypeName});
        if (deviceTypeName==null){
            debug.exit("klmstoreapi", CLASS_NAME, "lookup(deviceTypeName)", null);
            return null;
        }
        KLMDeviceType result=null;
        // normalizing
        String deviceTypeNameNormalized = deviceTypeName.trim().toUpperCase();
        if(isCacheOn){
            result = DeviceTypeCache.getInstance().lookupByName(deviceTypeNameNormalized);
        }else{
            result = DeviceTypeSearch.getInstance().lookup(deviceTypeNameNormalized);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup(deviceTypeName)", result);
        // A name that matches nothing gives null rather than an exception.
        return result;
    }
    
    /**
     * Returns all the DeviceType objects.
     * Uses cache search based on the value of isCacheOn field
     */
    public Collection<KLMDeviceType> searchAll() throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");
        Collection<KLMDeviceType> result=null;
        // The cached collection is returned directly, so callers on this path get whatever
        // collection DeviceTypeCache hands out.
        if(isCacheOn){
            return DeviceTypeCache.getInstance().searchAll();
        }
        result = DeviceTypeSearch.getInstance().searchAll();        
        debug.exit("klmstoreapi", CLASS_NAME, "searchAll()");
        return result;
    }

    /**
     * Returns all the DeviceType objects.
     * Uses cache search based on the value of isCacheOn field
     */
    public Collection<KLMDeviceType> searchAll(int offset, int count, String sortColumn, Map<String, String> filters,
        boolean getCount, CountHolder countHolder, String sortOrder, Collection starredValues, Collection deDupColumns) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchAllForGUIREST");
        Collection<KLMDeviceType> result = null;
        // When a total count is requested, the query goes to the database with every paging,
        // sorting and filter argument, so the count and the page come from the same query.
        if(getCount){ // If count is requested we need to query DB to get the subset of data
            result = DeviceTypeSearch.getInstance().searchAll(offset, count, sortColumn, filters, getCount, countHolder, sortOrder, starredValues, deDupColumns);
        }else if (isCacheOn){
            result = DeviceTypeCache.getInstance().searchAll();
            if(getCount){
                countHolder.setCount(result.size());
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchAllForGUIREST");
        return result;
    }

    /**
     * Searches the cache in order to return the search results. The DB is searched 
     * when the cache returns an empty result, for instance when the item to be searched has 
     * been added to DB and not updated in cache.
     */
    public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType deviceTypeTmp)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate()");
        if (deviceTypeTmp==null){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", null);
            return null;
        }
        Collection<KLMDeviceType> c = null;
        String deviceTypeName = deviceTypeTmp.getName();
        if (deviceTypeName != null) {
            // The template is normalized in place, so the caller's object keeps the upper-cased
            // name and role name after the search.
            deviceTypeTmp.setName(deviceTypeName.trim().toUpperCase());
        }
        String deviceRoleName = deviceTypeTmp.getRoleName();
        if (deviceRoleName != null) {
            deviceTypeTmp.setRoleName(deviceRoleName.trim().toUpperCase());
        }
        // The cache is searched first; the database is searched only when the cache gave back an
        // empty collection, which covers rows added to the database that the cache does not hold
        // yet.
        if(isCacheOn){
            c = DeviceTypeCache.getInstance().searchByTemplate(deviceTypeTmp);
        }
        if (c!=null && c.size()==0){
            c = DeviceTypeSearch.getInstance().searchByTemplate(deviceTypeTmp);
        }
        // A non-null template always yields a non-null collection, so callers can iterate the
        // result without checking for null.
        if (c==null){ // empty set
            c=new HashSet<KLMDeviceType>(0);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()");
        return c;
    }

    /**
     * Updates a DeviceType object on the database and on the cache. 
     */
    public KLMDeviceType update(int deviceTypeId, KLMDeviceType changes, boolean isImport)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "update (deviceTypeId, changes)", new Object[]{deviceTypeId, changes});
        // A negative id or null changes gives null and nothing is written.
        if (deviceTypeId<0 || changes==null){ 
            debug.exit("klmstoreapi", CLASS_NAME, "update (deviceTypeId, changes)", "Null device type id was provided");
            return null;
        }
        Properties attrsToAdd = changes.getExtendedProperties();
        // Only changes that carry extended properties are applied; a changes object with none, for
        // instance one that only holds a new name, returns null without touching the database.
        if (attrsToAdd == null || attrsToAdd.size() < 1){
            debug.exit("klmstoreapi", CLASS_NAME, "update (deviceTypeId, changes)", "No properties to update were provided");
            return null;
        }
        DeviceTypeUpdate deviceTypeUpdate = DeviceTypeUpdate.getInstance();
        // The isImport flag is passed on unchanged, so any difference in how imports are handled
        // lives in DeviceTypeUpdate.
        deviceTypeUpdate.update(deviceTypeId, changes, isImport);
        DeviceTypeSearch deviceTypeSearch = DeviceTypeSearch.getInstance();
        // After the write, the type is read back from the database rather than built from the
        // changes, so the cache receives the stored state.
        KLMDeviceType deviceType = deviceTypeSearch.lookup(deviceTypeId);
        if(isCacheOn){
            DeviceTypeCache.getInstance().onUpdate(deviceTypeId, deviceType);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "update (deviceTypeId, changes)");
        return deviceType;
    }
    
    /**
     * Returns the Properties object that holds the extended attributes 
     * of the deviceType entity with id equals to deviceTypeId.
     */
    public Properties getDeviceTypeAttributes(int deviceTypeId) throws TklmDataStoreException {
        // There is no existence check here; the result is whatever the attribute accessor finds
        // for that id.
        DeviceTypeAttribute deviceTypeAttr = DeviceTypeAttribute.getInstance();
        return deviceTypeAttr.searchByInstanceId(deviceTypeId);
    }
    
    /**
     * Adds an extended attribute for a given device.
     */
    public int addDeviceTypeAttribute(int deviceTypeId, String attrName, String attrValue) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "addDeviceTypeAttribute (deviceTypeId, attributeName)", new Object[]{deviceTypeId, attrName});
        // The lookup is made only for its side effect: an unknown id throws
        // ObjectDoesNotExistException before any attribute is read or written.
        this.lookup(deviceTypeId);
        boolean found = false;
        DeviceTypeAttribute deviceTypeAttrAccessor = DeviceTypeAttribute.getInstance();
        Properties attrs = deviceTypeAttrAccessor.searchByInstanceId(deviceTypeId);
        // update only if the attribute value is not already the expected one.
        String value = attrs.getProperty(attrName);
        // An update is sent only when the attribute is absent or holds a different value; for
        // example, if "a" is already "x", adding "a"="x" writes nothing.
        if(value==null ||!value.equals(attrValue)){
            Properties newAttr = new Properties();
            newAttr.setProperty(attrName, attrValue);
            KLMDeviceType deviceType = new KLMDeviceType();
            deviceType.setInstanceId(deviceTypeId);
            deviceType.setExtendedProperties(newAttr);
            this.update(deviceTypeId, deviceType, false);
        }
        // The result comes from the attributes read before the update: 0 if the name already
        // existed, whether or not its value changed, and 1 if it was new. For example, changing
        // "a" from "x" to "y" returns 0.
        found = attrs.containsKey(attrName);
        int result = found?0:1;
        debug.exit("klmstoreapi", CLASS_NAME, "addDeviceTypeAttribute (deviceTypeId, attributeName)", result);
        return result;
    }

    /**
     * Adds an extended attribute for a given device.
     */
    public int addDeviceTypeAttribute(int deviceTypeId, int version, String attrName, String attrValue) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "addDeviceTypeAttribute (deviceTypeId, version, attributeName, attributeValue)", new Object[]{deviceTypeId, version, attrName, attrValue});
        // Same existence check as the overload without a version.
        this.lookup(deviceTypeId);
        boolean found = false;
        DeviceTypeAttribute deviceTypeAttrAccessor = DeviceTypeAttribute.getInstance();
        Properties attrs = deviceTypeAttrAccessor.searchByInstanceId(deviceTypeId);
        // update only if the attribute value is not already the expected one. 
        String value = attrs.getProperty(attrName);
        if(value==null ||!value.equals(attrValue)){
            Properties newAttr = new Properties();
            newAttr.setProperty(attrName, attrValue);
            KLMDeviceType deviceType = new KLMDeviceType();
            deviceType.setInstanceId(deviceTypeId);
            // The version given by the caller travels in the changes object, so DeviceTypeUpdate
            // receives it along with the single new attribute.
            deviceType.setVersion(version);
            deviceType.setExtendedProperties(newAttr);
            this.update(deviceTypeId, deviceType, false);
        }
        // As in the other overload, 0 means the name was already present and 1 means it was added.
        found = attrs.containsKey(attrName);
        int result = found?0:1;
        debug.exit("klmstoreapi", CLASS_NAME, "addDeviceTypeAttribute (deviceTypeId, version, attributeName, attributeValue)", result);
        return result;
    }

    /**
     * Updates an extended attribute for a given device type.
     */
    public void updateDeviceTypeAttribute(int deviceTypeId, String attrName, String attrValue) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "addDeviceTypeAttribute (deviceTypeId, attributeName)", new Object[]{deviceTypeId, attrName});
        // Checks that the type exists first; an unknown id throws before the attribute table is
        // read.
        this.lookup(deviceTypeId);
        DeviceTypeAttribute deviceTypeAttrAccessor = DeviceTypeAttribute.getInstance();
        Properties attrs = deviceTypeAttrAccessor.searchByInstanceId(deviceTypeId);
        // update only if the property exists
        if(!attrs.containsKey(attrName)){
            return;
        }
        Properties newAttr = new Properties();
        newAttr.setProperty(attrName, attrValue);
        KLMDeviceType deviceType = new KLMDeviceType();
        deviceType.setInstanceId(deviceTypeId);
        deviceType.setExtendedProperties(newAttr);
        // Updates go through update, so the cache also gets the reloaded type.
        this.update(deviceTypeId, deviceType, false);
        debug.exit("klmstoreapi", CLASS_NAME, "addDeviceTypeAttribute (deviceTypeId, attributeName)");
    }
    
    /**
     * Removes an extended attribute for a given device type.
     * Updates the cache.
     */
    public int removeDeviceTypeAttribute(int deviceTypeId, String attrName) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "removeDeviceTypeAttribute (deviceTypeId, attributeName)", new Object[]{deviceTypeId, attrName});
        // No existence lookup is made here; the result depends only on the attributes found for
        // the id.
        KLMDeviceType deviceType = new KLMDeviceType();
        deviceType.setInstanceId(deviceTypeId);
        DeviceTypeAttribute deviceTypeAttrAccessor = DeviceTypeAttribute.getInstance();
        Properties attrs = deviceTypeAttrAccessor.searchByInstanceId(deviceTypeId);
        // remove only if the property exists
        if(attrs.containsKey(attrName)){
            Properties newAttr = new Properties();
            // The removal is sent through update as the same attribute name with an empty value.
            newAttr.setProperty(attrName, "");
            deviceType.setExtendedProperties(newAttr);
            this.update(deviceTypeId, deviceType, false);
        }else{
            return 0;
        }
        // 1 tells the caller that an attribute was found and the update was sent.
        int result = 1;
        debug.exit("klmstoreapi", CLASS_NAME, "removeDeviceTypeAttribute (deviceTypeId, attributeName)", result);
        return result;
    }
    
    /**
     * Removes an extended attribute for a given device type.
     */
    public int removeDeviceTypeAttribute(int deviceTypeId, int version, String attrName) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "removeDeviceTypeAttribute (deviceTypeId, version, attributeName)", new Object[]{deviceTypeId, version, attrName});
        KLMDeviceType deviceType = new KLMDeviceType();
        deviceType.setInstanceId(deviceTypeId);
        // The version goes in the changes object, just as in the versioned add.
        deviceType.setVersion(version);
        DeviceTypeAttribute deviceTypeAttrAccessor = DeviceTypeAttribute.getInstance();
        Properties attrs = deviceTypeAttrAccessor.searchByInstanceId(deviceTypeId);
        // remove only if the property exists
        if(attrs.containsKey(attrName)){
            Properties newAttr = new Properties();
            newAttr.setProperty(attrName, "");
            deviceType.setExtendedProperties(newAttr);
            this.update(deviceTypeId, deviceType, false);
        }else{
            return 0;
        }
        int result = 1;
        debug.exit("klmstoreapi", CLASS_NAME, "removeDeviceTypeAttribute (deviceTypeId, version, attributeName)", result);
        return result;
    }
    
    /**
     * Returns the number of device type instances that reference the 
     * certificate with UUID = certificateUuid.
     */
    public int countDevicesReferencingCertificate(String certificateUuid, int excludeDeviceTypeId) throws TklmDataStoreException {
        // The excluded type is looked up first, so an unknown id throws; -1 passes, because lookup
        // returns null for it without throwing.
        this.lookup(excludeDeviceTypeId);
        return DeviceTypeSearch.getInstance().countDevicesReferencingCertificate(certificateUuid, excludeDeviceTypeId);
    }
    
    /**
     * Returns the number of device type instances that reference the 
     * key with UUID = keyUuid.
     */
    public int countDevicesReferencingKey(String keyUuid, int excludeDeviceTypeId) throws TklmDataStoreException {
        // Same check on the excluded id as for certificates.
        this.lookup(excludeDeviceTypeId);
        return DeviceTypeSearch.getInstance().countDevicesReferencingKey(keyUuid, excludeDeviceTypeId);
    }

    /**
     * Returns the number of device type instances that reference the 
     * key group with name = groupName.
     */
    public int countDevicesReferencingKeyGroup(String groupName, int excludeDeviceTypeId) throws TklmDataStoreException {
        // The group is looked up before anything else, so any exception that lookup raises stops
        // the count before the device type check and the query.
        GroupEntity.getInstance().lookup(groupName);
        this.lookup(excludeDeviceTypeId);
        return DeviceTypeSearch.getInstance().countDevicesReferencingKeyGroup(groupName, excludeDeviceTypeId);
    }

    /**
     * Returns the associated deviceTypeNames for the provided List of 
     * deviceTypeIds. Entries for negative ids are left null.
     */
    static String[] getDeviceTypeNames(List<Integer> deviceTypeIds) throws TklmDataStoreException {
        // A null list gives null; otherwise the array has one slot for each list entry, in the
        // same order.
        String[] result=null;
        if(deviceTypeIds!=null){
            result = new String[deviceTypeIds.size()];        
            int i=0;
            for (Integer id : deviceTypeIds){
                // Negative ids are skipped and leave null in their slot; other ids are read from
                // DeviceTypeSearch directly, not from the cache.
                if (id>=0) { result[i]=DeviceTypeSearch.getInstance().lookup(id).getName(); }
                i++;
            }
        }
        return result;
    }

    /**
     * Returns the associated deviceTypeIds for the provided List of 
     * deviceTypeNames.
     */
    static int[] getDeviceTypeIds(String [] deviceTypeNames) throws TklmDataStoreException {
        // A null array gives null; otherwise the result is the same length as the input.
        int [] result=null;
        if(deviceTypeNames!=null){
            result = new int[deviceTypeNames.length];        
            int i=0;
            for (String name : deviceTypeNames){
                // A null name is skipped, so its slot keeps the int default of 0.
                if(name!=null) { 
                    // The name is trimmed and upper-cased, as in lookup(String).
                    name = name.trim().toUpperCase();
                    DeviceTypeSearch deviceTypeSearch = DeviceTypeSearch.getInstance();
                    // The lookup goes straight to DeviceTypeSearch, bypassing the cache even when
                    // isCacheOn is set.
                    KLMDeviceType dt = deviceTypeSearch.lookup(name);
                    result[i]=dt.getInstanceId();
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Returns base or derived list based on the "mode" value passed
     * 0=base, 1=derived and 2 for both base and derived
     */
    public List<KLMDeviceType> getDeviceFamilyList(Integer mode)
    throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()");
        // mode is unboxed here, so a null mode throws NullPointerException before any search.
        int searchType = mode;
        // Filtering runs over the full list from searchAll, which comes from the cache or the
        // database depending on isCacheOn.
        Collection<KLMDeviceType> result = this.searchAll();
        List<KLMDeviceType> deviceFamilyList = new ArrayList<KLMDeviceType>();
        Iterator<KLMDeviceType> deviceiterator = result.iterator();
        // return what is requested
        while(deviceiterator.hasNext()){
            KLMDeviceType thisTypeDevice = deviceiterator.next();
            // A type is a base family when its base family id equals its own instance id; for
            // example, id 5 with base 5 is base and id 7 with base 5 is derived. A base family of
            // 0 leaves the type out in every mode.
            if(thisTypeDevice.getBaseDeviceFamily() == thisTypeDevice.getInstanceId() && searchType == 0 && thisTypeDevice.getBaseDeviceFamily() != 0){
                debug.trace("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()", "Base Device Family "+thisTypeDevice.toString());
                deviceFamilyList.add(thisTypeDevice);          
            } else if(thisTypeDevice.getBaseDeviceFamily() != thisTypeDevice.getInstanceId() && searchType == 1 && thisTypeDevice.getBaseDeviceFamily() != 0){
                debug.trace("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()", "Derived Device Family "+thisTypeDevice.toString());
                deviceFamilyList.add(thisTypeDevice);          
            } else if(searchType == 2 && thisTypeDevice.getBaseDeviceFamily() != 0){
                debug.trace("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()", "Base or Derived Device Family "+thisTypeDevice.toString());
                deviceFamilyList.add(thisTypeDevice);          
            }        
        }        
        debug.exit("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()");
        return deviceFamilyList;
    }
    
    /**
     * This method allows you to filter device family to be base, derived or both
     * derived as well as sorting,pagination,search and filtering.
     * returns base or derived list based on the "mode" value passed
     * 0=base,1=derived and 2 for both base and derived
     */
    public List<KLMDeviceType> getDeviceFamilyList(Integer mode,
    		int beginIndex, int pageSize, String sortOnColumn, Map<String, String> AndFilterByFields, // GUI filter
    		boolean calculateSize, CountHolder countHolder, String sortOrder, Collection starredValues, Collection deDupColumns)
    throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()");
        int searchType = mode;
        // Paging, sorting and filtering happen before the base or derived filter below, so a page
        // can hold fewer than pageSize entries after filtering.
        Collection<KLMDeviceType> result = this.searchAll(beginIndex,pageSize,sortOnColumn,AndFilterByFields,calculateSize,countHolder,sortOrder,starredValues, deDupColumns);
        List<KLMDeviceType> deviceFamilyList = new ArrayList<KLMDeviceType>();
        Iterator deviceiterator = result.iterator();
        // return what is requested
        while(deviceiterator.hasNext()){
            KLMDeviceType thisTypeDevice = (KLMDeviceType)deviceiterator.next();
            // Same classification as the unpaged overload: base when base family equals instance
            // id, derived otherwise, and base family 0 always left out.
            if(thisTypeDevice.getBaseDeviceFamily() == thisTypeDevice.getInstanceId() && searchType == 0 && thisTypeDevice.getBaseDeviceFamily() != 0){
                debug.trace("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()", "Base Device Family "+thisTypeDevice.toString());
                deviceFamilyList.add(thisTypeDevice);  
            } else if(thisTypeDevice.getBaseDeviceFamily() != thisTypeDevice.getInstanceId() && searchType == 1 && thisTypeDevice.getBaseDeviceFamily() != 0){
                debug.trace("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()", "Derived Device Family "+thisTypeDevice.toString());
                deviceFamilyList.add(thisTypeDevice);
            } else if(searchType == 2 && thisTypeDevice.getBaseDeviceFamily() != 0){
                debug.trace("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()", "Base or Derived Device Family "+thisTypeDevice.toString());
                deviceFamilyList.add(thisTypeDevice);
            }        
        }        
        debug.exit("klmstoreapi", CLASS_NAME, "getDeviceFamilyList()");
        return deviceFamilyList;
    }

    /**
     * Paged template search that always queries the database and never the cache; a null template
     * gives null.
     */
    public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType deviceTypeTmp,  int beginIndex, int pageSize) 
        throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate()");
        if (deviceTypeTmp==null){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", null);
            return null;
        }
        Collection<KLMDeviceType> c = null;
        String deviceTypeName = deviceTypeTmp.getName();
        if (deviceTypeName != null) {
            // The caller's template is normalized in place, as in the unpaged search.
            deviceTypeTmp.setName(deviceTypeName.trim().toUpperCase());
        }
        String deviceRoleName = deviceTypeTmp.getRoleName();
        if (deviceRoleName != null) {
            deviceTypeTmp.setRoleName(deviceRoleName.trim().toUpperCase());
        }
        c = DeviceTypeSearch.getInstance().searchByTemplate(deviceTypeTmp, beginIndex, pageSize);
        // A null result from the search becomes an empty set, so a non-null template never yields
        // null.
        if (c==null){ // empty set
            c=new HashSet<KLMDeviceType>(0);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()");
        return c;
    }

    /**
     * Adds sorting, GUI filters and an optional total count to the paged template search; this too
     * goes only to the database.
     */
    public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType deviceTypeTmp,  int beginIndex, int pageSize, String sortOnColumn, Map<String, String> AndFilterByFields, // GUI filter
        boolean calculateSize, CountHolder countHolder) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate(searchTemplate, offset, count, sortCol,  filters)",
            new Object[]{deviceTypeTmp, beginIndex, pageSize, sortOnColumn, AndFilterByFields});
        if (deviceTypeTmp==null){
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(searchTemplate, offset, count, sortCol,  filters)", null);
            return null;
        }
        Collection<KLMDeviceType> c = null;
        String deviceTypeName = deviceTypeTmp.getName();
        if (deviceTypeName != null) {
            deviceTypeTmp.setName(deviceTypeName.trim().toUpperCase());
        }
        String deviceRoleName = deviceTypeTmp.getRoleName();
        if (deviceRoleName != null) {
            deviceTypeTmp.setRoleName(deviceRoleName.trim().toUpperCase());
        }
        // countHolder and calculateSize are passed straight through; this method does not set the
        // count itself.
        c = DeviceTypeSearch.getInstance().searchByTemplate(deviceTypeTmp,beginIndex,pageSize,sortOnColumn,AndFilterByFields,calculateSize,countHolder);
        if (c==null){ // empty set
            c=new HashSet<KLMDeviceType>(0);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(searchTemplate, offset, count, sortCol,  filters)");
        return c;
    }

}// end of class
