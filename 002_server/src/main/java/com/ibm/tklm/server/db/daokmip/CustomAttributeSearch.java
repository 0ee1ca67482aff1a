/*
 * Reads custom attribute rows from the KMT_KMIP_ATTR_CUSTOM table and rebuilds them as Custom
 * objects. lookup queries the rows for one object uuid and one attribute name in ascending
 * INDEX_ID order and turns each row into an indexed value. lookupAllBy fetches every row for a
 * uuid, processResultSet collects the distinct attribute names from them, and then lookup runs
 * once per name. Each attribute therefore costs one more query. Callers reach the class through
 * the lazily created instance from getInstance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class CustomAttributeSearch {
	private static final String CLASS_NAME = CustomAttributeSearch.class
			.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static CustomAttributeSearch theInstance = null;

	// ==================
	// constructor(s)
	//===================
	private CustomAttributeSearch() {
	}
	// ====================
	// Public method(s)
	// ====================

	/**
	 * @return the singleton instance for this class
	 */
	public static CustomAttributeSearch getInstance() {
		if (theInstance == null) {
			theInstance = new CustomAttributeSearch();
		}
		return theInstance;
	}
	
	public Collection<Custom> lookupAllBy(String pUuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME,
				"lookupAllBy(objectUuid)", new Object[] { pUuid });
		Collection<Custom> lst = null;
		// A null uuid gives null rather than an empty collection, and the method returns before
		// the exit trace.
		if (pUuid == null) {
			return null;
		}
		
		// Find entity for this id
		String columnName = "MANAGED_OBJECT_UUID";

		ResultSet rs = new Search().lookup("KMT_KMIP_ATTR_CUSTOM", "", columnName,
				pUuid);

		lst = processResultSet(rs, true);
		debug.exit("klmstoreapi", CLASS_NAME,
				"lookupAllBy(objectUuid)", lst);
		return lst;

	}	

	public Custom lookup(String uuid, String customName)
			throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(String,String)",
				new Object[] { uuid, customName });
		Custom custom = null;

		// get named parameters
		NamedParameters nps = new NamedParameters();
		nps.addParam("MANAGED_OBJECT_UUID",
				uuid);
		nps.addParam("ATTR_NAME", customName);


		String[] ascending = new String[] {
				"INDEX_ID", " ASC " };
		ResultSet rs = new Search().searchByANDFilter(
				"KMT_KMIP_ATTR_CUSTOM", null, nps, ascending,
				0);
		try {
			// When no rows match, custom stays null, so an unknown uuid and name pair returns
			// null.
			while (rs.next()) {
				String string = "";
				// The class is chosen once, from the first row's name: a name starting with "x-"
				// gives a CustomClient and any other name gives a CustomServer.
				if (custom == null) {
					string = rs.getString("ATTR_NAME");
					if (string.startsWith("x-")) {
						// place in Custom Client
						custom = new CustomClient(string);
					} else {
						// place in Custom Server
						custom = new CustomServer(string);
					}
				}
				int nextNumber = rs
						.getInt("INDEX_ID");
				int typenumber = rs.getInt("TYPE");
				Custom.Type type = Custom.Type.JAVA_STRING;
				// TYPE holds the ordinal of Custom.Type, and a negative or too large number falls
				// back to JAVA_STRING.
				try {
					type = Custom.Type.values()[typenumber];
				} catch (ArrayIndexOutOfBoundsException aiofbe) {
				}
				string = rs.getString("ATTR_VALUE");
				IndexedAttributeValue iav = null;
				iav = new IndexedAttributeValue(nextNumber,
						new Custom.CustomValue(type, string));
				// Rows arrive in ascending INDEX_ID order, so entries are added lowest index
				// first.
				custom.addEntry(iav);
			}
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,
					"lookup(String,String)", sqle);
		} finally {
			// The owning statement is closed along with the result set, and close failures are
			// ignored.
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqle) {
				// do nothing
			}
			rs = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String,String)",
				custom == null ? null : custom);

		return custom;
	}

	/**
	 * Process the resultSet returned by a database search and return all the
	 * entities contained inside it.
	 * 
	 * @param rs
	 *            resultSet to be processed
	 * @return prepared collection of entities
	 * @throws TklmDataStoreException 
	 */
	private Collection<Custom> processResultSet(ResultSet rs, boolean all) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");
		List<Custom> set = new ArrayList<Custom>();
		String uuid = null;
		// The map serves as a set of distinct names: three rows for one attribute at indexes 0, 1
		// and 2 still lead to a single lookup.
		HashMap<String,String> hmap = new HashMap<String,String>();
		try {
			// check result set for anything
			while (rs.next()) {
				// The query filtered on this column, so the first row's uuid holds for all rows.
				if (uuid == null) {
					uuid = rs.getString("MANAGED_OBJECT_UUID");
				}
				String attrName = rs.getString("ATTR_NAME");
				hmap.put(attrName, attrName);
			}
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,
					"processResultSet(rs)", sqle);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqle) {
				// do nothing
			}
			rs = null;
		}

		Set<String> credAttrNames = hmap.keySet();
		Iterator<String> itr = credAttrNames.iterator();
		// Attributes come back in HashMap iteration order, not table order. With an empty result
		// set no lookup runs and the list stays empty.
		while (itr.hasNext()) {
			Custom t = lookup(uuid, itr.next());
			set.add(t);
		}

		debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)",
				"Number of custom attributes found: " + set.size());
		return set;
	}

}
