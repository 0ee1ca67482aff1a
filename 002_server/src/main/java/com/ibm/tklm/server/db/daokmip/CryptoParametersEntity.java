/*
 * Stores the crypto parameters attribute of a managed object as rows of
 * KMT_KMIP_ATTR_CRYPTOPARAMS, with one row per indexed value, keyed by object UUID and INDEX_ID.
 * Inserts go through CryptoParametersFactory, which picks free indexes, and reads go through
 * CryptoParametersSearch. Update and delete work directly on rows here. They pick a single row by
 * the UUID plus the index of the first entry of the given Parameters. An absent mode, hash,
 * padding or role is written as -1, and the search turns it back into null.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

public class CryptoParametersEntity extends TklmEntity{
	
	public static final String TABLE_NAME = "KMT_KMIP_ATTR_CRYPTOPARAMS";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public static final String COLUMN_MODE    = "BLOCK_CIPHER_MODE";
	public static final String COLUMN_HASH    = "HASHING_ALGORITHM";
	public static final String COLUMN_PADDING = "PADDING_METHOD";
	public static final String COLUMN_ROLE    = "ROLE_TYPE";
	public static final String COLUMN_INDEX   = "INDEX_ID";
	
	private static final String CLASS_NAME = CryptoParametersEntity.class.getName();
	
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static CryptoParametersEntity theInstance = null;

	private CryptoParametersEntity() {
		//Hidden constructor
	}

	public static CryptoParametersEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CryptoParametersEntity();
		}
		return theInstance;
	}
	
        /**
         * Delegates fully to the factory, so the returned Parameters carries the indexes actually
         * given in the table, which need not match those in the argument. A null argument gives
         * null.
         */
        public Parameters create(
    		String keyUuid, 
    		Parameters parameters) throws TklmDataStoreException {
        	
        	debug.entry("klmstoreapi", CLASS_NAME, 
        			"create(String, Parameters)", new Object[]{keyUuid, parameters});
        	
        	Parameters newEntry = 
        			CryptoParametersFactory.getInstance().create(keyUuid, parameters);
        	
        	debug.exit("klmstoreapi", CLASS_NAME, 
        			"create(String, Parameters)", newEntry);
        	return newEntry;
        }
        
        /**
         * Returns every stored value for the key in ascending index order, or null if the key has
         * no rows.
         */
        public Parameters lookup(String keyUuid) throws TklmDataStoreException {
    		
    		debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[]{keyUuid});
        	
    		Parameters returnValue = 
        			CryptoParametersSearch.getInstance().lookup(keyUuid);
        	
    		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", returnValue);
        	return returnValue;
        }
        
        /**
         * Removes only the one row whose UUID and INDEX_ID match the first entry of data. Any
         * other entries in data are ignored.
         */
        public void delete(
    		String keyUuid, 
    		Parameters data) throws TklmDataStoreException {
    		
        	debug.entry("klmstoreapi", CLASS_NAME, "delete(String, parameters)", new Object[]{keyUuid, data});
        	
        	new Delete().deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(keyUuid, data));
        	
        	debug.exit("klmstoreapi", CLASS_NAME, "delete(String, parameters)");
        }
    
        public Parameters update(
    		String keyUuid, 
    		Parameters data) throws TklmDataStoreException {
           
        	debug.entry("klmstoreapi", CLASS_NAME, 
        			"update(String, Parameters)", new Object[]{keyUuid, data});
        	
        	Parameters returnValue = null;
			
        	NamedParameters updateParameters = new NamedParameters();
        	
			// Only the first entry is written, and its index also picks the row. An update
			// carrying index 2 changes only the row at INDEX_ID 2 and leaves the key's other
			// values as they are.
			IndexedAttributeValue indexedEntry = data.getEntryAt(0); //There should be only one.
			Mode mode = ((ParametersValue)indexedEntry.getAVI()).getMode();
			Hash hash = ((ParametersValue)indexedEntry.getAVI()).getHash();
			Padding padding = ((ParametersValue)indexedEntry.getAVI()).getPadding();
			Role role = ((ParametersValue)indexedEntry.getAVI()).getRole();
			
			// -1 stands for an absent part, because CryptoParametersSearch.lookup maps a stored
			// -1, or SQL NULL, back to null.
			updateParameters.addParam(COLUMN_MODE, mode != null ? mode.getValue() : -1);
			updateParameters.addParam(COLUMN_HASH, hash != null ? hash.getValue() : -1);
			updateParameters.addParam(COLUMN_PADDING, padding != null ? padding.getValue() : -1);
			updateParameters.addParam(COLUMN_ROLE, role != null ? role.getValue() : -1);
			
			new Update().execute(TABLE_NAME, null, updateParameters, 
					getNamedParametersMap(keyUuid, data));
			
			// The result is read again from the table, so it holds all values of the key, not just
			// the updated one.
			returnValue = CryptoParametersSearch.getInstance().lookup(keyUuid);
			
        	debug.exit("klmstoreapi", CLASS_NAME, 
        			"update(String, Parameters)", returnValue);
        	return returnValue;
        }
    
        /**
         * Clears every value of the key at once, whatever its index.
         */
        public void deleteByUuid(String keyUuid) throws TklmDataStoreException {
        	
        	debug.entry("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", new Object[]{keyUuid});
        	
        	NamedParameters filterParams = new NamedParameters();
        	filterParams.addParam(COLUMN_MANAGED_OBJECT_UUID, keyUuid);

        	new Delete().deleteByANDFilter(TABLE_NAME, null, filterParams);
        	
        	debug.exit("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", keyUuid);
        }
    	
    	/**
    	 * Builds the single-row filter from the UUID and the index of the first entry. A null
    	 * index counts as 0, so such an entry matches the row at INDEX_ID 0. An empty Parameters
    	 * makes iter.next() throw NoSuchElementException.
    	 */
    	private NamedParameters getNamedParametersMap(String keyUuid, Parameters attributeValue) {
    		
    		debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, Parameters)");

    		NamedParameters namedParams = new NamedParameters();
        	namedParams.addParam(COLUMN_MANAGED_OBJECT_UUID, keyUuid);
        	
        	int index = 0;
        	Iterator<IndexedAttributeValue> iter = attributeValue.getIterator();
        	IndexedAttributeValue indexedEntry = iter.next(); //There should be only one.
        	Integer tmpIndex = indexedEntry.getIndex();
        	index =  (tmpIndex != null ? tmpIndex : 0 );
        	
        	namedParams.addParam(COLUMN_INDEX, index);
        	
        	debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, Parameters)");

    		return namedParams;
    	}
    	
}
