/*
 * Stores custom attributes of managed objects in KMT_KMIP_ATTR_CUSTOM, where a row is found by
 * object UUID, attribute name and INDEX_ID. Creation goes to CustomAttributeFactory and reads go
 * to CustomAttributeSearch. Delete and update act here on the single row matching the UUID, the
 * Custom's attribute name and the index of its first entry. deleteByUuid removes every custom row
 * of the object.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Collection;
import java.util.Iterator;

public class CustomAttributeEntity extends TklmEntity{
	public static final String TABLE_NAME = "KMT_KMIP_ATTR_CUSTOM";
	public static final String COLUMN_INDEX = "INDEX_ID";
	public static final String COLUMN_ATTR_NAME = "ATTR_NAME";
	public static final String COLUMN_ATTR_VALUE = "ATTR_VALUE";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public static final String COLUMN_TYPE = "TYPE";
	
	private static final String CLASS_NAME = CustomAttributeEntity.class.getName();
	
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static CustomAttributeEntity theInstance = null;

	private CustomAttributeEntity() {
		//Hidden constructor
	}

	public static CustomAttributeEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CustomAttributeEntity();
		}
		return theInstance;
	}
	
    /**
     * Delegates to CustomAttributeFactory; only inputValue appears in the trace entry, not
     * keyUuid.
     */
    public Custom create(
    		String keyUuid,
    		Custom inputValue) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, 
    			"create(Custom)", new Object[]{inputValue});
    	
    	Custom returnValue = 
    		CustomAttributeFactory.getInstance().create(keyUuid, inputValue);
    	
    	debug.exit("klmstoreapi", CLASS_NAME, 
    			"create(Custom)", returnValue);
    	return returnValue;
    }
    
    /**
     * Reads one named attribute of the key through CustomAttributeSearch.
     */
    public Custom lookup(String keyUuid, String attributeName) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, 
    			"lookup(String,String)", new Object[]{keyUuid, attributeName});
        
    	Custom returnValue = 
        	CustomAttributeSearch.getInstance().lookup(keyUuid, attributeName);
        
    	debug.exit("klmstoreapi", CLASS_NAME, 
    			"lookup(String,String)", returnValue);
        return returnValue;
    }
    
    /**
     * Returns the key's custom attributes across all names, as produced by
     * CustomAttributeSearch.lookupAllBy.
     */
    public Collection<Custom> lookupAllBy(String keyUuid) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, 
    			"lookup(objectUuid)", new Object[]{keyUuid});

	Collection<Custom> returnValue = 
    			CustomAttributeSearch.getInstance().lookupAllBy(keyUuid);
        
    	debug.exit("klmstoreapi", CLASS_NAME, 
    			"lookup(objectUuid)", returnValue);
        return returnValue;
    }
    
    
    /**
     * Deletes only the row matching the UUID, the attribute name and the first entry's index.
     * Other indexes of the same attribute remain.
     */
    public  void delete(String keyUuid, Custom data) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, "delete(Custom)", new Object[]{data});
    	
    	new Delete().deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(keyUuid, data));
    	
    	debug.exit("klmstoreapi", CLASS_NAME, "delete(Custom)");
    }
    
    public Custom update(String keyUuid, Custom data) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, "update(Custom)", new Object[]{data});
        
    	Custom returnValue = null;
    	NamedParameters updateParameters = new NamedParameters();
			
    	// Only ATTR_VALUE changes, set to the first entry's value in string form. The row is
    	// picked by the name and the index of the iterator's first entry, with a null index
    	// meaning 0.
    	updateParameters.addParam(CustomAttributeEntity.COLUMN_ATTR_VALUE, 
    			((CustomValue)data.getEntryAt(0).getAVI()).getValueAsString());
				
    	new Update().execute(TABLE_NAME, null, updateParameters, 
    			getNamedParametersMap(keyUuid, data));
			
    	// Reads the attribute again by name, so the result reflects the table after the update.
    	returnValue = CustomAttributeSearch.getInstance().lookup(keyUuid, data.getAttributeName());

    	debug.exit("klmstoreapi", CLASS_NAME, "update(Custom)", returnValue);
        return returnValue;
    }
    
    /**
     * Removes every custom attribute row of the object, whatever its name or index.
     */
    public void deleteByUuid(String keyUuid) throws TklmDataStoreException {
    	
    	debug.entry("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", new Object[]{keyUuid});
        
    	NamedParameters filterParams = new NamedParameters();
    	filterParams.addParam(CustomAttributeEntity.COLUMN_MANAGED_OBJECT_UUID, keyUuid);
    	
    	new Delete().deleteByANDFilter(TABLE_NAME, null, filterParams);
    	
    	debug.exit("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", keyUuid);
    }
	
	/**
	 * Builds the single-row filter, with a null index treated as 0. An empty Custom makes
	 * iiter.next() throw NoSuchElementException.
	 */
	private NamedParameters getNamedParametersMap(String keyUuid, Custom attributeValue) {
		
		debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(Custom)");
		
		NamedParameters lookupParameters = new NamedParameters();
		lookupParameters.addParam(CustomAttributeEntity.COLUMN_MANAGED_OBJECT_UUID, keyUuid);
		lookupParameters.addParam(CustomAttributeEntity.COLUMN_ATTR_NAME, attributeValue.getAttributeName());
		
		Iterator<IndexedAttributeValue> iiter = attributeValue.getIterator();
		IndexedAttributeValue value = iiter.next();
		int index = 0;
		Integer tmpIdx = value.getIndex();
		index = (tmpIdx != null ? tmpIdx.intValue() : 0);
		lookupParameters.addParam(COLUMN_INDEX, index);

		debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(Custom)");
		
		return lookupParameters;
	}
}
