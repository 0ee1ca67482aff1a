package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * Digest entity bean.
 *
 */
public class DigestEntity extends TklmEntity {
	
	/**
	 * Singleton access to KMT_KMIP_ATTR_DIGEST. Creation and lookup go through DigestFactory and
	 * DigestSearch; update and delete write the table directly.
	 */
	public static final String TABLE_NAME = "KMT_KMIP_ATTR_DIGEST";

    public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";

    public static final String COLUMN_HASHING_ALGORITHM = "HASHING_ALGORITHM";

    public static final String COLUMN_DIGEST_VALUE = "DIGEST_VALUE";
    
    public static final String COLUMN_INDEX = "INDEX_ID";
    
    public static final String COLUMN_KEY_FORMAT = "KEY_FORMAT";

    private static final String CLASS_NAME = DigestEntity.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static DigestEntity theInstance = null;
	
	// ==================
	// constructor(s)
	//===================
	private DigestEntity() {
	}
	// ====================
	// Public method(s)
	// ====================

	/**
	 * @return the singleton instance for this class
	 */
	public static DigestEntity getInstance() {
		if (theInstance == null) {
			theInstance = new DigestEntity();
		}
		return theInstance;
	}
	
    /**
     * Add the digest in the database.
     * 
     * @param uuid
     *            the UUID for the digest
     * @param v
     *            the digest
     * @return a digest object if the operation is successful 
     * @throws TklmDataStoreException
     *             if the digest cannot be stored
     */
    public Digest create(String uuid, Digest v) throws TklmDataStoreException {
            debug.entry("klmstoreapi", CLASS_NAME,
                            "create(String, Digest)", new Object[] { uuid, v });
            
            Digest digest = DigestFactory.getInstance().create(uuid, v);
            
            debug.exit("klmstoreapi", CLASS_NAME,
            				"create(String, Digest)", digest );
            
            return digest;
    }
    
	public Digest lookup(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)",
				new Object[] { uuid });

		Digest digest = DigestSearch.getInstance().lookup(uuid);

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)",
				digest );

		return digest;
	}
	
	/**
	 * Delete the entry of the given digest, matched by uuid and the index
	 * of its first value.
	 * 
	 * @param id
	 *            the UUID for the digest
	 * @param digest
	 *            the Digest value
	 * @throws TklmDataStoreException
	 */
	public void delete(String id, Digest digest) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "delete(String, Digest)", new Object[] {
						id, digest });
		// UID has to be matched
		NamedParameters namedParameters = getNamedParametersMap(id, digest);

		// delete the digest entry value
		Delete delete = new Delete();
		// Only the row with this uuid and the first entry's index is removed; other digests of the
		// object stay.
		delete.deleteByANDFilter(TABLE_NAME, null, namedParameters);

		debug.exit("klmstoreapi", CLASS_NAME, "delete(String, Digest)");
	}
	
	public Digest update(String uuid, Digest digest) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "update(String, Digest)", new Object[] {
						uuid, digest });
		Digest key = null;
		
		// build the named parameters
		NamedParameters parameters = new NamedParameters();

		// Only the first entry is written. It goes to the row matched by uuid and that entry's own
		// index, so the digest must carry the index it was stored under. The bytes are stored as
		// hex text, as DigestFactory does.
		Digest.DigestValue dvo = (Digest.DigestValue) digest.getEntryAt(0).getAVI();

		// add parameters
		parameters.addParam(COLUMN_DIGEST_VALUE, Digest.toHexString(dvo.getDigest()));
		parameters.addParam(COLUMN_HASHING_ALGORITHM, dvo.getValue());
		parameters.addParam(COLUMN_KEY_FORMAT, dvo.getFormat());

		// update multi-valued attribute
		Update update = new Update();
		update.execute(TABLE_NAME, null, parameters, getNamedParametersMap(uuid, digest));
		// Returns what the table now holds for the uuid, read fresh, not the argument.
		key = DigestSearch.getInstance().lookup(uuid); 

		debug.exit("klmstoreapi", CLASS_NAME, "update(String, Digest)", key );
		
		return key;
	}

	public void deleteByUuid(String pUuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "deleteByUuid(String)",
				new Object[] { pUuid });
		
		NamedParameters nps = new NamedParameters();
		nps.addParam(COLUMN_MANAGED_OBJECT_UUID, pUuid);
		// Removes every digest row of the object.
		new Delete().deleteByANDFilter(TABLE_NAME, null, nps);

		debug.exit("klmstoreapi", CLASS_NAME, "deleteByUuid(String)", pUuid);
	}	
	
	private NamedParameters getNamedParametersMap(String uuid,  Digest digest) {

		debug.entry("klmstoreapi", CLASS_NAME,
				"getNamedParametersMap(String, Digest)");

		NamedParameters nps = new NamedParameters();

        nps.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);

        // get iterate over digest
        Iterator<IndexedAttributeValue> iter = digest.getIterator();
        // Requires at least one entry; a missing index is matched as 0.
        int idx = 0;
        // get first element
        Object o = iter.next();
        IndexedAttributeValue iav = (IndexedAttributeValue) o;
        Integer index = iav.getIndex();
        if (index != null) {
        	idx = index;
        }
        nps.addParam(COLUMN_INDEX, idx);
        debug.exit("klmstoreapi", CLASS_NAME,
                "getNamedParametersMap(String, Digest)");

		return nps;
	}

}
