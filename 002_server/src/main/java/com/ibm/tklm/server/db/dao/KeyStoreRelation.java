/*
 * Data access for KMT_KEYSTR_RN, the rows that tie a key UUID and alias to a key store. Inserts go
 * through KeyStoreRelationFactory. The alias-based deletes first resolve the key store name to its
 * UUID through KeyStoreMetaDataEntity and then delete rows that match every given column. Other
 * calls delete by key UUID alone, count rows by alias, or pass a key-ID lookup on to
 * KeyStoreRelationSearch.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.sql.ResultSet;
import java.sql.SQLException;

@SuppressWarnings("unused")
public class KeyStoreRelation {

	/**
	 * Table and column names, also used by KeyStoreRelationFactory when it builds inserts.
	 */
	public static final String TABLE_NAME = "KMT_KEYSTR_RN";
	public static final String COLUMN_KEYGUID = "UUID";
	public static final String COLUMN_KEYSTOREID = "KEYSTOREID";
	public static final String COLUMN_ALIAS = "ALIAS";
	public static final String COLUMN_KEYPASSWORD = "KEYPASSWORD";
	public static final String COLUMN_DEVICE_TYPE = "DEVICE_TYPE_ID";

	private static final String CLASS_NAME = KeyStoreRelation.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public KeyStoreRelation() {
	}

	/**
	 * The insert, including password encryption and the device-type default, is done by the
	 * factory. This method only logs around it.
	 */
	public TklmKeyStoreRelation create( TklmKeyStoreRelation keyStoreRelation) throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(tklmKeyStoreRelation)", new Object[]{keyStoreRelation}); 
		KeyStoreRelationFactory factory = KeyStoreRelationFactory.getInstance();
		TklmKeyStoreRelation keyStoreRelation1 = factory.create( keyStoreRelation);
		debug.exit("klmstoreapi", CLASS_NAME, "create(tklmKeyStoreRelation)", keyStoreRelation1); 
		return keyStoreRelation1;
	}

	public void delete(String alias, String keystoreName) throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException {
		final String methodName = "delete(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{alias, keystoreName}); 
		// Either argument null returns without deleting anything.
		if ((alias == null) || (keystoreName == null)) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters"); 
			return;
		}
		KLMKeyStore klmKeyStore = KeyStoreMetaDataEntity.getInstance().searchByName(keystoreName);
		// An unknown key store name throws before any delete is tried.
		if(null == klmKeyStore){
    		ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
    		ex.setObjectName(keystoreName);
    		ex.setObjectType(com.ibm.tklm.common.exception.db.dao.TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
    		throw ex;
    	}
		Delete dlt = new Delete();
		// Matches on key store UUID and alias together. This removes every row with that pair,
		// whatever its key UUID, and the count is only logged.
		int count = dlt.deleteByANDFilter(TABLE_NAME, "", getNamedParametersMap(klmKeyStore.getKeyStoreUuid(), alias));
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "count="+count); 
	}

	public void delete(String alias, String keystoreName, String keyGuid) throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException {
		final String methodName = "delete(String, String, String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{alias, keystoreName, keyGuid}); 
		if ((alias == null || keystoreName == null)) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters"); 
			return;
		}
		KLMKeyStore klmKeyStore = KeyStoreMetaDataEntity.getInstance().searchByName(keystoreName);
		if(null == klmKeyStore){
    		ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
    		ex.setObjectName(keystoreName);
    		ex.setObjectType(com.ibm.tklm.common.exception.db.dao.TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
    		throw ex;
    	}
		Delete dlt = new Delete();
		
		NamedParameters cfp = new NamedParameters();
		// Same as the two-argument delete, with the key UUID added as a third AND condition so
		// only that key's row goes.
		cfp.addParam(COLUMN_KEYSTOREID, klmKeyStore.getKeyStoreUuid());
		cfp.addParam(COLUMN_ALIAS, alias);
		cfp.addParam(COLUMN_KEYGUID, keyGuid);
		int count = dlt.deleteByANDFilter(TABLE_NAME, "", cfp);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "count="+count); 
	}
	
	/**
	 * Removes every relation row for this key UUID, across all key stores.
	 */
	public void delete(String uuid) throws TklmDataStoreException{
		final String methodName = "delete(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid}); 
		if (uuid == null ) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters"); 
			return;
		}
		Delete dlt = new Delete();
		int count = dlt.delete(TABLE_NAME, "","UUID", uuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "count="+count); 
		return;
		
	}

	/**
	 * Builds the key store ID plus alias filter used by the two-argument delete.
	 */
	private NamedParameters getNamedParametersMap( String keyStoreUuid, String alias){
		debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, String)"); 
		NamedParameters cfp = new NamedParameters();
		cfp.addParam(COLUMN_KEYSTOREID, keyStoreUuid);
		cfp.addParam(COLUMN_ALIAS, alias);
		debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(String, String)"); 
		return cfp;
	}

	public TklmKeyStoreRelation[] lookupByKeyStoreId(String keyStoreId) throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException {

		return null;
	}

	public TklmKeyStoreRelation searchByAliasAndId(String dsAlias, String keyStoreId) throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException {
		return null;
	}

	/**
	 * Counts rows with this alias across all key stores by stepping through the result set one row
	 * at a time. A null alias returns 0 without a query.
	 */
	public int getCountByAlias(String alias) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "getCountByAlias(String)"); 
		if (alias == null) {
			debug.exit("klmstoreapi", CLASS_NAME, "getCountByAlias(String)", "keyAlias is null;returning 0"); 
			return 0;
		}

		NamedParameters cfp = new NamedParameters();
		cfp.addParam(COLUMN_ALIAS, alias);
		
		ResultSet resultSet = null;

		Search search = new Search();
		
		int counter = 0;
		resultSet = search.searchByANDFilter(TABLE_NAME, "", cfp);
		try {
			while (resultSet.next()) {
				counter++;
			}
		} catch (SQLException e) {
	          // SQL errors during iteration are passed to the shared handler.
	          Utils.defaultSqlExceptionHandler(CLASS_NAME,"getCountByAlias(String)",e);

		}finally{
			 // The result set is closed whether or not counting succeeded. A failure while closing
			 // is ignored.
			 try{
				if(resultSet != null){resultSet.close();}
			 }catch(SQLException e){}
		 }
		debug.exit("klmstoreapi", CLASS_NAME, "getCountByAlias(String)", "count="+counter); 
		return counter;

	}
	
	/**
	 * Returns whatever KeyStoreRelationSearch finds for the key ID.
	 */
	public TklmKeyStoreRelation[] lookupKeyId(String keyId) throws TklmDataStoreException {
        return KeyStoreRelationSearch.getInstance().searchByKeyId(keyId);		
	}
}
