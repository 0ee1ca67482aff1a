/*
 * Inserts one client-to-keycert relation row. create turns the value object into a NamedParameters
 * map of column name to value, then passes it with the table name to the jdbc Insert helper. The
 * two UUID columns are always put in the map. The hash and the two additional columns are added
 * only when non-null, so absent values are left out of the insert.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

public class ClientKeyCertRelationFactory {

	/**
	 * Created lazily by getInstance and reused afterward.
	 */
	private static ClientKeyCertRelationFactory factory = null;
	private static final String className = com.ibm.tklm.server.db.dao.ClientKeyCertRelationFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Get an instance of the ClientKeyCertRelationFactory.
	 * 
	 * @return
	 */
	public static ClientKeyCertRelationFactory getInstance() {
		if (factory == null) {
			factory = new ClientKeyCertRelationFactory();
		}
		return factory;
	}

	/**
	 * Package-private, reached through ClientKeyCertRelation.create. The argument must be
	 * non-null, because toString is called on it before the insert. The same object is returned
	 * unchanged.
	 */
	KLMClientKeyCertRelation create(KLMClientKeyCertRelation aCKCR) throws TklmDataStoreException {
		Insert ins = null;
		final String methodName = "create(ClientKeyCertRelation)";

		debug.entry("klmstoreapi", className, methodName, new Object[] { aCKCR.toString() });
		ins = new Insert();
		ins.execute(ClientKeyCertRelation.TABLE_NAME, "", getNamedParametersMap(aCKCR));
		debug.exit("klmstoreapi", className, methodName, aCKCR.toString());
		return aCKCR;
	}

	private NamedParameters getNamedParametersMap(KLMClientKeyCertRelation aCKCR) {
		final String METHODNAME = "getNamedParametersMap(KlmClientKeyCertRelation)";
		debug.entry("klmstoreapi", className, METHODNAME);

		NamedParameters namedParams = new NamedParameters();
		// Both UUIDs are added even when null, unlike the optional columns below.
		namedParams.addParam(ClientKeyCertRelation.COLUMN_CLIENT_UUID, aCKCR.getClientUUID());
		namedParams.addParam(ClientKeyCertRelation.COLUMN_KEYCERT_UUID, aCKCR.getKeyCertUUID());
		if (aCKCR.getKeyCertHash() != null) {
			namedParams.addParam(ClientKeyCertRelation.COLUMN_KEYCERT_HASH, aCKCR.getKeyCertHash());
		}
		if (aCKCR.getAdditionalInfo1() != null) {
			namedParams.addParam(ClientKeyCertRelation.COLUMN_ADD_COL_1, aCKCR.getAdditionalInfo1());
		}
		if (aCKCR.getAdditionalInfo2() != null) {
			namedParams.addParam(ClientKeyCertRelation.COLUMN_ADD_COL_2, aCKCR.getAdditionalInfo2());
		}
		debug.exit("klmstoreapi", className, METHODNAME);
		return namedParams;
	}
}
