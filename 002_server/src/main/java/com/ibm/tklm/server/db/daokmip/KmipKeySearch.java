/*
 * Fetches a stored key by UUID by delegating to KeyMetaDataEntity and tracing entry and exit. It
 * is a lazily created singleton that KmipKeyEntity uses both for direct UUID lookups and for name
 * lookups once the name has been resolved to a UUID.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

/*************************************************************
 *
 * Search methods to retrieve the KLMKey object.
 *
 *************************************************************/
class KmipKeySearch { 

	private static final String CLASS_NAME = KmipKeySearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static KmipKeySearch theInstance = null;

	private KmipKeySearch() {
		// singleton		
	}
	
	public static KmipKeySearch getInstance() {
		if( theInstance == null ) {
			theInstance = new KmipKeySearch();
		}
		return theInstance;
	}
	
	/**
	 * Does no null check of its own; KmipKeyEntity checks uuid before calling.
	 */
	public KLMKey lookupByUuid(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", new Object[]{uuid});
	    KLMKey theKey = KeyMetaDataEntity.getInstance().lookup(uuid);
	    
	    debug.exit("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", theKey );
	    return theKey;
	}

}
