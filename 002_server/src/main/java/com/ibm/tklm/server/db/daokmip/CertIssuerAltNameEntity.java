/*
 * Entry point for the issuer alternative names of a certificate. It names the
 * KMT_KMIP_ATTR_CERTISSUER table and its columns for CertIssuerAltNameFactory and
 * CertIssuerAltNameSearch, and passes create and lookup to them with entry and exit tracing.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.server.db.dao.TklmEntity;

public class CertIssuerAltNameEntity extends TklmEntity {

	// table name
	public static final String TABLE_NAME = "KMT_KMIP_ATTR_CERTISSUER";

	// columns
	public static final String COLUMN_INDEX = "INDEX_ID";
	public static final String COLUMN_ATTR_ALTERNATIVE_NAME = "ALTERNATIVE_NAME";
	/**
	 * The owning object's UUID is stored in the CERT_UUID column; both the factory and the search
	 * filter on it.
	 */
	public static final String COLUMN_MANAGED_OBJECT_UUID = "CERT_UUID";

	private static final String CLASS_NAME = CertIssuerAltNameEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Created lazily on the first getInstance call; later calls return the same instance.
	 */
	private static CertIssuerAltNameEntity theInstance = null;

	private CertIssuerAltNameEntity() {
	}

	public static CertIssuerAltNameEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CertIssuerAltNameEntity();
		}
		return theInstance;
	}

	/**
	 * Returns whatever the factory returns: null for a null entity, otherwise the same Issuer
	 * passed in.
	 */
	public Issuer create(String uuid, Issuer entity)
			throws TklmDataStoreException {
		final String theMethodName = "create(String, Issuer)";
		debug.entry("klmstoreapi", CLASS_NAME, theMethodName, new Object[]{uuid, entity});

		Issuer retIssuer = CertIssuerAltNameFactory.getInstance()
				.create(uuid, entity);
		debug.exit("klmstoreapi", CLASS_NAME, theMethodName, retIssuer);
		return retIssuer;
	}

	public Issuer lookup(String managedObjectUuid)
			throws TklmDataStoreException {
		final String theMethodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, theMethodName, new Object[] { managedObjectUuid });
		Issuer attr = CertIssuerAltNameSearch.getInstance().lookup(managedObjectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, theMethodName, attr);
		return attr;
	}

}
