/*
 * Creates and stores a new key. The attribute form sorts a KMIP attribute array into a KLMKey with
 * KmipKeyEntity.SortAttributes and passes it to the key form. The key form saves the main record
 * through KeyMetaDataEntity and copies the UUID and version it assigns onto the caller's key. It
 * then writes the multi-valued attributes through KmipEntityUtils, after the UUID is already set.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

/*************************************************************
 *
 * Factory to create Key object.
 *
 *************************************************************/
class KmipKeyFactory {
	
	private static KmipKeyFactory factory = null;
	private static final String className = KmipKeyFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static KmipKeyFactory getInstance() {
		if( factory == null ) {
			factory = new KmipKeyFactory();
		}
		return factory;
	}
	
	/**
	 * The sorter's invalid attribute is not consulted here, so any unrecognised attribute is left
	 * out of the stored key.
	 */
	KLMKey create(Attribute[] attributes) throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "create(Attribute[])", attributes );
		KmipKeyEntity.SortAttributes regroup = new KmipKeyEntity.SortAttributes();
		regroup.process(attributes);
		return create(regroup.getKey());
	}
	
	KLMKey create(KLMKey key) throws TklmDataStoreException {
		debug.entry("klmstoreapi", className, "create(KMIPKey)", new Object[]{key});
		if( key == null ) {
			return null;
		}

		// Of the store's returned copy, only the UUID and version are used, and the caller's key
		// object is what gets returned.
		KLMKey daoKey = KeyMetaDataEntity.getInstance().create(key);
		key.setUUID(daoKey.getUUID());
		key.setVersion(daoKey.getVersion());
		
		KmipEntityUtils.createMultivaluedAttributes(key);

		return key;
	}
		
}
