package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

class DeviceTypeAttributeSearch {	

	private static DeviceTypeAttributeSearch theInstance = null;
	private final KMSDebug debug;
	private static final String CLASS_NAME = DeviceTypeAttributeSearch.class.getName();

	private DeviceTypeAttributeSearch() 
	{
		this.debug = KMSDebug.getDebug();
	}

	public static DeviceTypeAttributeSearch getInstance() {
		if (theInstance == null) 
		{
			theInstance = new DeviceTypeAttributeSearch();
		}
		return theInstance;
	}

	/**
	 * Returns the attribute row whose UUID column equals keyStoreId, or null when the id is null
	 * or no row matches.
	 */
	public TklmDeviceTypeAttribute lookup(final String keyStoreId) throws TklmDataStoreException {
		String methodname = "searchById (keyStoreId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodname, new Object[]{keyStoreId});
		// A null id returns before any query is run, so no exit trace is written on this path.
		if(keyStoreId == null){
			return null;
		}

		Search search = new Search();
		ResultSet rs = search.searchByName("KMT_DEVICE_TYPE_ATTRIBUTES", "","UUID", keyStoreId);

		Map<String, TklmDeviceTypeAttribute> map = processResultSet(rs);

		TklmDeviceTypeAttribute returnObj = null;
		// Rows are keyed by attribute name, so if several rows match, which one is returned
		// depends on HashMap iteration order.
		if(map != null && map.size() > 0){
			returnObj = map.values().iterator().next();
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodname, map);
		return returnObj;
	}

	/**
	 * Search for device type attributes by device type id
	 * @param device_type_id The device type id, exact match
	 * @return Map<String, TklmDeviceTypeAttribute> matching the device type id or null if not found
	 * @throws TklmDataStoreException
	 */
	public Map<String, TklmDeviceTypeAttribute> searchByDeviceTypeId(int device_type_id) throws TklmDataStoreException {
		// Returns all attributes of one device type keyed by attribute name. An empty result
		// becomes null rather than an empty map, so callers must check for null.
		debug.entry("klmstoreapi", CLASS_NAME, "searchByKeyId (String)", new Object[]{device_type_id});
	
		Search search = new Search();
		NamedParameters nameParm = new NamedParameters();
		nameParm.addParam("DEVICE_TYPE_ID", device_type_id);
		ResultSet rs = search.searchByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", nameParm);
		Map<String, TklmDeviceTypeAttribute> returnMap = processResultSet(rs);
		debug.exit("klmstoreapi", CLASS_NAME, "searchByKeyId (String)", new Object[]{returnMap});
		
		if (returnMap != null && returnMap.size() != 0) {
			debug.exit("klmstoreapi", CLASS_NAME, "searchByKeyId (String)", returnMap);
			return returnMap;
		} else {
			debug.exit("klmstoreapi", CLASS_NAME, "searchByKeyId (String)", null);
			return null;
		}
	}

	/**
	 * Search for a device type attribute by device type id and attr name
	 * @param device_type_id
	 * @param attr_name
	 * @throws TklmDataStoreException
	 * @return Map<String, TklmDeviceTypeAttribute> matching the device type id or null if not found;
	 */
	public Map<String, TklmDeviceTypeAttribute> searchByDeviceTypeIdAndName(int device_type_id, String attr_name) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "searchByDeviceTypeIdAndName (deviceTypeId, attrName)", new Object[]{device_type_id, attr_name});

		Search search = new Search();
		NamedParameters nameParm = new NamedParameters();
		nameParm.addParam("DEVICE_TYPE_ID", device_type_id);
		nameParm.addParam("ATTR_NAME", attr_name);
		// Both parameters are combined with AND, so a row must match the device type id and the
		// attribute name.
		ResultSet rs = search.searchByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", nameParm);
		Map<String, TklmDeviceTypeAttribute> returnMap = processResultSet(rs);
		debug.exit("klmstoreapi", CLASS_NAME, "searchByDeviceTypeIdAndName (deviceTypeId, attrName)", new Object[]{returnMap});

		if (returnMap != null && returnMap.size() != 0) {
			debug.exit("klmstoreapi", CLASS_NAME, "searchByDeviceTypeIdAndName (deviceTypeId, attrName)", returnMap);
			return returnMap;
		} else {
			debug.exit("klmstoreapi", CLASS_NAME, "searchByDeviceTypeIdAndName (deviceTypeId, attrName)", null);
			return null;
		}
	}

	
	/**
	 * common function to process a device type attribute result set into a map keyed by attribute name
	 * @param rs A ResultSet object from a JDBC database query
	 * @return A Map<String, TklmDeviceTypeAttribute> of all records in the result set
	 * @throws TklmDataStoreException
	 */
	private Map<String, TklmDeviceTypeAttribute> processResultSet(ResultSet rs) throws TklmDataStoreException {
		// Builds a map keyed by ATTR_NAME. A later row with the same name replaces the earlier
		// one, so rows from different device types that share a name collapse to the last row
		// read. The map exists before reading starts, so if the SQL handler returns instead of
		// throwing, the rows read so far are returned.
		debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");
		Map <String, TklmDeviceTypeAttribute>  returnMap = null;

		try {
			returnMap = new HashMap <String, TklmDeviceTypeAttribute> ();
			while (rs.next()) {
				TklmDeviceTypeAttribute dta = new  TklmDeviceTypeAttribute();
				int deviceTypeId = rs.getInt("DEVICE_TYPE_ID");
				dta.setDeviceTypeId(deviceTypeId);
				String attributeName = rs.getString("ATTR_NAME");
				dta.setAttributeName(attributeName);
				String attributeValue = rs.getString("ATTR_VALUE");
				dta.setAttributeValue(attributeValue);
				String uuid= rs.getString("UUID");
				dta.setUuid(uuid);

				returnMap.put(attributeName, dta);
			}
		} catch (SQLException e) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,
					"processResultSet(rs)", e);
		} finally {
			// Runs in finally so the statement and result set are released whether reading
			// succeeded or failed. Setting rs to null only clears the local variable.
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}

			} catch (SQLException e1) {

				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"processResultSet(rs)", e1);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)", new Object[]{returnMap});
		return returnMap;
	}
}
