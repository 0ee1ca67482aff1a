/*
 * Builds SQL SELECT statements for data-access lookups, runs them through Utils prepared
 * statements, and returns the open ResultSet to the caller. Base SQL text comes from
 * SearchSQLFactory; FilterSQLFactory supplies extra AND conditions and DeviceTypeSQLFactory
 * supplies device-type restrictions. Paged searches wrap the query in an outer SELECT that numbers
 * rows with ROWNUMBER() OVER() and keeps those past the offset. When requested, getRecordCount
 * fills a CountHolder from the filtered query before ORDER BY and paging are added. Several
 * methods remove the keys they handle from the caller's filters map, so the caller's map is
 * changed after the call.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.DeviceTypeSQLFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Search {

	/**
	 * Class name passed to every debug entry, exit and trace call and to the count error handler.
	 */
	private final static String CLASS_NAME = Search.class.getName();

	/**
	 * Shared tracing helper used to log method entry, exit and the final SQL text.
	 */
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Wraps the single name/value pair in a NamedParameters filter and delegates to the
	 * three-argument searchByANDFilter. That overload has no device-type restriction, so only the
	 * given column narrows the rows.
	 */
	public ResultSet searchByName(String tableName, String tableNameSuffix, String nameParameterName, String nameParamValue) throws TklmDataStoreException {

		String methodName = "searchByName(tableName, tableNameSuffix, nameParameterName, nameParamValue)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				tableName, tableNameSuffix, nameParameterName, nameParamValue });
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam(nameParameterName, nameParamValue);
		
		ResultSet rsToBeReturned = searchByANDFilter(tableName, tableNameSuffix, filterParams);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}

	/**
	 * Same shape as searchByName, with the identifier column as the single filter parameter. The
	 * result is whatever rows the generated AND filter matches, so it can be empty.
	 */
	public ResultSet lookup(String tableName, String tableNameSuffix, String uuidParameterName, String uuidParameterValue) throws TklmDataStoreException {

		String methodName = "lookup(tableName, tableNameSuffix, uuidParameterName, uuidParameterValue)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				tableName, tableNameSuffix, uuidParameterName, uuidParameterValue });
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam(uuidParameterName, uuidParameterValue);
		
		ResultSet rsToBeReturned = searchByANDFilter(tableName, tableNameSuffix, filterParams);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}
	
	/**
	 * Passes a null column set to the four-argument overload, which hands it on to
	 * generateSQLForSelectForUpdate unchanged.
	 */
	public ResultSet lookupForUpdate(String uuidTableName, String uuidTableNameSuffix, String uuidParamValue) throws TklmDataStoreException {

		return lookupForUpdate(uuidTableName, uuidTableNameSuffix, uuidParamValue, (Set<String>)null);

	}


	public ResultSet lookupForUpdate(String tableName, String tableNameSuffix, String uuidParameterValue, Set<String> columns) throws TklmDataStoreException {

		String methodName = "lookupForUpdate(tableName, tableNameSuffix, uuid)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix, uuidParameterValue });
		NamedParameters filterParams = new NamedParameters();
		// The parameter name is fixed to UUID whatever the table is, so the SQL from
		// generateSQLForSelectForUpdate must bind a parameter of that name.
		filterParams.addParam("UUID", uuidParameterValue);

		String selectCmd = SearchSQLFactory.getInstance().generateSQLForSelectForUpdate(tableName, tableNameSuffix, columns);
		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned = null;

		// On success the statement is not closed here because, under JDBC, closing a statement
		// also closes its ResultSet; the caller owns both.
		try {
			stmtToBePassed = Utils.createPreparedStatement(selectCmd, filterParams);
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "lookupForUpdate(tableName, tableNameSuffix, uuid)", sqle);
			// Only a statement that was created before the failure is closed, so no open statement
			// is left behind on the error path.
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "lookupForUpdate(tableName, tableNameSuffix, uuid)", e);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}

	public ResultSet searchAll(String tableName, String tableNameSuffix) throws TklmDataStoreException {
		String methodName = "searchAll(tableName, tableNameSuffix)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix });

		// No parameters are bound, so the generated SQL must have no placeholders.
		String selectCmd = SearchSQLFactory.getInstance().generateSearchAllSQL(tableName, tableNameSuffix);
		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned = null;

		try {
			stmtToBePassed = Utils.createPreparedStatement(selectCmd);
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll()", e);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}
	
	public ResultSet searchAll(String tableName, String tableNameSuffix , int offset, int count, String sortCol, Map<String, String> filters, boolean isCountRequired, CountHolder countHolder,
			String accessMode, Collection baseFamilyIds, Collection permissions ) throws TklmDataStoreException {

		// This overload returns rows offset+1 through count: count is used as the last row
		// position, not as a page size. For offset 20 and count 30 the inner query fetches 30 rows
		// and the outer query keeps row numbers 21 to 30.
		String selectCmd =null;
		int startVal =offset;
		int limitVal=count;
	     
		// The base select is built first and then changed in one of two ways, chosen by
		// accessMode.
		selectCmd = SearchSQLFactory.getInstance().generateSearchAllSQL(tableName, tableNameSuffix);
		/*
		 * The 'derived' access mode lists the device types and key algorithms derived from the
		 * system defined base device families.
		 */
		if (accessMode != null && accessMode.equals("derived") ) {
			
			// Names of the default device types, which are excluded from the result.
			String exclusion ="'"+KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName() +"','"+KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName() +"','"
					+KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName() +"','"+KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()+"','"
					+KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()+"','"+KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName()+"'";
			
			// BASE_FAMILY_ID > 0 keeps only rows tied to a base family, and the NOT IN list drops
			// the six default device types themselves.
			String deviceTypeWhereClause =" WHERE BASE_FAMILY_ID > 0 AND NAME NOT IN ( "+exclusion+" )";
			
			
			// The column rewrite runs only when the factory returned SQL text. It depends on the
			// select list containing the exact text ,NAME, and if it does not, replace leaves the
			// command unchanged.
			if (selectCmd !=null && !selectCmd.trim().isEmpty()) {
				 // Adds the device type column and the device family name decoded from BASE_FAMILY_ID
				 StringBuilder baseQuery = new StringBuilder(",NAME,");
				 baseQuery.append("NAME device_type").append(",");
				 
				 // DECODE maps each BaseDeviceFamily ordinal stored in BASE_FAMILY_ID to the name
				 // of the matching default device type, exposed as the device_family column. The
				 // mapping stays correct only while the enum ordinals match the stored values.
				 baseQuery.append("DECODE( ").append("BASE_FAMILY_ID")
				 .append(" ,").append(KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()).append(",'").append(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()).append("',")
				 .append(KLMDeviceType.BaseDeviceFamily.LTO.ordinal()).append(",'").append(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()).append("',")
				 .append(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()).append(",'").append(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()).append("',")
				 .append(KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()).append(",'").append(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()).append("',")
				 .append(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()).append(",'").append(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()).append("',")
				 .append(KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()).append(",'").append(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName()).append("' ) ")
				 .append("device_family").append(",");
				 
				 // The extra columns go where ,NAME, stood, so NAME is still selected and is
				 // followed by the device_type and device_family aliases.
				 selectCmd = selectCmd.replace(",NAME,",baseQuery.toString());
				 // The WHERE clause is appended after the rewrite, so the base select must not
				 // already have a WHERE.
				 selectCmd =selectCmd+deviceTypeWhereClause;
			}

			String deviceType=filters.get("device_type");
			// Apply the device type filter if present in additional filter
			if (selectCmd !=null && !selectCmd.trim().isEmpty() && deviceType!=null && !deviceType.trim().isEmpty()) {
				// The device type name is matched with LIKE, so wildcards in the filter value
				// work. Single quotes are doubled so the value stays inside the literal.
				selectCmd =selectCmd+" AND ( NAME like '"+escapeLiteral(deviceType)+"' )";
				// The key is removed so that the generic AND filter built later does not add a
				// second condition on device_type.
				filters.remove("device_type");
			}
			
			String deviceFamily=filters.get("device_family");
			if (selectCmd !=null && !selectCmd.trim().isEmpty() && deviceFamily!=null && !deviceFamily.trim().isEmpty()) {
				// The subquery finds the base family id of each default device type whose name
				// matches the value. Matching rows are the derived types that share that family.
				selectCmd =selectCmd+" AND ( BASE_FAMILY_ID IN ( select BASE_FAMILY_ID from KMT_DEVICE_TYPE where NAME like '"+escapeLiteral(deviceFamily)+"' AND NAME IN ("+exclusion+" ) ) )";
				
				// Removed for the same reason as device_type: the column is handled here and must
				// not reach FilterSQLFactory.
				filters.remove("device_family");
			}
			
		} else {
			String filterClause ="";
			
			// The other modes exclude every base family id passed in. For ids 1 and 2 the loop
			// builds " WHERE BASE_FAMILY_ID NOT IN (1 , 2 , " and the two steps below turn it into
			// "(1 , 2  ) ".
			String inClause =" WHERE BASE_FAMILY_ID NOT IN (";
			for (Iterator iterator = baseFamilyIds.iterator(); iterator.hasNext();) {
				Integer familyId = (Integer) iterator.next();
				inClause =inClause +familyId +" , ";
			}
			// Cutting the last two characters removes the trailing comma and space left by the
			// loop.
			inClause =inClause.substring(0, inClause.length() -2);
			inClause =inClause+" ) ";
			filterClause = inClause;
					
			String roleInClause ="";
			// A device type name is collected for each permission that has one. The permission
			// checks inside look at the whole collection, not at the current permission, so one
			// qualifying permission lets every device type in the list through.
			for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
				KLMPermission permission = (KLMPermission) iterator.next();
				KLMDeviceType deviceType = permission.getDeviceType();
				if (accessMode != null) {
					// In admin and rollover modes a view permission or the global privilege is
					// enough.
					if (accessMode.equals("admin") || accessMode.equals("rollover")) {
						if (hasSecurityOfficerPermission(permissions) || hasViewPermission(permissions)) {
							if (deviceType != null) {
								// The stored type name 3592 is written as TS3592 in the ROLE_NAME
								// list; every other name is used as it is.
								if (deviceType.getName().equals("3592"))
									roleInClause = roleInClause + "'" + "TS3592" + "' , ";
								else
									roleInClause = roleInClause + "'" + deviceType.getName() + "' , ";
							}
						}
					} else if (accessMode.equals("step")) {
						// Step mode is stricter than admin mode: it needs the global privilege, or
						// view together with an update right.
						if ((hasSecurityOfficerPermission(permissions)) || (hasViewPermission(permissions) && hasUpdatePermission(permissions))) {
							if (deviceType != null) {
								if (deviceType.getName().equals("3592"))
									roleInClause = roleInClause + "'" + "TS3592" + "' , ";
								else
									roleInClause = roleInClause + "'" + deviceType.getName() + "' , ";
							}
						}
						
					}
				}
				
			}
			// No ROLE_NAME condition is added when no name was collected, for example for an
			// accessMode other than admin, rollover or step.
			if (roleInClause != null && !roleInClause.isEmpty()) {
				// Remove the trailing separator
				roleInClause = roleInClause.substring(0, roleInClause.length() - 2);
				if ((filterClause != null) || (!filterClause.isEmpty())) {
					filterClause += " AND ROLE_NAME IN ( ";
					filterClause += roleInClause;
					filterClause += " ) ";
				}
				
			}
			
			// filterClause always starts with the WHERE built above, so later conditions can be
			// appended with AND.
			selectCmd = selectCmd + filterClause;
			 
			
		}
		
		
		
		// Check for other filters passed as part of UI request and add them if present
		if (!filters.isEmpty()) {
			// Whatever filter keys are left after the special keys were removed are turned into
			// AND conditions and appended.
			String additionalQuery = FilterSQLFactory.getInstance().generateANDFilter(filters,true);
			selectCmd = selectCmd + additionalQuery;
		}
		
		if (isCountRequired) {
			
			// The count runs before ORDER BY and paging are added, so it counts every matching row
			// and not just the current page. Passing null parameters makes getRecordCount use a
			// plain Statement.
			getRecordCount(selectCmd,countHolder, null);
		}
		
		// sortCol is appended as raw SQL text, so it must be a valid column expression, optionally
		// followed by a direction.
		if (sortCol != null) {
			selectCmd += " ORDER BY " + sortCol;
		}
		
		int pageSize =limitVal;
		// FETCH FIRST limits the inner query to count rows, ROWNUMBER() OVER() numbers them from
		// 1, and the outer WHERE drops the first offset rows.
		selectCmd ="SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("+selectCmd+"  FETCH FIRST "+String.valueOf(pageSize)+" ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "+String.valueOf(startVal);
		
		
		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned=null;
		
		try {
			stmtToBePassed =Utils.createPreparedStatement(selectCmd);
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchAll()", e);
				}
			}
		}
		final String methodName ="searchAllForGUIREST";
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}
	
	/**
	 * Doubles single quotes so the value stays inside an SQL string literal.
	 */
	private static String escapeLiteral(String value) {
		// For example O'Brien becomes O''Brien, which the database reads back as the original text
		// inside quotes.
		return value.replace("'", "''");
	}

	/**
	 * Checks if there is a view permission at device level.
	 */
	private boolean hasViewPermission(Collection permissions) {
		// Returns true as soon as any permission has bit 1 set in its action, and false for a null
		// or empty collection.
		if (permissions != null) {
			for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
				KLMPermission permission = (KLMPermission) iterator.next();
				permission.getDeviceType();
				
				int action = permission.getAction();
				boolean isViewPermissionAtDeviceLevel = (action & 1) == 1;
				
				if (isViewPermissionAtDeviceLevel) {
					return true;
				}
			}
		}
		
		return false;
		
	}

	/**
	 * Checks if there is security officer global privilege.
	 */
	private boolean hasSecurityOfficerPermission(Collection permissions) {
		if (permissions != null) {
			for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
				KLMPermission permission = (KLMPermission) iterator.next();
				
				int action = permission.getAction();
				// Matches only when the action equals 1024 exactly, so an action with other bits
				// set alongside that value does not count.
				if (action == 1024) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if the role has certain update privilege along with view privilege at device level
	 */
	private boolean hasUpdatePermission(Collection permissions) {
		if (permissions != null) {
			for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
				KLMPermission permission = (KLMPermission) iterator.next();
				permission.getDeviceType();
				
				int action = permission.getAction();
				// A single permission must carry both bit 1 and at least one of bits 2, 4 or 8.
				// For example action 3 qualifies, while action 2 alone does not.
				boolean isViewPermissionAtDeviceLevel = (action & 1) == 1;
				if (isViewPermissionAtDeviceLevel) {
					boolean hasUpdatePermissions = ((action & 2) == 2)
							|| ((action & 4) == 4)
							|| ((action & 8) == 8);

					if (hasUpdatePermissions) {
						return true;
					}
				}

			}
		}

		return false;
	}

	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams) throws TklmDataStoreException {
		// The two nulls select the overload that takes int[] and String, so no device-type
		// restriction is passed on.
		return searchByANDFilter(tableName, tableNameSuffix, filterParams, null, null);
	}

	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, int offset, int count) throws TklmDataStoreException {

		// Forwards to the page-based overload with no device-type restriction. There offset is a
		// page number and count a page size.
		return searchByANDFilter(tableName, tableNameSuffix, filterParams, null, null, offset, count);
	}
	
	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, int offset, int count, String sortCol, Map<String, String> filters, boolean isCountRequired, CountHolder countHolder) throws TklmDataStoreException {

		// Forwards to the overload that takes a filters map, with no device-type restriction. In
		// that overload offset and count are row positions.
		return searchByANDFilter(tableName, tableNameSuffix, filterParams, null, null, offset, count, sortCol, filters, isCountRequired, countHolder);
	}

	
	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, int[] supportedDeviceTypeIds,
			String deviceTypeColumnName) throws TklmDataStoreException {

		final String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix, filterParams });

		// The generated SELECT already holds the named-parameter conditions built from
		// filterParams.
		String selectCmd = SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix, filterParams);
		
		// Adds a WHERE that is always true when none is present, so the device-type fragment
		// appended next still follows a WHERE clause.
		if (!selectCmd.contains(" WHERE ")) {
			selectCmd = selectCmd + " WHERE 1=1 ";
		}
		// The fragment comes from DeviceTypeSQLFactory and depends on supportedDeviceTypeIds and
		// the column name; the caller here passes null for both.
		selectCmd =selectCmd+DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(supportedDeviceTypeIds, null, deviceTypeColumnName);
		
		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned = null;

		try {
			// filterParams binds the named placeholders that the factory put into the SQL.
			stmtToBePassed = Utils.createPreparedStatement(selectCmd, filterParams);;
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", e);
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}
	
	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, int[] supportedDeviceTypeIds,
			String deviceTypeColumnName,int offset, int count) throws TklmDataStoreException {

		final String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix, filterParams });
		
		// Here offset is a page number starting at 1 and count is the page size. For offset 3 and
		// count 10, startVal is 20 and limitVal is 30, so rows 21 to 30 are returned.
		int startVal = (offset - 1) * count;
		int limitVal = (offset) * count;
		
		String selectCmd = SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix, filterParams);
		
		if (!selectCmd.contains(" WHERE ")) {
			// For the device type table the fallback WHERE also drops rows whose BASE_FAMILY_ID is
			// not positive. Other tables get the always-true condition.
			if (tableName.equals("KMT_DEVICE_TYPE")){
				selectCmd = selectCmd + " WHERE BASE_FAMILY_ID > 0";
			} else {
			selectCmd = selectCmd + " WHERE 1=1 ";
			}
		}
		selectCmd =selectCmd+DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(supportedDeviceTypeIds, null, deviceTypeColumnName);
		
		int pageSize =limitVal;
		// FETCH FIRST is added to the inner query, so only the first limitVal rows are numbered
		// before the outer filter skips startVal of them.
		selectCmd =selectCmd+"  FETCH FIRST "+String.valueOf(pageSize)+" ROWS ONLY";
	
		// The paged command is kept in a separate variable, so the traced and executed SQL is the
		// wrapped form.
		String baseSelectCmd ="SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("+selectCmd+") AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "+String.valueOf(startVal);
		
		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned = null;

		try {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd="+baseSelectCmd);
			stmtToBePassed = Utils.createPreparedStatement(baseSelectCmd, filterParams);;
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", e);
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}

	
	/**
	 * This method is used to search records
	 */
	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, int[] supportedDeviceTypeIds,
			String deviceTypeColumnName, int offset, int count, String sortCol, Map filters, boolean isCountRequired, CountHolder countHolder) throws TklmDataStoreException {

		// Unlike the page-based overload, offset and count here are row positions. The result
		// holds rows offset+1 through count of the filtered and sorted query.
		final String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams,  deviceTypeIds, deviceTypeIdColumnName, offset , count, sortCol, filters )";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix, filterParams, supportedDeviceTypeIds,deviceTypeColumnName,offset,count, sortCol, filters });
		
		String selectCmd =null;
		int startVal =offset;
		int limitVal=count;
		
		// The WHERE fallback below works the same way as in the page-based overload, including the
		// BASE_FAMILY_ID rule for the device type table.
		selectCmd = SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix, filterParams);
		
		if (!selectCmd.contains(" WHERE ")) {
			if (tableName.equals("KMT_DEVICE_TYPE")){
				selectCmd = selectCmd + " WHERE BASE_FAMILY_ID > 0";
			} else {
			selectCmd = selectCmd + " WHERE 1=1 ";
			}
		}
		selectCmd =selectCmd+DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(supportedDeviceTypeIds, null, deviceTypeColumnName);
		
		// SYMALIAS is handled here, not by FilterSQLFactory, so that rows with no alias can be
		// matched as well.
		String filterClause ="";
		if (!filters.isEmpty()) {
			if (filters.containsKey("SYMALIAS")) {
				String value = (String) filters.get("SYMALIAS");
				// When the value matches the default reference name, rows without an alias are included too
				if (value.length() >= 2 && "SYSTEM_DEFAULT".contains(value.substring(1, value.length()-1))) {
					if (value.toString().contains("%")) {
						String defaultValue = (" AND " + "( SYMALIAS "+ " LIKE ");
						// A value containing % is matched with LIKE, otherwise with equality. The
						// opening parenthesis is closed after the IS NULL test below.
						filterClause = defaultValue + " '"+escapeLiteral(value)+"'";
					} else {
						filterClause = " AND ( SYMALIAS = '"+escapeLiteral(value)+"'";
					}
					// The parentheses keep the OR inside this one condition, so it cannot widen
					// the AND conditions around it.
					filterClause += " OR SYMALIAS IS NULL" +")";
				} else {
					if (value.toString().contains("%")) {
						filterClause = (" AND " + "SYMALIAS "+" LIKE ");
						filterClause += " '"+escapeLiteral(value)+"'";
					} else {
						filterClause = " AND SYMALIAS = '"+escapeLiteral(value)+"'";
					}
				}
				// Removed so that the generic AND filter built below does not add a second,
				// stricter SYMALIAS condition.
				filters.remove("SYMALIAS");
			} 
			selectCmd += filterClause;
			// The remaining keys become AND conditions. The check below skips appending when the
			// factory returns null or empty text.
			String additionalQuery = FilterSQLFactory.getInstance().generateANDFilter(filters,true);
			if (additionalQuery != null && !additionalQuery.isEmpty()) {
				selectCmd =selectCmd+additionalQuery;
			}	
		}
		
				
		// The count uses the same named parameters as the main query, so it gets a prepared
		// statement with the same bindings.
		if(isCountRequired) {
			getRecordCount(selectCmd, countHolder, filterParams);
		}
		
		if (sortCol != null) {
				selectCmd += " ORDER BY " + sortCol;
		}	
		
				
		int pageSize =limitVal;
		// Same paging wrapper as searchAll: for offset 0 and count 25 the first 25 rows of the
		// sorted result are returned.
		selectCmd ="SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("+selectCmd+"  FETCH FIRST "+String.valueOf(pageSize)+" ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "+String.valueOf(startVal);
		
		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned = null;

		try {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd="+selectCmd);
			stmtToBePassed = Utils.createPreparedStatement(selectCmd, filterParams);;
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", e);
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}
	
	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, int[] supportedDeviceTypeIds,
			String deviceTypeColumnName, int offset, int count, String sortCol, Map filters, boolean isCountRequired, CountHolder countHolder, boolean showDeviceTypeName) throws TklmDataStoreException {

		final String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams,  deviceTypeIds, deviceTypeIdColumnName, offset , count, sortCol, filters )";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix, filterParams, supportedDeviceTypeIds,deviceTypeColumnName,offset,count, sortCol, filters });
		
		String selectCmd =null;
		int startVal =offset;
		int limitVal=count;
		
		// Adds a deviceTypeName column, taken by subquery from kmt_device_type, right after
		// DEVICETYPE. This works only when the generated select list contains the exact text
		// ,DEVICETYPE,.
		selectCmd = SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix, filterParams).replace(",DEVICETYPE,", ",DEVICETYPE, (select kdt.name from kmt_device_type kdt  where kdt.uuid=devicetype ) deviceTypeName,");
		
		if (!selectCmd.contains(" WHERE ")) {
			if (tableName.equals("KMT_DEVICE_TYPE")){
				selectCmd = selectCmd + " WHERE BASE_FAMILY_ID > 0";
			} else {
			selectCmd = selectCmd + " WHERE 1=1 ";
			}
		}
		selectCmd =selectCmd+DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(supportedDeviceTypeIds, null, deviceTypeColumnName);
		// The DEVICETYPE filter value is a type name, not an id. It is turned into a subquery that
		// finds the ids of matching device types with LIKE.
		String deviceTypeValue=(String) filters.get("DEVICETYPE");
		if (selectCmd !=null && !selectCmd.trim().isEmpty() && deviceTypeValue !=null && !deviceTypeValue.trim().isEmpty()) {
			filters.remove("DEVICETYPE");
			selectCmd =selectCmd+" AND  deviceType in (select kdt.uuid from kmt_device_type kdt where kdt.name like '"+escapeLiteral(deviceTypeValue)+"' ) ";
		}
		
		String deviceSerialValue =(String) filters.get("deviceSerialOrText");
		// A device's display value is DEVICETEXT when it is present and not blank, otherwise
		// SERIALNO. The same expression is used for filtering and sorting.
		String replacedDeviceSerialValue ="( CASE WHEN ( DEVICETEXT is not null and trim(DEVICETEXT) != '' ) THEN DEVICETEXT else SERIALNO END )";
		if (deviceSerialValue !=null) {
			filters.remove("deviceSerialOrText");
			// Unlike the device type check, this runs whenever the key is present, even for a
			// blank value.
			selectCmd =selectCmd+ " AND "+replacedDeviceSerialValue+" like  '"+escapeLiteral(deviceSerialValue)+"'" ;
		}
		
		String machineId=(String) filters.get("machineIdOrText");
		if (machineId !=null) {
			filters.remove("machineIdOrText");
			// Devices are matched through the kmt_machine_device link table on the machine's
			// display value, which is machinetext when not blank and otherwise machineid.
			selectCmd =selectCmd+ " AND  uuid in (  select d.uuid from kmt_machine_device md, kmt_machine m, kmt_device d where md.machineid=m.uuid and md.deviceid = d.uuid and ( case when (m.machinetext is not null and trim(m.machinetext)<>'') then m.machinetext else m.machineid end ) like '"+escapeLiteral(machineId)+"' ) " ;
		}  
		
		// Only keys that none of the branches above removed reach FilterSQLFactory.
		if (!filters.isEmpty()) {
			String additionalQuery = FilterSQLFactory.getInstance().generateANDFilter(filters,true);
			selectCmd =selectCmd+additionalQuery;
			
		}
		// Counted before ORDER BY and paging, so the count covers all matching devices.
		if(isCountRequired) {
			getRecordCount(selectCmd, countHolder, filterParams);
		}
		
		if (sortCol != null) {
			if (sortCol.startsWith("deviceSerialOrText")) {
				// Sort keys that are not real columns are rewritten. For example
				// "deviceSerialOrText DESC" becomes the CASE expression followed by DESC.
				selectCmd += " ORDER BY " + sortCol.replace("deviceSerialOrText", replacedDeviceSerialValue);
			} else if (sortCol.startsWith("DEVICETYPE")){
				// Sorting by DEVICETYPE uses the deviceTypeName alias, so rows are ordered by type
				// name and not by the stored identifier.
				selectCmd += " ORDER BY " + sortCol.replace("DEVICETYPE","deviceTypeName");
			} else {
				selectCmd += " ORDER BY " + sortCol;
			}
		}	
		
		
				
		int pageSize =limitVal;
		// Same row-position paging as the other filtered overloads: rows offset+1 through count.
		selectCmd ="SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("+selectCmd+"  FETCH FIRST "+String.valueOf(pageSize)+" ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "+String.valueOf(startVal);
		
		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned = null;

		try {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd="+selectCmd);
			stmtToBePassed = Utils.createPreparedStatement(selectCmd, filterParams);;
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", e);
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}


	public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, String[] fieldNames, int rowCount) throws TklmDataStoreException {

		final String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams, count)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix, filterParams });

		// fieldNames and rowCount are passed to the factory, which shapes the select list and
		// limits the rows. No paging wrapper is added here.
		String selectCmd = SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix, filterParams, fieldNames, rowCount);
		PreparedStatement stmtToBePassed = null;

		ResultSet rsToBeReturned = null;
		try {
			stmtToBePassed = Utils.createPreparedStatement(selectCmd, filterParams);;
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", e);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;

	}
	
public ResultSet searchByANDFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, String[] fieldNames, int offset, int count, boolean isCountRequired, CountHolder countHolder) throws TklmDataStoreException {

		final String methodName = "searchByANDFilter(tableName, tableNameSuffix, filterParams, count)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { tableName, tableNameSuffix, filterParams });
		
		// count is passed to the factory as its row limit, so the inner query already holds at
		// most count rows before the offset is applied.
		String selectCmd = SearchSQLFactory.getInstance().generateSearchByAndFilter(tableName, tableNameSuffix, filterParams, fieldNames, count);
		
			
		if(isCountRequired) {
			// The count uses only the text before the first ORDER, so the generated SQL must
			// contain ORDER. The count query then carries no sort clause.
			String searchCriteria = selectCmd.substring(0,selectCmd.indexOf("ORDER"));
			getRecordCount(searchCriteria, countHolder, filterParams);
		}
		
		int pageSize =count;
		// The outer query keeps rows after offset. With a factory limit of 30 and offset 20, rows
		// 21 to 30 are returned.
		selectCmd ="SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("+selectCmd+") AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "+String.valueOf(offset);
		PreparedStatement stmtToBePassed = null;

		ResultSet rsToBeReturned = null;
		try {
			stmtToBePassed = Utils.createPreparedStatement(selectCmd, filterParams);;
			rsToBeReturned = stmtToBePassed.executeQuery();
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "searchByANDFilter()", e);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;

	}

	public ResultSet searchByIntegerId(String tableName, String tableNameSuffix, String propertyName, int propertyValue) throws TklmDataStoreException {

		final String methodName = "searchByIntegerId(tableName, tableNameSuffix, nameParameterName, nameParamValue)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				tableName, tableNameSuffix, propertyName, propertyValue });
		NamedParameters filterParams = new NamedParameters();
		// The integer value is stored as a named parameter and then follows the same path as
		// lookup.
		filterParams.addParam(propertyName, propertyValue);
		
		ResultSet rsToBeReturned = searchByANDFilter(tableName, tableNameSuffix, filterParams);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}

	/**
	 * Runs caller-supplied SQL with its named parameters bound. The caller owns the returned
	 * ResultSet and its statement.
	 */
	public ResultSet executeSQL(String sql, NamedParameters filterParams) throws TklmDataStoreException {

		final String methodName = "executeCustomQuery(sql, filterParams)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { sql, filterParams });

		PreparedStatement stmtToBePassed = null;
		ResultSet rsToBeReturned = null;

		try {
			stmtToBePassed = Utils.createPreparedStatement(sql, filterParams);
			rsToBeReturned = stmtToBePassed.executeQuery();
		}catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()", sqle);
			if (stmtToBePassed != null) {
				try {
					stmtToBePassed.close();
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()", e);
				}
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return rsToBeReturned;
	}
	
	/**
	 * Turns the given SELECT into a count query and stores the result in countHolder. Nothing is
	 * stored when the text has no FROM or the query returns no row.
	 */
	public static void getRecordCount(String query, CountHolder countHolder, NamedParameters filterParams) throws TklmStoreSqlException {
		final String METHOD_NAME ="gets";
		int totalRowCount =0;
		ResultSet rs =null;
		
		// Only the first occurrence of FROM counts, so everything before it is treated as the
		// select list.
		int startPointIndex =query.indexOf("FROM");
		if (startPointIndex !=-1) {
			// Index 7 is the length of "SELECT ", and the character before FROM is dropped. For
			// "SELECT A,B FROM T WHERE X" the text A,B is cut out and replaced, giving a count
			// over the same FROM and WHERE.
			String oldToReplace =query.substring(7, startPointIndex-1);
			
			// Now add a count()
			String newReplace= " COUNT(*) ";
			
			// Now replace 
			String newQuery=query.replace(oldToReplace, newReplace);
			// The rewritten SQL is printed to standard output, not to the debug trace.
			System.out.println("New SQL :"+newQuery);
			Statement stmtToBePassed = null;
			PreparedStatement countStmt =null;
			try {
				// A prepared statement is needed when named parameters must be bound. Without them
				// the query text is run on a plain Statement.
				if (filterParams != null) {
					countStmt = Utils.createPreparedStatement(newQuery, filterParams);
					rs = countStmt.executeQuery();
				} else {
					stmtToBePassed = Utils.createStatement();
				
					rs=stmtToBePassed.executeQuery(newQuery);
				}

				if (rs==null) {
					countHolder.setCount(0);
					System.out.println("Count :0");
				}
					
				
				 // The count is read from the first column of the first row. If no row comes back,
				 // countHolder keeps its earlier value.
				 if (rs.next()) {
					 totalRowCount =rs.getInt(1);
					 System.out.println("Count :"+totalRowCount);
					 countHolder.setCount(totalRowCount);
				 }
			} catch (SQLException sqle) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
			} catch (TklmDataStoreException dse) {
				dse.printStackTrace();
				
			} finally {
				// Closing the ResultSet's own statement covers both statement kinds. The else
				// branches close a statement that was created but returned no ResultSet.
				try {
					if (rs !=null) {
						rs.getStatement().close();
						rs.close();
						rs = null;
					} else if (countStmt != null) {
						countStmt.close();
					} else if (stmtToBePassed != null) {
						stmtToBePassed.close();
					}
				} catch (SQLException e) {
					Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e);
				}
			}
		}
		
		 
	}
}
