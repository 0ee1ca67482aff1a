/*
 * Inserts one KMT_KEYSTR_RN row built from a TklmKeyStoreRelation. It maps the object's UUID, key
 * store ID and alias to the column names defined in KeyStoreRelation. The key password is
 * encrypted, and an unset device type is replaced with the UNKNOWN default. create returns the
 * same object it was given.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

@SuppressWarnings("unused")
class KeyStoreRelationFactory {

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static KeyStoreRelationFactory factory = null;
	private static final String CLASS_NAME = KeyStoreRelationFactory.class.getName();
	
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static KeyStoreRelationFactory getInstance(){
		if (factory == null){
			factory = new KeyStoreRelationFactory();
		}
		
		return factory;
	}
	
	public TklmKeyStoreRelation create(TklmKeyStoreRelation tklmKeyStoreRelation)throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(tklmKeyStoreRelation)", new Object[]{tklmKeyStoreRelation}); 
	    Insert insert = new Insert();
	    // All column values are prepared, and any encryption done, before the insert runs.
	    NamedParameters cfp = getNamedParametersMap(tklmKeyStoreRelation);
	    insert.execute(KeyStoreRelation.TABLE_NAME, "", cfp);
	    debug.exit("klmstoreapi", CLASS_NAME, "create(tklmKeyStoreRelation)", tklmKeyStoreRelation); 
	    return tklmKeyStoreRelation;
	}
	
	private NamedParameters getNamedParametersMap(TklmKeyStoreRelation tklmKeyStoreRelation) throws TklmDataStoreException{
		debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(tklmKeyStoreRelation)", new Object[]{tklmKeyStoreRelation}); 
		NamedParameters cfp  = new NamedParameters();
		cfp.addParam(KeyStoreRelation.COLUMN_KEYGUID, tklmKeyStoreRelation.getUuid());
		cfp.addParam(KeyStoreRelation.COLUMN_KEYSTOREID, tklmKeyStoreRelation.getKeyStoreId());
		cfp.addParam(KeyStoreRelation.COLUMN_ALIAS, tklmKeyStoreRelation.getAlias());
		String pwd = tklmKeyStoreRelation.getPassword();
		String encPwd = null;
		
		// With no password the KEYPASSWORD column is left out of the insert entirely. An
		// encryption failure becomes a TklmDataStoreException and nothing is inserted.
		if( pwd != null ){
			try {
				encPwd = EncryptionManager.getInstance().encrypt(pwd);
			} catch (EncryptionException e) {
				debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(tklmKeyStoreRelation)", e); 
				throw new TklmDataStoreException(e);
			}
			cfp.addParam(KeyStoreRelation.COLUMN_KEYPASSWORD, encPwd);
		}
		int deviceType = tklmKeyStoreRelation.getDeviceType();
		// -1 marks an unset device type and is stored as the ordinal of UNKNOWN. Any other value,
		// including other negatives, is stored unchanged.
		if (deviceType == -1) {
			deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
		}
	    cfp.addParam(KeyStoreRelation.COLUMN_DEVICE_TYPE, deviceType);
	    debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(tklmKeyStoreRelation)", cfp); 
		return cfp;
	}

}
