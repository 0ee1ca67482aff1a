/*
 * Builds SQL fragments that limit a query to a list of device type names or to a list of integer
 * values in a chosen column. When no usable list is given, each fragment is a single space.
 * getInstance creates one shared factory on its first call and returns it on later calls.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;

import java.util.HashMap;
import java.util.Map;

public class DeviceTypeSQLFactory {
	private static final String CLASS_NAME = DeviceTypeSQLFactory.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static DeviceTypeSQLFactory factory = null;
	private Map<String, String> searchSqlMap = null;

	private DeviceTypeSQLFactory() {
		this.searchSqlMap = new HashMap<String, String>();
	}
	
	public static DeviceTypeSQLFactory getInstance() {
		if (factory == null) {
			factory = new DeviceTypeSQLFactory();
		}

		return factory;
	}

	public String getDeviceTypeFilter(String[] listNames,
			String deviceTypeTableAlias) {
		StringBuffer sb = new StringBuffer();
		// Only the first element is checked, so a list such as {null, "X"} gets no filter at all.
		if (listNames != null && listNames.length > 0 && listNames[0] != null) {
			String colName = null;
			if(deviceTypeTableAlias != null && deviceTypeTableAlias.trim().length() > 0){
				// For example, the alias "d" gives the column "d.NAME".
				colName = deviceTypeTableAlias + "." + "NAME";
			} else {
				colName = "NAME";
			}
				sb.append(" AND " + colName + " IN (" + SQLFactoryUtil.SqlOr(listNames, true) + ") ");
		} else {
			// The space lets callers append the result without breaking the surrounding SQL.
			sb.append(" ");
		}
		return sb.toString();
	}

	public String getDeviceTypeFilter(int[] listNames,
			String sbTableAlias, String sbColumnName) {
		StringBuffer sb = new StringBuffer();
		// A negative first value turns off the filter, whatever the later values are.
		if (listNames != null && listNames.length > 0 && listNames[0] >= 0) {
			String colName = null;
			if(sbTableAlias != null && sbTableAlias.trim().length() > 0){
				colName = sbTableAlias + "." + sbColumnName;
			} else {
				colName = sbColumnName;
			}
				sb.append(" AND " + colName + " IN (" + SQLFactoryUtil.SqlOr(listNames) + ") ");
		} else {
			sb.append(" ");
		}
		return sb.toString();
	}
}
