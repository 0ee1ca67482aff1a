/*
 * Provides the data-access operations for rows that link a client UUID to a keycert UUID. Creating
 * a row goes to ClientKeyCertRelationFactory, and the lookups and the count go to
 * ClientKeyCertRelationSearch. Deleting by client UUID runs here, directly through the jdbc Delete
 * helper. The table and column name constants declared here are the keys the other two classes use
 * to build parameter maps and read result columns. A null UUID makes the lookups return null and
 * the count return -1 without querying the database.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.util.Collection;

public class ClientKeyCertRelation {

	/**
	 * Passed as the class tag in every debug entry and exit trace from this class.
	 */
	private static String className = com.ibm.tklm.server.db.dao.ClientKeyCertRelation.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * The factory and search classes use these names both as insert and filter parameter keys and
	 * as ResultSet column labels, so each must match the real column name exactly.
	 */
	public static final String TABLE_NAME = "KMT_CLIENT_KEY_CERT_LIST";
	public static final String COLUMN_CLIENT_UUID = "CLIENT_UUID";
	public static final String COLUMN_KEYCERT_UUID = "KEYCERT_UUID";
	public static final String COLUMN_KEYCERT_HASH = "KEYCERT_HASH";
	public static final String COLUMN_ADD_COL_1 = "ADD_COL_1";
	public static final String COLUMN_ADD_COL_2 = "ADD_COL_2";
	private static ClientKeyCertRelation theInstance = null;

	/**
	 * Get an instance of the ClientKeyCertRelation class.
	 * 
	 * @return
	 */
	public static ClientKeyCertRelation getInstance() {
		// Built on the first call; every later call returns that same object.
		if (theInstance == null) {
			theInstance = new ClientKeyCertRelation();
		}
		return theInstance;
	}

	/**
	 * Creates the mapping of the client to keycert in the DB
	 * 
	 * @param klmClientKeyCertRelation
	 * @throws TklmDataStoreException
	 */
	public KLMClientKeyCertRelation create(KLMClientKeyCertRelation klmClientKeyCertRelation) throws TklmDataStoreException {
		final String METHODNAME = "create(klmClientKeyCertRelation)";
		// A null argument is traced as the string "null", so the trace array always holds one
		// element.
		debug.entry("klmstoreapi", className, METHODNAME, (klmClientKeyCertRelation != null ? new Object[] { klmClientKeyCertRelation } : new Object[] { "null" }));

		// create data
		KLMClientKeyCertRelation cccr = ClientKeyCertRelationFactory.getInstance().create(klmClientKeyCertRelation);
		// The factory returns the same object it was given, so callers get back their own instance
		// once the row is inserted.
		debug.exit("klmstoreapi", className, METHODNAME, new Object[] { cccr });
		return cccr;

	}

	/**
	 * Searches the DB for all keycert relations of this client.
	 * 
	 * @param aClientUUID
	 * @return Collection of the relations
	 * @throws TklmDataStoreException
	 */
	public Collection<KLMClientKeyCertRelation> searchByClient(String aClientUUID) throws TklmDataStoreException {
		final String METHODNAME = " searchByClient(clientUUID)";

		debug.entry("klmapi", className, METHODNAME);
		// A null UUID gives null, not an empty collection, so callers must test for null as well
		// as for an empty result.
		if (aClientUUID == null) {
			debug.exit("klmapi", className, METHODNAME, null);
			return null;
		}
		// The search builds a new list, which is empty when the client has no relations.
		Collection<KLMClientKeyCertRelation> clientList = ClientKeyCertRelationSearch.getInstance().searchByClient(aClientUUID);
		debug.exit("klmapi", className, METHODNAME);
		return clientList;
	}

	/**
	 * Searches the DB for all client relations of this keycert.
	 * 
	 * @param aKeyCertUUID
	 * @return Collection of the relations
	 * @throws TklmDataStoreException
	 */
	public Collection<KLMClientKeyCertRelation> searchByKeyCert(String aKeyCertUUID) throws TklmDataStoreException {
		final String METHODNAME = " searchByKeyCert(keyCertUUID)";

		debug.entry("klmapi", className, METHODNAME);
		if (aKeyCertUUID == null) {
			debug.exit("klmapi", className, METHODNAME, null);
			return null;
		}
		Collection<KLMClientKeyCertRelation> clientKeyCertlist = ClientKeyCertRelationSearch.getInstance().searchByKeyCert(aKeyCertUUID);
		debug.exit("klmapi", className, METHODNAME);
		return clientKeyCertlist;
	}

	/**
	 * Counts the clients related to the given keycert.
	 * 
	 * @param aKeyCertUUID
	 * @return number of clients, or -1 if no UUID is given
	 * @throws TklmDataStoreException
	 */
	public int getClientCount(String aKeyCertUUID) throws TklmDataStoreException {
		final String METHODNAME = " getClientCoun(keyCertUUID)";

		debug.entry("klmapi", className, METHODNAME);

		// -1 marks "no UUID given", so it can be told apart from a real count of zero.
		if (aKeyCertUUID == null) {
			debug.exit("klmapi", className, METHODNAME, null);
			return -1;
		}

		// The result is the COUNT(*) of rows whose KEYCERT_UUID equals the argument.
		return ClientKeyCertRelationSearch.getInstance().getClientCount(aKeyCertUUID);
	}

	/**
	 * delete
	 * 
	 * @param aUUID the client UUID
	 * @throws TklmDataStoreException
	 */
	public void delete(String aUUID) throws TklmDataStoreException {
		final String METHODNAME = "delete(clientUUID)";
		debug.entry("klmstoreapi", className, METHODNAME, new Object[] { aUUID });

		// A null UUID returns quietly without touching the table or throwing.
		if (aUUID == null) {
			debug.exit("klmstoreapi", className, METHODNAME, "Null Parameters");
			return;
		}

		Delete d = new Delete();
		// One statement removes every relation row for this client, and rows is the number
		// removed. For example, a client linked to three keycerts gives 3.
		int rows = d.delete(TABLE_NAME, "", COLUMN_CLIENT_UUID, aUUID);
		// Zero rows means the client had no relations. This is reported as
		// ObjectDoesNotExistException carrying the UUID and the CLIENTKEYCERT type, rather than as
		// a silent success.
		if (rows == 0) {
			ObjectDoesNotExistException de = new ObjectDoesNotExistException();
			de.setObjectUUID(aUUID);
			de.setObjectType(TklmDataStoreException.OBJECT_TYPE.CLIENTKEYCERT);
			throw de;
		}

		debug.exit("klmstoreapi", className, METHODNAME);

	}

	/**
	 * Query by example. Each non-null field of the given relation becomes an equality filter, and
	 * the filters are joined with AND. Unlike the UUID searches, there is no null check on the
	 * argument here.
	 */
	public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(KLMClientKeyCertRelation klmClientKeyCertRelation) throws TklmDataStoreException {
		final String METHODNAME = "searchClientKeyCertRelation(clientKeyCertRelation)";
		debug.entry("klmapi", className, METHODNAME);
		Collection<KLMClientKeyCertRelation> clientKeyCertRelationList = ClientKeyCertRelationSearch.getInstance().search(klmClientKeyCertRelation);
		debug.exit("klmapi", className, METHODNAME);
		return clientKeyCertRelationList;
	}

}
