package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;

/**
 * Base of the entity classes. Each entity answers lookup, searchByName and searchAll with its own
 * value types where it has them; create and update of a key store belong to the key store entity.
 */
public abstract class TklmEntity {

	public Object create(KLMKeyStore keyStore) throws TklmDataStoreException {
		throw new UnsupportedOperationException();
	}

	public Object update(KLMKeyStore keyStore) throws TklmDataStoreException {
		throw new UnsupportedOperationException();
	}

	public Object lookup(String uuid) throws TklmDataStoreException {
		throw new UnsupportedOperationException();
	}

	public Object searchByName(String name) throws TklmDataStoreException {
		throw new UnsupportedOperationException();
	}

	Object searchAll() throws TklmDataStoreException {
		throw new UnsupportedOperationException();
	}
}
