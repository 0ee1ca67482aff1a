package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Cache of device types in the key storage system.
 * Implemented as a singleton.
 * Additionally, serves as a listener to device type data
 * store events (add, update and delete).
 */
public class DeviceTypeCache implements IDeviceTypeCacheUpdateEventListener {

	/*
	 * private collections
	 */
	// These collections map keys based on different properties in the KLMDeviceType interface
	// In the role name and family id caches the value for each key is a set of KLMDeviceType
	// objects to account for the fact that more than one object can be found via the same key
	private Map<String,Set<KLMDeviceType>> roleNameCache = new HashMap<String,Set<KLMDeviceType>>(100);
	private Map<Integer,Set<KLMDeviceType>> familyIdCache = new HashMap<Integer,Set<KLMDeviceType>>(100);
	private Map<String,KLMDeviceType> nameLookupCache = new HashMap<String,KLMDeviceType>(100);
	private Map<Integer,KLMDeviceType> idLookupCache = new HashMap<Integer,KLMDeviceType>(100);

	/*
	 * singleton pattern fields
	 */
	private static DeviceTypeCache theInstance = null;
	private static final String CLASS_NAME = DeviceTypeCache.class.getName();
	private final KMSDebug debug;

	/**
	 * private constructor enforcing singleton pattern
	 */
	private DeviceTypeCache() {
		debug = KMSDebug.getDebug();
	}

	/**
	 * Returns (after instantiating if necessary) the singleton object.
	 * Pulls all device type objects into cache from the database.
	 * @return instance of DeviceTypeCache singleton
	 * @throws TklmDataStoreException
	 */
	public static synchronized DeviceTypeCache getInstance() throws TklmDataStoreException{
		// The cache is rebuilt and the instance replaced whenever familyIdCache has no keys. If
		// the data store holds no device types, every call runs searchAll again. Keys whose sets
		// were emptied by onDelete still count toward this size.
		if( theInstance == null || theInstance.familyIdCache.size() == 0 ){
			// instantiate the singleton and pull all the type objects in from
			// the data store for caching, synchronized on the singleton instance.
			theInstance = new DeviceTypeCache();
			// Loading runs under the new instance's monitor, so its synchronized methods wait
			// until the initial load completes.
			synchronized(theInstance){
				Collection<KLMDeviceType> types = DeviceTypeSearch.getInstance().searchAll();
				for( KLMDeviceType type: types ){
					theInstance.addToCache(type);
				}
				theInstance.debug.trace("klmstoreapi",CLASS_NAME,"getInstance",theInstance.listCacheContents());
			}
		}
		return theInstance;
	}

	/*
	 * callback method called on delete events from the data store
	 */
	@Override
	synchronized
	public void onDelete(int objectId) {

		// lookup up the current device type by id
		KLMDeviceType cachedType = lookupById(objectId);
		// Requires objectId to be in the cache, because lookupById returns null for an unknown id.
		String cachedRole = cachedType.getRoleName();
		int cachedFamilyId = cachedType.getBaseDeviceFamily();
		String cachedTypeName = cachedType.getName();
		// remove all references to it
		idLookupCache.remove(objectId);
		nameLookupCache.remove(cachedTypeName);
		Set<KLMDeviceType> roleNameSet = roleNameCache.get(cachedRole);
		if( roleNameSet != null ){
			roleNameSet.remove(cachedType);
		}
		Set<KLMDeviceType> baseDeviceFamilySet = familyIdCache.get(cachedFamilyId);
		if( baseDeviceFamilySet != null ){
			baseDeviceFamilySet.remove(cachedType);
		}
		theInstance.debug.trace("klmstoreapi",CLASS_NAME,"onDelete","Deleted device type from cache: " + objectId);
	}

	/*
	 * callback method called on add events from the data store
	 */
	@Override
	synchronized
	public void onAdd(KLMDeviceType newObject) {
		addToCache(newObject);
		theInstance.debug.trace("klmstoreapi",CLASS_NAME,"onAdd","Added device type from cache: " + newObject);
	}

	/*
	 * callback method called on update events from the data store
	 */
	@Override
	synchronized
	public void onUpdate(int updateObjectId, KLMDeviceType changeObject) {
		// Copies the new values onto the cached object in place; lookupById must find
		// updateObjectId. The object is removed from the maps first and added again afterwards,
		// so it is filed under its new name, role and family keys.
		String newRole = changeObject.getRoleName();
		int newFamilyId = changeObject.getBaseDeviceFamily();
		Properties newExtended = changeObject.getExtendedProperties();
		String newName = changeObject.getName();
		int newVersion = changeObject.getVersion();

		KLMDeviceType cachedType = lookupById(updateObjectId);
		onDelete(updateObjectId);
		cachedType.setRoleName(newRole);
		cachedType.setBaseDeviceFamily(newFamilyId);
		cachedType.setExtendedProperties(newExtended);
		cachedType.setName(newName);
		cachedType.setVersion(newVersion);
		addToCache(cachedType);

		theInstance.debug.trace("klmstoreapi",CLASS_NAME,"onUpdate","Updated device type (" + updateObjectId + ") from cache: " + changeObject);
	}

	/*
	 * public data fetch methods
	 */
	synchronized
	public KLMDeviceType lookupById(int id) {
		return idLookupCache.get(id);
	}

	synchronized
	public KLMDeviceType lookupByName(String name) {
		return nameLookupCache.get(name);
	}

	synchronized
	public Collection<KLMDeviceType> searchByRoleName(String role) {
		// Returns a copy of the cache's set, or null for an unknown role. Changes made by
		// the caller do not alter the cache, and the copy is not changed by later events.
		Set<KLMDeviceType> roleNameSet = roleNameCache.get(role);
		return roleNameSet == null ? null : new HashSet<KLMDeviceType>(roleNameSet);
	}

	synchronized
	public Collection<KLMDeviceType> searchByBaseFamilyId(int id) {
		Set<KLMDeviceType> baseDeviceFamilySet = familyIdCache.get(id);
		return baseDeviceFamilySet == null ? null : new HashSet<KLMDeviceType>(baseDeviceFamilySet);
	}

	synchronized
	public Collection<KLMDeviceType> searchAll() {
		// A copy of the idLookupCache values, in their order, taken like the set lookups.
		return new ArrayList<KLMDeviceType>(idLookupCache.values());
	}

	/*
	 * public method: returns collection of type objects based on template object.
	 */
	synchronized
	public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType template){
			// Only two template shapes are answered: role name alone, or base family alone.
			// Because the role test requires family -1, the two cannot both match. Any other
			// template gives an empty set. A valid shape with no cached entry gives null.
			Collection<KLMDeviceType> selectedTypes = null;
			boolean successfulLookup = false;

			if( isSearchByRoleName(template) ){

				selectedTypes = searchByRoleName(template.getRoleName());
				successfulLookup = true;
			} else if( isSearchByBaseFamilyId(template) ){

				selectedTypes = searchByBaseFamilyId(template.getBaseDeviceFamily());
				successfulLookup = true;
			}

			if( !successfulLookup ){
				selectedTypes = new HashSet<KLMDeviceType>(0);
			}

			return selectedTypes;

	}

	/*
	 * private utility method
	 */
	synchronized
	private void addToCache(KLMDeviceType newObject){
		// add it to the maps based on property values
		nameLookupCache.put(newObject.getName(),newObject);

		// The unconditional put above means nameLookupCache keeps the last object added under a
		// name. The idLookupCache check below keeps the first object added for an id. Objects with
		// an already cached id still join the role and family sets.
		String roleName = newObject.getRoleName();
		int familyId = newObject.getBaseDeviceFamily();
		String name = newObject.getName();
		int id = newObject.getInstanceId();

		Set<KLMDeviceType> roleNameSet = roleNameCache.get(roleName);
		if( roleNameSet == null ){
			roleNameSet = new HashSet<KLMDeviceType>();
			roleNameCache.put(roleName,roleNameSet);
		}
		roleNameSet.add(newObject);

		Set<KLMDeviceType> baseDeviceFamilySet = familyIdCache.get(familyId);
		if( baseDeviceFamilySet == null ){
			baseDeviceFamilySet = new HashSet<KLMDeviceType>();
			familyIdCache.put(familyId,baseDeviceFamilySet);
		}
		baseDeviceFamilySet.add(newObject);

		KLMDeviceType cachedObject = nameLookupCache.get(name);
		if( cachedObject == null ){
			nameLookupCache.put(name,newObject);
		}

		cachedObject = idLookupCache.get(id);
		if( cachedObject == null ){
			idLookupCache.put(id,newObject);
		}
	}

	/**
	 * returns true if the template object can be used as a search by BaseDeviceFamilyId rather
	 * than searching the entire cache.  Valid only when only the baseDeviceFamilyId attribute is
	 * set (not -1).
	 * @param template
	 * @return boolean indicating ability to use as a search by family id
	 */
	private boolean isSearchByBaseFamilyId(KLMDeviceType template) {
		// Int fields use -1 for "not set". The version, not the instance id, is tested. Example:
		// family 3 with role, properties and name null and version -1 gives a family search.
		String roleName = template.getRoleName();
		int familyId = template.getBaseDeviceFamily();
		Properties ext = template.getExtendedProperties();
		String name = template.getName();
		int id = template.getVersion();

		if( 	(familyId != -1)  &&
				(roleName == null) &&
				(ext == null) &&
				(name == null) &&
				(id == -1)  ){

			return true;
		}

		return false;
	}

	/**
	 * returns true if the template object can be used as a search by role name rather
	 * than searching the entire cache.  Valid only when only the roleName attribute is set
	 * @param template KLMDeviceType search template object
	 * @return boolean indicating ability to use as a search by role name
	 */
	private boolean isSearchByRoleName(KLMDeviceType template) {
		String roleName = template.getRoleName();
		int familyId = template.getBaseDeviceFamily();
		Properties ext = template.getExtendedProperties();
		String name = template.getName();
		int id = template.getVersion();

		if( 	(roleName != null)  &&
				(familyId == -1) &&
				(ext == null) &&
				(name == null) &&
				(id == -1)  ){

			return true;
		}

		return false;
	}

	synchronized
	public String listCacheContents(){
		// Dumps all four indexes for trace output. Synchronization keeps the maps from changing
		// while they are iterated.
		StringBuffer sb = new StringBuffer();

		Set<String> keySet = roleNameCache.keySet();
		sb.append("\n");
		sb.append("\nRole name cache (" + roleNameCache.size() + " keys):\n" );
		Set<KLMDeviceType> valueSet;
		for( String roleNameKey: keySet){
			valueSet = roleNameCache.get(roleNameKey);
			sb.append("Set of device types in role name cache: " + roleNameKey + "\n" );
			for( KLMDeviceType type: valueSet ){
				sb.append("\tDevice type id: " + type.getInstanceId() + " (" + type.getName() + ")\n" );
			}
		}

		Set<Integer> familyKeySet = familyIdCache.keySet();
		sb.append("\nFamily id cache (" + familyIdCache.size() + " keys):\n" );
		for( Integer familyIdKey: familyKeySet){
			valueSet = familyIdCache.get(familyIdKey);
			sb.append("Set of device types in  family id cache: " + familyIdKey + "\n" );
			for( KLMDeviceType type: valueSet ){
				sb.append("\tDevice type id:\n" + type.getInstanceId() + " (" + type.getName() + ")\n" );
			}
		}

		keySet = nameLookupCache.keySet();
		sb.append("\nDevice type name lookup cache (" + nameLookupCache.size() + " objects):\n" );
		for( String nameLookupKey: keySet){
			KLMDeviceType lookupValue = nameLookupCache.get(nameLookupKey);
			sb.append("\tDevice type id: (" + lookupValue.getName() + ") " + lookupValue.getInstanceId() + "\n" );
		}

		Set<Integer> idKeySet = idLookupCache.keySet();
		sb.append("\nDevice type id lookup cache (" + idLookupCache.size() + " objects):\n" );
		for( Integer idLookupKey: idKeySet){
			KLMDeviceType lookupValue = idLookupCache.get(idLookupKey);
			sb.append("\tDevice type id: " + lookupValue.getInstanceId() + " (" + lookupValue.getName() + ")\n" );
		}

		return sb.toString();
	}

}
