/*
 * Writes changes to an existing key in two steps: first the main key record through
 * KeyMetaDataEntity, addressed by the key's UUID, then the multi-valued attributes through
 * KmipEntityUtils. KmipKeyEntity makes sure the key carries a UUID before calling.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

/*************************************************************
 *
 * Updates for the KLMKey object.
 *
 *************************************************************/
class KmipKeyUpdate {
	
	private final KMSDebug debug = KMSDebug.getDebug();
	public static final String className = KmipKeyUpdate.class.getName();
	private static KmipKeyUpdate theInstance = null;

	private KmipKeyUpdate() {
		// singleton
				
	}
	
	public static KmipKeyUpdate getInstance() {
		if( theInstance == null ) {
			theInstance = new KmipKeyUpdate();
		}
		return theInstance;
	}
	
	/**
	 * Returns the same key object it received, not a re-read copy. A null key throws
	 * NullPointerException here.
	 */
	public KLMKey update(KLMKey key) throws TklmDataStoreException {
		updateMainTable(key.getUUID(), key);
		KmipEntityUtils.updateMultivaluedAttributes(key);

		return key;		
	}
	
	
	/**
	 * The trace call runs aKey.toString() before the update, so a null aKey fails here with
	 * NullPointerException.
	 */
	public void updateMainTable(String uuid, KLMKey aKey) throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "updateMainTable(String, KLMKey)", new Object[]{uuid, aKey.toString()});
		KeyMetaDataEntity.getInstance().update(uuid, aKey);
		debug.exit("klmstoreapi", className, "updateMainTable(String, KLMKey)");
	}	
	
}
