package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmDeviceTypeAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class implements the primary "find" methods for Device Type objects.
 * One instance of this class is created and the same instance
 * is used to handle all lookup requests.
 */
class DeviceTypeSearch {
    /**
     * Counts devices whose SYMALIAS equals the key group name, where that group belongs to the
     * device type. The two placeholders are, in order, the device type id and the group name, and
     * the caller adds its parameters in that same order.
     */
    private static final String COUNT_KEYS_IN_KEY_GROUP_IN_DEVICE_TYPE_SQL_TEMPLATE =
            "SELECT COUNT(*) AS CNT " +
            "  FROM KMT_DEVICE AS KMT_DEVICE, KMT_GROUP AS KMT_GROUP, KMT_DEVICE_TYPE AS KMT_DEVICE_TYPE " +
            "  WHERE KMT_DEVICE.SYMALIAS = KMT_GROUP.GROUPNAME " +
            "    AND KMT_GROUP.DEVICE_TYPE_ID = KMT_DEVICE_TYPE.UUID " +
            "   AND KMT_DEVICE_TYPE.UUID = ? AND KMT_GROUP.GROUPNAME = ?";

    /**
     * A device counts when either of its two key aliases matches the certificate alias. A device
     * whose two aliases both match one certificate row still counts once, because that is a single
     * join row. Several certificate rows with the same alias and device type would each be
     * counted.
     */
    private static final String COUNT_CERTS_IN_DEVICE_TYPE_SQL_TEMPLATE =
            "SELECT COUNT(*) AS CNT " +
            "  FROM KMT_DEVICE AS KMT_DEVICE, KMT_CERTSTR_RN AS KMT_CERTSTR_RN " +
            "  WHERE (KMT_DEVICE.KEYALIAS1 = KMT_CERTSTR_RN.ALIAS OR KMT_DEVICE.KEYALIAS2 = KMT_CERTSTR_RN.ALIAS) " +
            "    AND KMT_CERTSTR_RN.DEVICE_TYPE_ID = ? AND KMT_CERTSTR_RN.ALIAS = ?";


    /**
     * Only SYMALIAS is compared here, so devices that reference the key through KEYALIAS1 or
     * KEYALIAS2 are not counted.
     */
    private static final String COUNT_KEYS_IN_DEVICE_TYPE_SQL_TEMPLATE =
            "SELECT COUNT(*) AS CNT " +
                    "  FROM KMT_DEVICE AS KMT_DEVICE, KMT_KEYSTR_RN AS KMT_KEYSTR_RN " +
                    "  WHERE (KMT_DEVICE.SYMALIAS = KMT_KEYSTR_RN.ALIAS) " +
                    "    AND KMT_KEYSTR_RN.DEVICE_TYPE_ID = ? AND KMT_KEYSTR_RN.ALIAS = ?";

    private static final String CLASS_NAME = DeviceTypeSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    private static DeviceTypeSearch theInstance = null;

    /**
     * Private constructor to prevent instantiations.
     */
    private DeviceTypeSearch() {
    }

    /**
     * The instance is created on the first call and then reused.
     */
    public static DeviceTypeSearch getInstance() {
        if(theInstance == null) {
            theInstance = new DeviceTypeSearch();
        }
        return theInstance;
    }

    private static final java.util.logging.Logger trcLogger = java.util.logging.Logger.getLogger(CLASS_NAME);

    /**
     * This method is used to locate a Device Type in the Key Manager database.
     *
     * @param instanceId Device Type instance id.
     *
     * @return Device Type object or null if the Device Type can not be found.
     * @throws TklmDataStoreException
     */
    public KLMDeviceType lookup(int instanceId) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup (deviceTypeId)", new Object[]{instanceId});

        // Only the first matching row is used. Its extended attributes are then loaded with a
        // second query.
        Collection<KLMDeviceType> c = processResultSet((new Search()).searchByIntegerId("KMT_DEVICE_TYPE", "", "UUID", instanceId));
        KLMDeviceType vo = null;
        // Unlike the lookup by name, a missing device type returns null here instead of throwing.
        if (c != null && c.size() > 0) {
            vo = c.iterator().next();
            Properties props = getExtendedAttributes(instanceId);
            vo.setExtendedProperties(props);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup (deviceTypeId)", vo);

        return vo;
    }

    
    /**
     * This method is used to locate the Device Type associated with the name in the
     * Key Manager database.
     *
     * @param name Device Type name.
     *
     * @return Device Type with name.
     * @throws TklmDataStoreException ObjectDoesNotExistException if the Device Type can not be found.
     */
    public KLMDeviceType lookup(String name) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup (deviceTypeName)", new Object[]{name});

        // The exit trace is written before the not-found check, so a missing name is traced with a
        // null result and then thrown below.
        Collection<KLMDeviceType> c = processResultSet((new Search()).searchByName("KMT_DEVICE_TYPE",  "", "NAME", name));
        KLMDeviceType vo = null;
        if (c != null && c.size() > 0) {
            vo = c.iterator().next();

            Properties props = getExtendedAttributes(vo.getInstanceId());
            vo.setExtendedProperties(props);
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup (deviceTypeName)", vo);
        if (vo == null) {
            ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
            ex.setObjectName(name);
            ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
            throw ex;
        }

        return vo;
    }

    /**
     * This method is used to obtain a list of all the Device Types in the Key Manager database.
     *
     * @return Collection of KLMDeviceType objects.
     * @throws TklmDataStoreException
     */
    public Collection<KLMDeviceType> searchAll() throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");

        // The attributes of each device type are loaded with one extra query per row.
        Collection<KLMDeviceType> c = processResultSet(new Search().searchAll("KMT_DEVICE_TYPE", ""));
        if (c != null && c.size() > 0) {
            for (KLMDeviceType v : c) {
                Properties props = getExtendedAttributes(v.getInstanceId());
                v.setExtendedProperties(props);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchAll()", c);

        return c;
    }

    /**
     * This method is used to obtain a list of KLMDeviceType objects.
     *
     * @param start The administrator can optionally indicate the index number where
     * the data should begin.  For default behavior, authorized users can set this parameter to -1.
     * @param limit The administrator can optionally indicate the maximum number of entries that
     * should appear in the view.  A value of -1 indicates that all entries should be returned.
     * @param sortby  The field the records are sorted by.
     * @param filter   Filters are used to return only records that match all of the filters.
     * @param reverse 'true' value will sort the records in reverse order.
     * @return Collection of KLMDeviceType objects.
     * @throws TklmDataStoreException.
     */
    public Collection<KLMDeviceType> searchAll(
            int start,
            int limit,
            String sortby,
            Map<String, String> filter,
            boolean reverse,
            CountHolder holder,
            String name,
            Collection exclude_properties,
            Collection include_properties) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");

        // Paging, sorting and filtering are passed through unchanged. Attributes are loaded only
        // for the rows returned in this page.
        Collection<KLMDeviceType> c = processResultSet(new Search().searchAll("KMT_DEVICE_TYPE", "", start, limit, sortby, filter, reverse, holder, name, exclude_properties, include_properties));
        if (c != null && c.size() > 0) {
            for (KLMDeviceType v : c) {
                Properties props = getExtendedAttributes(v.getInstanceId());
                v.setExtendedProperties(props);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchAll()", c);
        return c;
    }

    /**
     * Locates all Devicetypes using the provided Devicetype search template.
     *
     * Note: a specified instance id will override any other search parameter.
     * @param searchTemplate   Contains the attributes of a Devicetype.
     * @return Collection of device type matching the search criteria. null is returned if no device type matches the criteria.
     * @throws TklmDataStoreException   Thrown when an error occurs while interacting with internal datastore.
     */
    public Collection<KLMDeviceType> searchByTemplate(KLMDeviceType searchTemplate)
            throws TklmDataStoreException {

        Search search = new Search();
        // Build search parameters
        NamedParameters np = getNamedParametersMap(searchTemplate);

        // Returns null, not an empty collection, when nothing matches, so callers must check for
        // null.
        Collection<KLMDeviceType> c = processResultSet(search.searchByANDFilter("KMT_DEVICE_TYPE", "", np));
        if (c == null || c.size() == 0) {
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(methodName)", "The search criteria does not match any device.");
            return null;
        } else {
            for (KLMDeviceType v : c) {
                Properties props = getExtendedAttributes(v.getInstanceId());
                v.setExtendedProperties(props);
            }
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(methodName)", c);
            return c;
        }
    }
	/**
	 * Same as the single-argument form, with index and limit passed through to restrict the rows
	 * returned.
	 */
	public Collection<KLMDeviceType> searchByTemplate (KLMDeviceType searchTemplate, int index, int limit) throws TklmDataStoreException {
		Search search = new Search();
		// Build search parameters
		NamedParameters np = getNamedParametersMap(searchTemplate);

		Collection<KLMDeviceType> c = processResultSet(search.searchByANDFilter("KMT_DEVICE_TYPE", "", np, index, limit));
		if (c == null || c.size() == 0) {
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate", "The search criteria does not match any device.");
			return null;
		} else {
			for (KLMDeviceType v : c) {
				Properties props = getExtendedAttributes(v.getInstanceId());
				v.setExtendedProperties(props);
			}
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate", c);
			return c;
		}
	}
	/**
	 * Same as the single-argument form, with paging, sorting, extra filters and the count holder
	 * passed through to the search.
	 */
	public Collection<KLMDeviceType> searchByTemplate (KLMDeviceType searchTemplate, int start, int limit, String sortby, Map<String, String> filter, boolean reverse, CountHolder holder) throws TklmDataStoreException {
		Search search = new Search();
		// Build search parameters
		NamedParameters np = getNamedParametersMap(searchTemplate);

		Collection<KLMDeviceType> c = processResultSet(search.searchByANDFilter("KMT_DEVICE_TYPE", "", np, start, limit, sortby, filter, reverse, holder));
		if (c == null || c.size() == 0) {
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate", "The search criteria does not match any device.");
			return null;
		} else {
			for (KLMDeviceType v : c) {
				Properties props = getExtendedAttributes(v.getInstanceId());
				v.setExtendedProperties(props);
			}
			debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate", c);
			return c;
		}
	}    /**
     * This method is used to extract information from a ResultSet and build a Collection
     * of KLMDeviceType objects.  It is used by any search/lookup method that returns
     * one or more complete KLMDeviceType objects.
     *
     * @param resultSet Results from a KMT_DEVICE_TYPE database query.
     *
     * @return Collection of KLMDeviceType objects.
     * @throws TklmDataStoreException.
     */
    private Collection<KLMDeviceType> processResultSet(ResultSet resultSet) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");

        // The list is created before the query is read, so a query with no rows returns an empty
        // list rather than null.
        Collection<KLMDeviceType> results = new ArrayList<KLMDeviceType>();

        try {
            KLMDeviceType co = null;

            while (resultSet.next()) {
                co = new KLMDeviceType();
                // These column names must match KMT_DEVICE_TYPE. Extended properties are not read
                // here and are filled in by the callers.
                co.setInstanceId(resultSet.getInt("UUID"));
                co.setBaseDeviceFamily(resultSet.getInt("BASE_FAMILY_ID"));
                co.setName(resultSet.getString("NAME"));
                co.setRoleName(resultSet.getString("ROLE_NAME"));
                co.setVersion(resultSet.getInt("VERSION"));

                // Add Device Type object to results
                results.add(co);
            }
        } catch (SQLException ex) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", ex);
        } finally {
            try {
                if (resultSet != null) {
                    // The statement that produced the result set is closed as well, so each search
                    // releases its own database resources. The result set cannot be read after
                    // this method returns.
                    resultSet.getStatement().close();
                    resultSet.close();
                    resultSet = null;
                }
            } catch (SQLException sqle) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", sqle);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)", results);

        return results;
    }

	/**
     * The lookupForUpdate method is used to locate a Device Type with a database "for update"
     * lock on it.
     *
     * @param deviceTypeId  Device Type instance id.
     *
     * @return DeviceType object or null if the Device Type can not be found.
     * @throws TklmDataStoreException
     */
    public KLMDeviceType lookupForUpdate(int deviceTypeId) throws TklmDataStoreException {

        String methodName = "lookupForUpdate (String)";
        debug.entry("klmstoreapi", CLASS_NAME,methodName,new Object[]{deviceTypeId});

		Search search = new Search ();

        // The id is passed as a string, and the row is read under a "for update" lock.
        ResultSet rs = search.lookupForUpdate("KMT_DEVICE_TYPE", "", String.valueOf(deviceTypeId));
        KLMDeviceType lockedExistingDeviceType = null;
        try {
			if (rs.next()) {
				// Only UUID and VERSION are set on the returned object. Name, role name and base
				// family are left at their defaults.
				lockedExistingDeviceType = processForUpdateRow(rs);
				Properties props = getExtendedAttributes(lockedExistingDeviceType.getInstanceId());
				lockedExistingDeviceType.setExtendedProperties(props);
			} else { // Device type does not exist
				debug.exit("klmstoreapi", CLASS_NAME,methodName,"Device type with uuid " +deviceTypeId  + "does not exist.");
				// A missing row returns null without throwing.
				return null;
			}
        } catch (SQLException ex) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, ex);
        } finally {
			try {
				if (rs != null) {
					rs.getStatement ().close ();
					rs.close ();
					rs = null;
				}
			} catch (SQLException sqle) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
			}
        }
        // This point is reached with a null result only if the SQL exception handler returned
        // instead of throwing.
        if(lockedExistingDeviceType == null) {
            ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
            ex.setObjectUUID(String.valueOf(deviceTypeId));
            ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICETYPE);
            throw ex;
        }
        debug.exit("klmstoreapi", CLASS_NAME,methodName, lockedExistingDeviceType.toString());
        return lockedExistingDeviceType;
    }

    /**
     * Returns the number of devices whose first or second key alias matches the certificate alias
     * within the device type, or -1 when the query returned no result set.
     */
    public int countDevicesReferencingCertificate(String alias, int deviceTypeId) throws TklmDataStoreException {
        String methodName = "countDevicesReferencingCertificate (certAlias, deviceTypeId)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{alias, deviceTypeId});
        Search search = new Search();
        // Build SQL and Named Parameters
        String sql = COUNT_CERTS_IN_DEVICE_TYPE_SQL_TEMPLATE;
        NamedParameters np = new NamedParameters();
        np.addParam("DEVICE_TYPE_ID", deviceTypeId);
        np.addParam("ALIAS", alias);

        ResultSet rs = search.executeSQL(sql, np);
        // -1 means no result set was returned, which is different from a count of 0.
        if (rs == null) {
            return -1;
        }
        int count = 0;
        try {
            // COUNT(*) always yields exactly one row, so the value in the first row is the answer.
            while (rs.next()) {
                count = rs.getInt(1);
                return count;
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqle) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
            }
        }
        return count;
    }

    /**
     * Returns the number of devices of a device type that reference a key.
     *
     * @param alias   The key alias name of the key to be referenced by devices.
     * @param deviceTypeId   The device type id.
     * @return  number of devices referencing a key with that alias name.
     * @throws TklmDataStoreException   Thrown when an error occurs while interacting with internal datastore.
     */
    public int countDevicesReferencingKey(String alias, int deviceTypeId) throws TklmDataStoreException {
        String methodName = "countDevicesReferencingKey (keyAlias, deviceTypeId)";
        debug.entry("klmstoreapi", CLASS_NAME,methodName, new Object[]{alias, deviceTypeId});
        Search search = new Search();
        // Build SQL and Named Parameters
        String sql = COUNT_KEYS_IN_DEVICE_TYPE_SQL_TEMPLATE;
        NamedParameters np = new NamedParameters();
        np.addParam("DEVICE_TYPE_ID", deviceTypeId);
        np.addParam("ALIAS", alias);

        ResultSet rs = search.executeSQL(sql, np);
        // -1 means no result set was returned, which is different from a count of 0.
        if (rs == null) {
            return -1;
        }
        int count = 0;
        try {
            while (rs.next()) {
                count = rs.getInt(1);
                return count;
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqle) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
            }
        }
        return count;
    }

    /**
     * Verifies if a key group name passed is referenced by a device in
     * the DB and returns the count.
     *
     * @param keygroup  The  key group to check.
     * @param deviceTypeId  The device type id.
     * @return The number of devices referencing the key group.
     * @throws TklmDataStoreException
     */
    public int countDevicesReferencingKeyGroup(String keygroup, int deviceTypeId) throws TklmDataStoreException {
        String methodName = "countDevicesReferencingKeyGroup (keyGroupName, deviceTypeId)";
        debug.entry("klmstoreapi", CLASS_NAME,methodName, new Object[]{keygroup, deviceTypeId});
        Search search = new Search();


        // Build SQL and Named Parameters
        String sql = COUNT_KEYS_IN_KEY_GROUP_IN_DEVICE_TYPE_SQL_TEMPLATE;
        NamedParameters np = new NamedParameters();
        np.addParam("DEVICE_TYPE_ID", deviceTypeId);
        np.addParam("GROUPNAME", keygroup);

        ResultSet rs = search.executeSQL(sql, np);
        // -1 means no result set was returned, which is different from a count of 0.
        if (rs == null) {
            return -1;
        }
        int count = 0;
        try {
            while (rs.next()) {
                count = rs.getInt(1);
                return count;
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqle) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqle);
            }
        }
        return count;
    }

    /**
     * Procces a row in a result set returned by a for update lock.
     *
     * @param rs ResultSet returned by the for update search.
     *
     * @return DeviceType object with values in the select columns set.
     * @throws SQLException.
     */
    private KLMDeviceType processForUpdateRow(ResultSet rs) throws SQLException {
        // Reads only the columns needed to check the version before an update.
        String methodName = "processForUpdateRow(ResultSet)";
        KLMDeviceType vo = new KLMDeviceType ();
        vo.setInstanceId(rs.getInt("UUID"));
        vo.setVersion(rs.getInt("VERSION"));

        debug.exit("klmstoreapi", CLASS_NAME,methodName,"UUID="+vo.getInstanceId()+ ",Version="+vo.getVersion());
        return vo;
    }

    //** Utility methods

    private Properties getExtendedAttributes(int deviceTypeId) throws TklmDataStoreException {
        Map<?, TklmDeviceTypeAttribute> mapAttributes = DeviceTypeAttributeSearch.getInstance().searchByDeviceTypeId(deviceTypeId);
        Properties props = null;
        // When a device type has no attributes this returns null, not an empty Properties object,
        // and that null is stored on the device type.
        if(mapAttributes != null && mapAttributes.size() > 0) {
            props = new Properties();
            // Only the map values are used. If two attributes share a name, the later one
            // overwrites the earlier. Properties rejects null names and values.
            for(Iterator<TklmDeviceTypeAttribute> i = mapAttributes.values().iterator(); i.hasNext();) {
                TklmDeviceTypeAttribute attr = i.next();
                props.setProperty(attr.getAttributeName(), attr.getAttributeValue());
            }
        }
        return props;
    }

    /**
     * Builds the AND filter from the template. Fields left at null or -1 are skipped.
     */
    private NamedParameters getNamedParametersMap(KLMDeviceType searchTemplate) {
        debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", new Object[]{searchTemplate});

        // Build search parameters
        NamedParameters np = new NamedParameters();
        String key = null;
        String value = null;

        // Check for Uuid
        int id = searchTemplate.getInstanceId();
        // -1 means the id is unset. Any other value, including other negative numbers, becomes the
        // only search parameter, and every other template field is ignored.
        if (id != -1) {
            key = "UUID";
            debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", "UUID="+id);
            np.addParam(key, id);
            // Id exists - other parameters will not be used.
            debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", "UUID specified - other parameters will not be used.");
            return np;
        }

        // No id - using other search parameters
        // Check for name
        value = searchTemplate.getName();
        // A null name or role name adds no filter. An empty string is still added and must match
        // exactly.
        if (value != null) {
            debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", "name="+value);
            np.addParam("NAME", value);
        }

        value = searchTemplate.getRoleName();
        if (value != null) {
            debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", "roleName="+value);
            np.addParam("ROLE_NAME", value);
        }

        id = searchTemplate.getBaseDeviceFamily();
        // Unlike the UUID check, every negative value counts as unset here, so only 0 and above
        // filter the search.
        if (id > -1) {
            debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", "baseDeviceFamily="+id);
            np.addParam("BASE_FAMILY_ID", id);
        }

        id = searchTemplate.getVersion();
        if (id > -1) {
            debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", "version="+id);
            np.addParam("VERSION", searchTemplate.getVersion());
        }

        debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(searchTemplate)", np);
        return np;
    }
}
