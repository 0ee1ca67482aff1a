/*
 * Reads the global names table to find which managed object owns a given name, or to rebuild all
 * name entries of an object. Each query builds an AND filter with NamedParameters and runs it
 * through Search. The statement and result set are closed in a finally block. lookupByUuid also
 * asks NameInstanceSearch for each row's index, so the rebuilt Name carries the stored indexes.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class ObjectNameSearch {

	private static final String CLASS_NAME = ObjectNameSearch.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static ObjectNameSearch theInstance = null;

	private ObjectNameSearch() {
	}

	public static ObjectNameSearch getInstance() {
		if (theInstance == null) {
			theInstance = new ObjectNameSearch();
		}

		return theInstance;
	}

	/**
	 * Finds the object UUID that holds a TEXT-type name equal to name, matching the type by enum
	 * ordinal as create stores it. Returns null when nothing matches, and the first row's UUID
	 * when several do.
	 */
	public String lookupByTextName(String name)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"lookup(String)", new Object[]{name});

		String ret = null;

		NamedParameters conditions = new NamedParameters();
		conditions.addParam(ObjectNameEntity.COLUMN_ATTR_NAME,name);
		conditions.addParam(ObjectNameEntity.COLUMN_TYPE, Name.NameType.TEXT.ordinal());

		Search src = new Search(); 

		ResultSet rs = src.searchByANDFilter(ObjectNameEntity.TABLE_NAME, null, conditions);

		try {
			if (rs.next()) {
				ret = rs.getString(ObjectNameEntity.COLUMN_MANAGED_OBJECT_UUID);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", ret);

		return ret;
	}
	
	/**
	 * Matches the first entry's name and value against the name and type columns. Returns the
	 * owning object UUID, or null if there is none.
	 */
	public String lookupByName(Name name)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"lookup(String)", new Object[]{name.toString()});

		String ret = null;

		NamedParameters conditions = new NamedParameters();
		
		// Only the first entry is read; any further entries do not affect the search.
		IndexedAttributeValue<Name.AVI> attribVal = name.getIterator().next(); 
		Name.NameValue attribAVI = (Name.NameValue)attribVal.getAVI();

		conditions.addParam(ObjectNameEntity.COLUMN_ATTR_NAME,attribAVI.getName());
		conditions.addParam(ObjectNameEntity.COLUMN_TYPE, attribAVI.getValue());

		Search src = new Search(); 

		ResultSet rs = src.searchByANDFilter(ObjectNameEntity.TABLE_NAME, null, conditions);

		try {
			if (rs.next()) {
				ret = rs.getString(ObjectNameEntity.COLUMN_MANAGED_OBJECT_UUID);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", ret);

		return ret;
	}

	/**
	 * Builds a Name with one entry per row of moUUID, each carrying the index found through its
	 * NAME_UUID. Returns null, not an empty Name, when the object has no names.
	 */
	public Name lookupByUuid(String moUUID)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,"lookup(String)", new Object[]{moUUID});

		Name ret = null;

		NamedParameters conditions = new NamedParameters();
		conditions.addParam(ObjectNameEntity.COLUMN_MANAGED_OBJECT_UUID,moUUID);

		Search src = new Search(); 

		ResultSet rs = src.searchByANDFilter(ObjectNameEntity.TABLE_NAME, null, conditions);

		try {
			while (rs.next()) {
				String name = rs.getString(ObjectNameEntity.COLUMN_ATTR_NAME);
				int type = rs.getInt(ObjectNameEntity.COLUMN_TYPE);
				// The type column holds the ordinal written by create, passed in as an int.
				Name.NameValue nval = new Name.NameValue(type,name);
				String nameUUID = rs.getString(ObjectNameEntity.COLUMN_NAME_UUID);
				int indexID = NameInstanceSearch.getInstance().lookupByUuid(nameUUID);
				// ret is created only when a first row arrives, which keeps the result null when
				// there are no rows.
				if (ret == null) {
					ret = new Name();
				}
				ret.addEntry(new IndexedAttributeValue<Name.AVI>(indexID, nval));
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
		} finally {
			try {
				if (rs != null) {
					// Closing the statement releases the query even after a SQL error. Close
					// failures are dropped so they cannot replace the result.
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", ret);

		return ret;
	}

}
