/*
 * Entry point for the subject alternative names of a certificate. It names the
 * KMT_KMIP_ATTR_CERTSUBJECT table and its columns for CertSubjectAltNameFactory and
 * CertSubjectAltNameSearch, and passes create and lookup to them with entry and exit tracing.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.server.db.dao.TklmEntity;

public class CertSubjectAltNameEntity extends TklmEntity {

	// table name
	public static final String TABLE_NAME = "KMT_KMIP_ATTR_CERTSUBJECT";

	// columns
	public static final String COLUMN_INDEX = "INDEX_ID";
	public static final String COLUMN_ATTR_ALTERNATIVE_NAME = "ALTERNATIVE_NAME";
	/**
	 * The owning object's UUID is stored in the CERT_UUID column; both the factory and the search
	 * filter on it.
	 */
	public static final String COLUMN_MANAGED_OBJECT_UUID = "CERT_UUID";

	private static final String CLASS_NAME = CertSubjectAltNameEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Created lazily on the first getInstance call; later calls return the same instance.
	 */
	private static CertSubjectAltNameEntity theInstance = null;

	private CertSubjectAltNameEntity() {
	}

	public static CertSubjectAltNameEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CertSubjectAltNameEntity();
		}
		return theInstance;
	}

	/**
	 * Returns whatever the factory returns: null for a null entity, otherwise the same Subject
	 * passed in.
	 */
	public Subject create(String uuid, Subject entity)
			throws TklmDataStoreException {
		final String theMethodName = "create(String, Subject)";
		debug.entry("klmstoreapi", CLASS_NAME, theMethodName, new Object[]{uuid, entity});

		Subject retSubject = CertSubjectAltNameFactory.getInstance()
				.create(uuid, entity);
		debug.exit("klmstoreapi", CLASS_NAME, theMethodName, retSubject);
		return retSubject;
	}

	public Subject lookup(String managedObjectUuid)
			throws TklmDataStoreException {
		final String theMethodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, theMethodName, new Object[] { managedObjectUuid });
		Subject attr = CertSubjectAltNameSearch.getInstance().lookup(managedObjectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, theMethodName, attr);
		return attr;
	}

}
