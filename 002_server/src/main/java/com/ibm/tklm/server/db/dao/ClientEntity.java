/*
 * Creates, deletes, looks up and lists KLMClient records in the KMT_CLIENT table through one
 * shared instance. Creation is delegated to ClientFactory and reads to ClientSearch, while
 * deletion runs here through Delete. Null or out-of-range arguments are caught before any database
 * call. The public column-name constants are the names ClientFactory uses to build insert
 * parameters.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

import java.util.Collection;

public class ClientEntity extends TklmEntity {
	
	
	private static final String className = com.ibm.tklm.server.db.dao.ClientEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public static final String TABLE_NAME = "KMT_CLIENT";
	public static final String COLUMN_IP_HOSTNAME = "IP_HOSTNAME";
	public static final String COLUMN_PORT = "PORT";
	public static final String COLUMN_PRI_EMAIL = "PRI_EMAIL";
	public static final String COLUMN_PRI_PHONE = "PRI_PHONE";
	public static final String COLUMN_BKUP_PHONE = "BKUP_PHONE";
	public static final String COLUMN_BKUP_EMAIL = "BKUP_EMAIL";
	public static final String COLUMN_CAPABILITIES = "CAPABILITIES";
	public static final String COLUMN_MECHANISMS = "MECHANISMS";
	public static final String COLUMN_INFO = "INFO";
	public static final String COLUMN_CRYPTO_USAGE = "CRYPTO_USAGE";
	public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_DEV_TYPE_UUID = "DEV_TYPE_UUID";

	/**
	 * Generic extra columns filled from the client's additional-info fields one to five.
	 */
	public static final String COLUMN_ADD_COL_1 = "ADD_COL_1";
	public static final String COLUMN_ADD_COL_2 = "ADD_COL_2";
	public static final String COLUMN_ADD_COL_3 = "ADD_COL_3";
	public static final String COLUMN_ADD_COL_4 = "ADD_COL_4";
	public static final String COLUMN_ADD_COL_5 = "ADD_COL_5";

	
	private static ClientEntity theInstance = null;

	/**
	 * Lazily creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static ClientEntity getInstance() {
		if (theInstance == null) {
			theInstance = new ClientEntity();
		}
		return theInstance;
	}


	private ClientEntity() {
	}

	/**
	 * Returns what ClientFactory.create returns: the same client object with its generated UUID
	 * filled in.
	 */
	public KLMClient create(KLMClient klm) throws TklmDataStoreException {
		String methodName = "create(KLMClient)";
		debug.entry("klmstoreapi", className, methodName, klm != null? new Object[] { klm } : new Object[] {"null"});
		KLMClient c = ClientFactory.getInstance().create(klm);
		debug.exit("klmstoreapi", className, methodName, new Object[] { c });
		return c;
	}

	public void delete(String uuid) throws TklmDataStoreException {
		String methodName = "delete(uuid)";
		debug.entry("klmstoreapi", className, methodName, new Object[] { uuid });

		// A null UUID returns quietly, whereas an unknown non-null UUID raises an error below.
		if (uuid == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return;
		}
		Delete d = new Delete();
		// Deletes by the UUID column. Zero affected rows means no such client, reported as
		// ObjectDoesNotExistException with the CLIENT object type.
		if (d.delete(TABLE_NAME, "", "UUID", uuid) == 0) {
			ObjectDoesNotExistException odee = new ObjectDoesNotExistException();
			odee.setObjectUUID(uuid);
			odee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CLIENT);
			throw odee;
		}
		debug.exit("klmstoreapi", className, methodName);
	}
	
	public KLMClient lookup(String uuid) throws TklmDataStoreException {
		String methodName = "lookup(uuid)";
		debug.entry("klmapi", className, methodName, new Object[] { uuid });
		// A null UUID yields null without querying.
		if (uuid == null) {
			debug.exit("klmapi", className, methodName, null);
			return null;
		}
		KLMClient client =  ClientSearch.getInstance().lookup(uuid);
		debug.exit("klmapi", className, methodName, client);
		return client;
	}
	
	public KLMClient lookup(String host, int port) throws TklmDataStoreException {
		String methodName = "lookup(ip,port)";
		debug.entry("klmapi", className, methodName, new Object[] { host, Integer.valueOf(port) });
		// A null host or negative port yields null without a query; port 0 is passed through.
		if (host == null || port < 0) {
			debug.exit("klmapi", className, methodName, null);
			return null;
		}
		KLMClient client =  ClientSearch.getInstance().lookup(host, port);
		debug.exit("klmapi", className, methodName, client);
		return client;		
	}
	
	public Collection<KLMClient> getAll() throws TklmDataStoreException {
		String methodName = "getAll()";
		debug.entry("klmapi", className, methodName);
		Collection<KLMClient> clients = ClientSearch.getInstance().getAll();
		debug.exit("klmapi", className, methodName);
		return clients;
	}
	
	/**
	 * startRow and pageSize go to ClientSearch unchecked, so their meaning and limits are set
	 * there.
	 */
	public Collection<KLMClient> getAll(int startRow, int pageSize) throws TklmDataStoreException {
		String methodName = "getAll(offset,count)";
		debug.entry("klmapi", className, methodName);
		Collection<KLMClient> clients = ClientSearch.getInstance().getAll(startRow, pageSize);
		debug.exit("klmapi", className, methodName);
		return clients;
	}
	
	public Collection<KLMClient> searchClient(KLMClient client) throws TklmDataStoreException {
		String methodName = "searchClient(client)";
		debug.entry("klmapi", className, methodName);
		Collection<KLMClient> clients = ClientSearch.getInstance().search(client);
		debug.exit("klmapi", className, methodName);
		return clients;
	}

	
}
