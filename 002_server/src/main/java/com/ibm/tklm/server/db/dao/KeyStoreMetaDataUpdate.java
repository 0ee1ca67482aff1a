/*
 * Updates one key store's metadata row in KMT_KEYSTR using an optimistic version check. update
 * rejects a negative version and loads the stored row through KeyStoreMetaDataSearch. It then
 * refuses the change if the stored version is newer than the caller's. Otherwise it writes the
 * caller's non-null fields, with the password encrypted, and a version one higher than the stored
 * one, filtered on the UUID. Finally it copies the new version back into the caller's object. The
 * single instance is created lazily by getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

@SuppressWarnings("unused")
class KeyStoreMetaDataUpdate{
	private KMSDebug debug = KMSDebug.getDebug();
	public static final String CLASS_NAME = KeyStoreMetaDataUpdate.class.getName();

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static KeyStoreMetaDataUpdate theInstance = null;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private KeyStoreMetaDataUpdate(){}
	
	public static KeyStoreMetaDataUpdate getInstance(){
		if(theInstance == null){
			theInstance = new KeyStoreMetaDataUpdate();
		}
		return theInstance;
	}


 /**
  * Update
  * Update the KMT_KEYSTR row with the given uuid from the changed fields of the key store and bump its version
  *
  * @Parameter String, KLMKeyStore
  * 
  * @Exception TklmDataStoreException
  */
	public void update(String uuid, KLMKeyStore keyStore) throws TklmDataStoreException
	{
		final String methodName = "update(String, KLMKeyStore)";
		// Null arguments end the call quietly: nothing is written and no exception is thrown.
		if ( (keyStore==null)||(  uuid == null ) ){
			debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { "Null parameters"});
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			return;
		}
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid, keyStore.toString()});
		int requestedVersion = keyStore.getVersion();
		// A negative version is rejected before any database access.
		if (requestedVersion < 0) {
			InvalidVersionException ex = new InvalidVersionException();
			ex.setVersion(requestedVersion);
			throw ex;
		}
		KLMKeyStore existingKeyStore = lookupKeyStoreForUpdate(uuid);
		if (existingKeyStore==null) {
			ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
			ex.setObjectUUID(uuid);
			ex.setObjectName(keyStore.getKeyStoreName());
			ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
			throw ex;
		}
		int existingVersion = existingKeyStore.getVersion();
		// A stored version above the requested one means someone else updated first. Stored 5 and
		// requested 4 throws. Requested 5 or higher passes.
		if (existingVersion > requestedVersion) {
			ConcurrentUpdateException ex = new ConcurrentUpdateException();
			ex.setVersionInStore(existingVersion);
			ex.setVersionInUpdateRequest(requestedVersion);
			throw ex;
		}
		// Filter values: only the row whose UUID matches is updated.
		NamedParameters cfp = new NamedParameters();
		cfp.addParam("UUID", uuid);
    	
    	NamedParameters vp = detectChanges(keyStore);
    	// The new version comes from the stored version, not the requested one. Stored 5 and
    	// requested 7 writes 6.
    	int newVersion = existingVersion +1;
    	vp.addParam("VERSION", newVersion);
    	Update update = new Update();
    	update.execute("KMT_KEYSTR", "", vp, cfp);
    	// The caller's object gets the written version, so it can be passed straight into the next
    	// update.
    	keyStore.setVersion(newVersion);
    	debug.exit("klmstoreapi", CLASS_NAME, methodName);
    	
	}
	
    /**
     * Collects only the non-null location, password and name, so a null field keeps its stored
     * value.
     */
    private NamedParameters detectChanges(KLMKeyStore keyStore) throws TklmDataStoreException{
		final String methodName = "detectChanges(KLMKeyStore)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object []{keyStore.toString()});    
    	NamedParameters parameters = new NamedParameters();

		if( keyStore.getKeyStoreLocation() != null ){
			parameters.addParam("KEYSTORELOCATION", keyStore.getKeyStoreLocation());
		}
		if( keyStore.getKeyStorePwd() != null ){
			// The password is encrypted before it reaches the parameters. An encryption failure
			// becomes a TklmDataStoreException and nothing is written.
			String keyStorePwd = String.valueOf(keyStore.getKeyStorePwd());
			String encryptedPwd = null;
			try{
				encryptedPwd = EncryptionManager.getInstance().encrypt(keyStorePwd);
			}catch(EncryptionException e){ 
				debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
				throw new TklmDataStoreException(e);
			}
			parameters.addParam("KEYSTOREPWD", encryptedPwd);
		}
		if( keyStore.getKeyStoreName() != null ){
			parameters.addParam("KEYSTORENAME", keyStore.getKeyStoreName());
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
    	return parameters;
    }

    
	/**
	 * Returns null when no key store has this UUID, which update turns into
	 * ObjectDoesNotExistException.
	 */
	private KLMKeyStore lookupKeyStoreForUpdate(String uuid)throws TklmDataStoreException{
		final String methodName = "lookupKeyStoreForUpdate(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid});
		KLMKeyStore ks = KeyStoreMetaDataSearch.getInstance().lookupForUpdate(uuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, (ks==null) ? null : "keystore = "+ks.toString());
		return ks;
	}
	
	
}
