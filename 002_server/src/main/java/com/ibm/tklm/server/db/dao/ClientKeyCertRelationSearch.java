/*
 * Reads client-to-keycert relation rows and turns each one into a KLMClientKeyCertRelation. Four
 * queries go through the jdbc Search helper: an AND filter built from a sample object, a lookup by
 * client UUID, a lookup by keycert UUID, and a COUNT(*) by keycert UUID. Each query walks its
 * ResultSet, then closes the statement and the result set in a finally block. processRow sets only
 * the fields whose columns appear in the result, so columns not selected stay null on the object.
 * SQLExceptions, including those raised while closing, go to Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class ClientKeyCertRelationSearch {

	private static final String CLASS_NAME = com.ibm.tklm.server.db.dao.ClientKeyCertRelationSearch.class.getName();
	private KMSDebug debug = KMSDebug.getDebug();
	private static ClientKeyCertRelationSearch theInstance = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private ClientKeyCertRelationSearch() {
		// not allowed - use getInstance()
	}

	/**
	 * Get an instance of the ClientKeyCertRelationSearch class.
	 * 
	 * @return instance of ClientKeyCertRelationSearch the class.
	 */
	public static ClientKeyCertRelationSearch getInstance() {
		if (theInstance == null) {
			theInstance = new ClientKeyCertRelationSearch();
		}
		return theInstance;
	}

	/**
	 * Returns a new list with one object per matching row, empty when nothing matches.
	 */
	public Collection<KLMClientKeyCertRelation> search(KLMClientKeyCertRelation aClientKeyCertRelation) throws TklmDataStoreException {
		final String METHODNAME = "search (clientKeyCertRelation)";
		debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[] { aClientKeyCertRelation });
		NamedParameters namedParams = new NamedParameters();
		// For example, a sample with only clientUUID "c1" and keyCertUUID "k1" set gives two
		// parameters. It then matches only rows where both columns hold those values.
		mapColumnsToFilterParams(aClientKeyCertRelation, namedParams);
		Search search = new Search();
		ResultSet rs = search.searchByANDFilter(ClientKeyCertRelation.TABLE_NAME, "", namedParams);
		Collection<KLMClientKeyCertRelation> searchResults = new ArrayList<KLMClientKeyCertRelation>();
		try {
			while (rs.next()) {
				KLMClientKeyCertRelation cccr = processRow(rs);
				searchResults.add(cccr);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, e);
		} finally {
			try {
				if (rs != null) {
					// Search hands back only the ResultSet, so the statement is reached through
					// it. Both are closed here so neither stays open after the method returns.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException nested) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, nested);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, "search Count = " + searchResults.size());
		return searchResults;
	}

	/**
	 * The query text spells out the table and column names rather than using the constants, so
	 * renaming a constant does not change this query. Its single ? is bound from the one named
	 * parameter.
	 */
	public int getClientCount(String aKeyCertUUID) throws TklmDataStoreException {
		final String METHODNAME = "getClientCount(keyCertUUID)";
		debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[] { aKeyCertUUID });

		Search search = new Search();
		NamedParameters namedParams = new NamedParameters();
		namedParams.addParam(ClientKeyCertRelation.COLUMN_KEYCERT_UUID, aKeyCertUUID);
		String query = "SELECT COUNT(*) FROM KMT_CLIENT_KEY_CERT_LIST WHERE KEYCERT_UUID = ?";
		ResultSet rs = search.executeSQL(query, namedParams);
		int clientCount = 0;
		try {
			// COUNT(*) yields one row, so one next() positions on it, and column 1 holds the
			// count. For example, a keycert linked to two clients gives 2.
			rs.next();
			clientCount = rs.getInt(1);
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException nested) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, nested);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, "ClientCount = " + clientCount);
		return clientCount;
	}

	/**
	 * Matches rows by equality on CLIENT_UUID and builds one relation object per row.
	 */
	public Collection<KLMClientKeyCertRelation> searchByClient(String aClientUUID) throws TklmDataStoreException {
		final String METHODNAME = "searchByClient (clientUUID)";

		debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[] { aClientUUID });
		Search search = new Search();
		ResultSet rs = search.lookup(ClientKeyCertRelation.TABLE_NAME, "", ClientKeyCertRelation.COLUMN_CLIENT_UUID, aClientUUID);

		Collection<KLMClientKeyCertRelation> klmClientKeyCertRelationList = new ArrayList<KLMClientKeyCertRelation>();
		try {
			while (rs.next()) {
				KLMClientKeyCertRelation cccr = processRow(rs);
				klmClientKeyCertRelationList.add(cccr);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException nested) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, nested);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, "ClientKeyCertRelationList Count = " + klmClientKeyCertRelationList.size());
		return klmClientKeyCertRelationList;
	}

	/**
	 * Works the same as searchByClient but matches on KEYCERT_UUID. Its trace name is "lookup
	 * (keyCertUUID)".
	 */
	public Collection<KLMClientKeyCertRelation> searchByKeyCert(String aKeyCertUUID) throws TklmDataStoreException {
		final String METHODNAME = "lookup (keyCertUUID)";

		debug.entry("klmstoreapi", CLASS_NAME, METHODNAME, new Object[] { aKeyCertUUID });
		Search search = new Search();
		ResultSet rs = search.lookup(ClientKeyCertRelation.TABLE_NAME, "", ClientKeyCertRelation.COLUMN_KEYCERT_UUID, aKeyCertUUID);

		Collection<KLMClientKeyCertRelation> klmClientKeyCertRelationList = new ArrayList<KLMClientKeyCertRelation>();
		try {
			while (rs.next()) {
				KLMClientKeyCertRelation cccr = processRow(rs);
				klmClientKeyCertRelationList.add(cccr);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException nested) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, METHODNAME, nested);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, "ClientKeyCertRelationList Count = " + klmClientKeyCertRelationList.size());
		return klmClientKeyCertRelationList;
	}

	/**
	 * Adds one equality filter per non-null field. The hash is added as a byte array, matching how
	 * the factory writes it.
	 */
	private void mapColumnsToFilterParams(KLMClientKeyCertRelation klmClientKeyCertRelation, NamedParameters namedParams) {

		String clientUUID = klmClientKeyCertRelation.getClientUUID();
		if (clientUUID != null) {
			namedParams.addParam(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_CLIENT_UUID, clientUUID);
		}
		String keyCertUUID = klmClientKeyCertRelation.getKeyCertUUID();
		if (keyCertUUID != null) {
			namedParams.addParam(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_KEYCERT_UUID, keyCertUUID);
		}
		byte [] keyCertHash = klmClientKeyCertRelation.getKeyCertHash();
		if (keyCertHash != null) {
			namedParams.addParam(ClientKeyCertRelation.COLUMN_KEYCERT_HASH, keyCertHash);
		}
		String addColumn1 = klmClientKeyCertRelation.getAdditionalInfo1();
		if (addColumn1 != null) {
			namedParams.addParam(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_ADD_COL_1, addColumn1);
		}
		String addColumn2 = klmClientKeyCertRelation.getAdditionalInfo2();
		if (addColumn2 != null) {
			namedParams.addParam(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_ADD_COL_2, addColumn2);
		}

	}

	/**
	 * The set of column names comes from the result set through Utils. Checking it before each
	 * getter avoids asking for a column the query did not select, which JDBC would reject with an
	 * SQLException.
	 */
	private KLMClientKeyCertRelation processRow(ResultSet aResultSet) throws TklmDataStoreException, SQLException {
		final String METHODNAME = "processRow(ResultSet)";
		debug.entry("klmstoreapi", CLASS_NAME, METHODNAME);

		KLMClientKeyCertRelation klmClientKeyCertRelation = new KLMClientKeyCertRelation();
		Set<String> colNames = Utils.getColumnNameSet(aResultSet);
		if (colNames.contains(ClientKeyCertRelation.COLUMN_CLIENT_UUID)) {
			klmClientKeyCertRelation.setClientUUID(aResultSet.getString(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_CLIENT_UUID));
		}
		if (colNames.contains(ClientKeyCertRelation.COLUMN_KEYCERT_UUID)) {
			klmClientKeyCertRelation.setKeyCertUUID(aResultSet.getString(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_KEYCERT_UUID));
		}
		if (colNames.contains(ClientKeyCertRelation.COLUMN_KEYCERT_HASH)) {
			// The hash is read as bytes, matching the byte[] the factory inserts.
			klmClientKeyCertRelation.setKeyCertHash(aResultSet.getBytes(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_KEYCERT_HASH));
		}
		if (colNames.contains(ClientKeyCertRelation.COLUMN_ADD_COL_1)) {
			klmClientKeyCertRelation.setAdditionalInfo1(aResultSet.getString(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_ADD_COL_1));
		}

		if (colNames.contains(ClientKeyCertRelation.COLUMN_ADD_COL_2)) {
			klmClientKeyCertRelation.setAdditionalInfo2(aResultSet.getString(com.ibm.tklm.server.db.dao.ClientKeyCertRelation.COLUMN_ADD_COL_2));
		}
		debug.exit("klmstoreapi", CLASS_NAME, METHODNAME, (klmClientKeyCertRelation != null) ? klmClientKeyCertRelation.toString() : null);
		return klmClientKeyCertRelation;
	}
	
}
