/*
 * Reads group rows from the KMT_GROUP table and turns them into KLMKeyGroup or KLMDeviceGroup
 * objects, picking the class from the GROUPTYPE column. The public lookups and searches get a
 * ResultSet, either from Search or by running SQL from GroupSQLFactory themselves. They pass it to
 * processResultSet or processKeyGroupResultSet, which build the value objects and close the result
 * set together with its statement. processResultSet can also fill member lists by running one
 * GroupMemberSearch query per row. Template searches first turn a KLMGroup template into
 * NamedParameters through getNamedParametersMap, and lookupForUpdate builds a reduced group from a
 * single row with processForUpdateRow.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.InvalidEntityTypeException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Callers reach this class only through getInstance; the constructor is private. The only
 * per-object state is the debug logger, so one shared instance serves every search.
 */
class GroupSearch {

    private static final String CLASS_NAME = GroupSearch.class.getName();

    /**
     * Accepts one or more comma-separated column names, each optionally followed by ASC or DESC in
     * any letter case, with whitespace around the parts. A name starts with a letter or underscore
     * and may contain letters, digits, underscores and dots. For example "GROUPNAME asc,
     * T1.KEYCOUNT DESC" matches, while "GROUPNAME;" or "1COL" do not. The paged searchKeyGroups
     * checks sort strings against it before appending them after ORDER BY.
     */
    private static final Pattern SORT_CLAUSE_PATTERN = Pattern
            .compile("\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?\\s*"
                    + "(,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?\\s*)*");

    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static GroupSearch theInstance = null;

    private GroupSearch() {
        // Does nothing
    }

    public static GroupSearch getInstance() {
        // The instance is built lazily on the first request; each later call returns the same
        // object.
        if (theInstance == null) {
            theInstance = new GroupSearch();
        }
        return theInstance;
    }

    /**
     * Looks up a group by uuid.
     * 
     * @param groupUuid The group uuid.
     * @return The group whose uuid matches.
     * @throws TklmDataStoreException
     */
    public KLMGroup lookup(String groupUuid) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup (GroupId)", new Object[] { groupUuid });
        // A null uuid returns null at once, before any query runs.
        if (groupUuid == null) {
            return null;
        }
        // Members are populated, so a key or device group comes back with its member id lists
        // filled in. A UUID is expected to match at most one row, and only the first group is
        // kept.
        Collection<KLMGroup> groups =
                processResultSet(new Search().lookup("KMT_GROUP", "", "UUID",
                        groupUuid), true);
        KLMGroup group = null;
        // An empty result leaves group null, so an unknown uuid returns null rather than throwing.
        if (groups.size() > 0) {
            Iterator<KLMGroup> itr = groups.iterator();
            group = itr.next();
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup (GroupId)", group);
        return group;
    }

    public KLMKeyGroup lookup(String groupUuid, boolean noMembers) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup (groupId, subset)", new Object[] { groupUuid });
        // The noMembers flag does not change the query; the row always goes through
        // processKeyGroupResultSet, which reads no member lists.
        if (groupUuid == null) {
            return null;
        }
        // processKeyGroupResultSet skips any row whose GROUPTYPE is not the key type. For example,
        // the uuid of a device group yields an empty list here, so this overload returns null for
        // it.
        List<KLMKeyGroup> groups =
                processKeyGroupResultSet(new Search().lookup("KMT_GROUP", "", "UUID",
                        groupUuid));
        KLMKeyGroup group = null;
        if (groups.size() > 0) {
            Iterator<KLMKeyGroup> itr = groups.iterator();
            group = itr.next();
        }
        debug.exit("klmstoreapi", CLASS_NAME, "lookup (groupId, subset)", group);
        return group;
    }

    /**
     * Searches for all groups
     * 
     * @return All groups including group details and members.
     * @throws TklmDataStoreException when the search fails.
     */
    public Collection<KLMGroup> searchAll() throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");
        // With populateMembers set to true, every key or device row triggers one GroupMemberSearch
        // query. For example, 50 groups cost 51 queries.
        Collection<KLMGroup> groups = processResultSet(new Search().searchAll("KMT_GROUP", ""), true);
        debug.exit("klmstoreapi", CLASS_NAME, "searchAll()", "Number of groups found: " + groups.size());
        return groups;
    }

    /**
     * This method returns all groups. The members associated with the group are not returned.
     * 
     * @return the list of groups
     * @throws TklmDataStoreException when the search fails.
     */
    public Collection<KLMGroup> searchAllGroupNames() throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchAllGroupNames()");
        // Passing false skips the member queries. It also leaves LASTACTIVEMEMBER unset, because
        // processResultSet reads that column only inside the member branch.
        Collection<KLMGroup> groups = processResultSet(new Search().searchAll("KMT_GROUP", ""), false);
        debug.exit("klmstoreapi", CLASS_NAME, "searchAllGroupNames()", "Number of groups found: "
                + groups.size());
        return groups;
    }

    /**
     * 
     * @param searchTemplate The AND search criteria.
     * @param includeMembers Set to true to include group members in the result. Otherwise, false.
     * @param deviceTypeNames Array list of device type names
     * @return The group collection
     * @throws TklmDataStoreException When the search fails.
     */
    public Collection<KLMGroup> searchByTemplate(final KLMGroup searchTemplate, boolean includeMembers,
            String[] deviceTypeNames) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)");

        // When the template carries a uuid, only UUID ends up in the parameters and its other
        // fields are ignored.
        NamedParameters np = getNamedParametersMap(searchTemplate);
        // DeviceTypeEntity turns the device type names into ids, which are passed to Search
        // together with the column name DEVICE_TYPE_ID.
        Collection<KLMGroup> groups =
                processResultSet(
                        new Search().searchByANDFilter("KMT_GROUP", "", np,
                                DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames),
                                "DEVICE_TYPE_ID"), includeMembers);
        // processResultSet always returns a list, so null here means nothing matched. Callers must
        // check for null, because no empty collection is ever returned from this method.
        if (groups == null || groups.size() == 0) {
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)",
                    "The search criteria does not match any group.");
            return null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)", groups);
        return groups;
    }

    /**
     * 
     * @param searchTemplate The AND search criteria.
     * @param includeMembers Set to true to include group members in the result. Otherwise, false.
     * @param deviceTypeNames Array list of device type names
     * @return The page of groups
     * @throws TklmDataStoreException When the search fails.
     */
    public Collection<KLMGroup> searchByTemplate(final KLMGroup searchTemplate, boolean includeMembers,
            String[] deviceTypeNames, int firstRecord, int pageSize) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)");
        String tableOrView = "KMT_GROUP";
        NamedParameters np = getNamedParametersMap(searchTemplate);
        // Same as the unpaged overload, except that firstRecord and pageSize are passed on to
        // Search to limit the rows returned.
        Collection<KLMGroup> groups =
                processResultSet(
                        new Search().searchByANDFilter(tableOrView, "", np,
                                DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames),
                                "DEVICE_TYPE_ID", firstRecord, pageSize), includeMembers);
        if (groups == null || groups.size() == 0) {
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)",
                    "The search criteria does not match any group.");
            return null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)", groups);
        return groups;
    }

    /**
     * 
     * @param searchTemplate The AND search criteria.
     * @param includeMembers Set to true to include group members in the result. Otherwise, false.
     * @param deviceTypeNames Array list of device type names
     * @param sortByFieldName Field to sort by, the format is "A ASC, B DESC.."
     * @param searchCriteria Key/Value search criteria
     * @param calculateTotal boolean
     * @param totalClientHolder total
     * @return The page of groups
     * @throws TklmDataStoreException When the search fails.
     */
    public Collection<KLMGroup> searchByTemplate(final KLMGroup searchTemplate, boolean includeMembers,
            String[] deviceTypeNames, int pageIndex, int pageSize, String sortByFieldName,
            Map<String, String> searchCriteria, boolean calculateTotal, CountHolder totalClientHolder)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)");

        String tableOrView = "KMT_GROUP";
        NamedParameters np = getNamedParametersMap(searchTemplate);
        // Sorting, the key/value criteria and the optional total count are all handed to Search,
        // which receives totalClientHolder as well.
        Collection<KLMGroup> groups =
                processResultSet(new Search().searchByANDFilter(tableOrView, "", np,
                        DeviceTypeEntity.getDeviceTypeIds(deviceTypeNames), "DEVICE_TYPE_ID",
                        pageIndex, pageSize, sortByFieldName, searchCriteria, calculateTotal, totalClientHolder),
                        includeMembers);
        // An empty page is reported as null, just as in the other template overloads.
        if (groups == null || groups.size() == 0) {
            debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)",
                    "The search criteria does not match any group.");
            return null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(groupTemplate, populateMem bers)", groups);
        return groups;
    }

    public Collection<KLMGroup> searchByGroupName(String name) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup (GroupId)", new Object[] { name });

        // A null name returns null without querying.
        if (name == null) {
            return null;
        }
        String groupAttributeName = "GROUPNAME";
        // Matches on the GROUPNAME column with members populated. Unlike searchByTemplate, an
        // empty match returns an empty collection rather than null.
        final Collection<KLMGroup> groups =
                processResultSet(new Search().searchByName("KMT_GROUP", "", groupAttributeName, name), true);

        debug.exit("klmstoreapi", CLASS_NAME, "lookup (GroupId)", groups);

        return groups;
    }

    public List<KLMKeyGroup> searchKeyGroups(int deviceTypeId, int[] deviceTypeIds) throws TklmDataStoreException {
        List<KLMKeyGroup> keyGroups = null;
        final String METHOD_NAME = "searchKeyGroups(int percentage)";
        // The SQL text comes entirely from GroupSQLFactory, built from the given device type id
        // and id array.
        String sqlCmd = GroupSQLFactory.getInstance().generateSearchKeyGroups(deviceTypeId, deviceTypeIds);

        debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, "sqlCmd=" + sqlCmd);

        Statement stmt = null;
        ResultSet rs = null;
        try {
            // The statement is not closed on success here. processKeyGroupResultSet closes it
            // through rs.getStatement() once the rows are read.
            stmt = Utils.createStatement();
            rs = stmt.executeQuery(sqlCmd);
        } catch (SQLException e) {
            // On failure the exception goes to the shared handler and the statement is closed. If
            // the handler returns instead of throwing, rs stays null and the method returns null
            // rather than an empty list.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e);
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e1) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e1);
                }
        }
        if (rs != null) {
            // Rows that are not key groups are dropped during conversion.
            keyGroups = processKeyGroupResultSet(rs);
        }
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, keyGroups != null ? "keyGroups size="
                + keyGroups.size() : "keyGroups size=0");
        return keyGroups;
    }

    public List<KLMKeyGroup> searchKeyGroups(int deviceTypeId, int[] deviceTypeIds, int firstRecord, int pageSize,
            String sortByFieldName, Map<String, String> searchCriteria, boolean calculateTotal,
            CountHolder totalClientHolder) throws TklmDataStoreException {

        // start is the number of rows skipped and end is the last row number fetched, so pageSize
        // acts as an end position and not as a count. For example, firstRecord=20 and pageSize=30
        // return rows 21 to 30.
        int start = firstRecord;
        int end = pageSize;

        String totalSqlCmd = null;
        List<KLMKeyGroup> keyGroups = null;
        final String METHOD_NAME = "searchKeyGroups(int percentage)";
        String sqlCmd = GroupSQLFactory.getInstance().generateSearchKeyGroups(deviceTypeId, deviceTypeIds);
        // These three textual rewrites join KMT_DEVICE_TYPE as T4 and add its NAME as the
        // deviceType column. They depend on the factory SQL containing these exact substrings;
        // when a substring is absent, replace changes nothing.
        sqlCmd = sqlCmd.replace("T1.DEVICE_TYPE_ID", "T1.DEVICE_TYPE_ID, T4.NAME deviceType");
        sqlCmd =
                sqlCmd.replace("KMT_GROUP T1", "KMT_GROUP T1, KMT_DEVICE_TYPE T4");
        sqlCmd =
                sqlCmd.replace("WHERE GROUPTYPE = 1", "WHERE T1.DEVICE_TYPE_ID=T4.UUID AND GROUPTYPE = 1");

        debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, "sqlCmd=" + sqlCmd);

        // Single quotes in filter values are doubled so they stay inside the SQL string literal.
        String groupNameFilter = searchCriteria.get("GROUPNAME");
        // The group name filter is always applied as a LIKE pattern, so the caller supplies any %
        // wildcards.
        if (sqlCmd != null && !sqlCmd.trim().isEmpty() && groupNameFilter != null && !groupNameFilter.trim().isEmpty()) {
            sqlCmd = sqlCmd + " AND ( T1.GROUPNAME like '" + groupNameFilter.replace("'", "''") + "' )";
        }

        String keyCountFilter = searchCriteria.get("KEYCOUNT");
        // The KEYCOUNT filter is applied only when the value contains %. For example, "5" is
        // ignored, while "5%" keeps counts whose text starts with 5.
        if (sqlCmd != null && !sqlCmd.trim().isEmpty() && keyCountFilter != null && !keyCountFilter.trim().isEmpty()
                && keyCountFilter.contains("%")) {
            sqlCmd = sqlCmd + " AND ( KEYCOUNT LIKE '" + keyCountFilter.replace("'", "''") + "' )";
        }

        String keyUnusedFilter = searchCriteria.get("KEYUNUSED");
        // The KEYUNUSED filter follows the same rule as KEYCOUNT and is ignored unless it contains
        // %.
        if (sqlCmd != null && !sqlCmd.trim().isEmpty() && keyUnusedFilter != null && !keyUnusedFilter.trim().isEmpty()
                && keyUnusedFilter.contains("%")) {
            sqlCmd = sqlCmd + " AND ( KEYUNUSED LIKE '" + keyUnusedFilter.replace("'", "''")
                    + "' )";
        }

        String deviceTypeFilter = searchCriteria.get("deviceType");
        // The deviceType filter is matched against the joined T4.NAME column, which the rewrites
        // above bring into the query.
        if (sqlCmd != null && !sqlCmd.trim().isEmpty() && deviceTypeFilter != null && !deviceTypeFilter.trim().isEmpty()) {
            sqlCmd = sqlCmd + " AND ( T4.NAME like '" + deviceTypeFilter.replace("'", "''") + "' )";
        }

        // The total is counted on the filtered SQL before ORDER BY and paging are added, so it
        // covers every matching row and not just one page.
        if (calculateTotal) {
            totalSqlCmd = sqlCmd;
            Search.getRecordCount(totalSqlCmd, totalClientHolder, null);
        }

        if (sortByFieldName != null) {
            // A sort string that does not match the pattern throws IllegalArgumentException before
            // any SQL runs; this is unchecked and is not wrapped in TklmDataStoreException.
            if (!SORT_CLAUSE_PATTERN.matcher(sortByFieldName).matches()) {
                throw new IllegalArgumentException("Invalid sort specification: " + sortByFieldName);
            }
            // The filtered query is wrapped as a subselect so that ORDER BY applies to the whole
            // joined and filtered result.
            sqlCmd = "select * from (" + sqlCmd + ") ORDER BY " + sortByFieldName;
        }

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Utils.createStatement();
            int rowStart = start;
            int rowEnd = end;
            // The inner FETCH FIRST limits the query to the first rowEnd rows, ROWNUMBER() numbers
            // them, and the outer filter keeps only the numbers above rowStart. The sort order is
            // therefore applied before the window is cut.
            String selectCmd =
                    "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + sqlCmd
                            + "  FETCH FIRST " + rowEnd + " ROWS ONLY) " + "AS INNER_TABLE) "
                            + "AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > " + rowStart;

            debug.trace("klmstoreapi", CLASS_NAME, METHOD_NAME, "selectCmd=" + selectCmd);
            rs = stmt.executeQuery(selectCmd);
        } catch (SQLException e) {
            // As in the unpaged overload, if the handler returns, rs stays null and the method
            // returns null.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e);
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e1) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e1);
                }
        }
        if (rs != null) {
            keyGroups = processKeyGroupResultSet(rs);
        }
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, keyGroups != null ? "keyGroups size="
                + keyGroups.size() : "keyGroups size=0");
        return keyGroups;
    }

    /**
     * Returns a collection of groups populated with data from the specified result set.
     * 
     * @param resultSet A <code>ResultSet</code> containing results from a group search.
     * @param populateMembers True to get the group members too.
     * @return The groups read from the result set.
     * @throws TklmDataStoreException when an error occurs while processing the <code>ResultSet</code>
     */
    private Collection<KLMGroup> processResultSet(ResultSet resultSet, boolean populateMembers)
            throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "processResultSet(rs)");
        // Groups are added in result-set order, and the list is returned even when it is empty.
        List<KLMGroup> groups = new ArrayList<KLMGroup>();
        GroupMemberSearch groupMemberSearch = GroupMemberSearch.getInstance();
        try {
            // Each row produces exactly one group, or else an exception is thrown; no row is
            // silently skipped.
            while (resultSet.next()) {
                // These lists stay null when a group has no member of that kind, so the setters
                // receive null and not an empty list.
                List<String> subGroups = null;
                List<String> keys = null;
                List<String> certs = null;
                List<String> devices = null;

                KLMGroup group = null;

                String uuid = resultSet.getString("UUID");
                int memberType = -1;

                // check the object type
                int type = resultSet.getInt("GROUPTYPE");
                // Key groups sort their members by type: GROUP ids go to subGroups, KEY ids to
                // keys, CERTIFICATE ids to certs, and every other type to devices. Only the
                // certificate, key and subgroup lists are set on the group.
                if (type == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
                    group = new KLMKeyGroup();
                    // check if we need to populate the members.
                    if (populateMembers) {
                        ((KLMKeyGroup) group).setLastActiveMember(resultSet
                                .getString("LASTACTIVEMEMBER"));
                        // Runs one member query per key group, which is why searchAllGroupNames
                        // passes false to avoid them.
                        Collection<TklmGroupMember> members = groupMemberSearch.searchByGroupId(uuid);
                        String memberUuid;
                        for (TklmGroupMember member : members) {
                            memberUuid = member.getMemberId();
                            memberType = member.getMemberType();
                            if (memberType == KLMGroup.MEMBER_TYPE.GROUP.getMemberType()) {
                                if (subGroups == null)
                                    subGroups = new ArrayList<String>();
                                subGroups.add(memberUuid);
                            } else if (memberType == KLMGroup.MEMBER_TYPE.KEY.getMemberType()) {
                                if (keys == null)
                                    keys = new ArrayList<String>();
                                keys.add(memberUuid);
                            } else if (memberType == KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType()) {
                                if (certs == null)
                                    certs = new ArrayList<String>();
                                certs.add(memberUuid);
                            } else {
                                if (devices == null)
                                    devices = new ArrayList<String>();
                                devices.add(memberUuid);
                            }
                        }

                        ((KLMKeyGroup) group).setCertIDs(certs);
                        ((KLMKeyGroup) group).setKeyIDs(keys);
                        ((KLMKeyGroup) group).setSubGroups(subGroups);
                        if ((devices != null) && devices.size() > 0) {
                        }
                    }
                } else {
                    // Device groups sort their members the same way: GROUP ids go to subGroups,
                    // DEVICE ids to devices, and every other type to certs. Only devices and
                    // subGroups are set on the group.
                    if (type == KLMGroup.GROUP_TYPE.DEVICE.getGroupType()) {
                        group = new KLMDeviceGroup();
                        // check if we need to populate the members.
                        if (populateMembers) {
                            keys = null;
                            certs = null;
                            devices = null;

                            Collection<TklmGroupMember> members = groupMemberSearch.searchByGroupId(uuid);
                            String memberUuid;
                            for (TklmGroupMember member : members) {
                                memberUuid = member.getMemberId();
                                memberType = member.getMemberType();
                                if (memberType == KLMGroup.MEMBER_TYPE.GROUP.getMemberType()) {
                                    if (subGroups == null)
                                        subGroups = new ArrayList<String>();
                                    subGroups.add(memberUuid);
                                } else if (memberType == KLMGroup.MEMBER_TYPE.DEVICE.getMemberType()) {
                                    if (devices == null)
                                        devices = new ArrayList<String>();
                                    devices.add(memberUuid);
                                } else {
                                    if (certs == null)
                                        certs = new ArrayList<String>();
                                    certs.add(memberUuid);
                                }
                            }
                            ((KLMDeviceGroup) group).setDeviceIDs(devices);
                            ((KLMDeviceGroup) group).setSubGroups(subGroups);
                            if ((certs != null) && certs.size() > 0) {
                            }
                        }
                    } else {
                        // Any GROUPTYPE other than key or device stops the whole conversion. The
                        // exception records the found type and the two accepted types, the groups
                        // already built are discarded, and the finally block still closes the
                        // result set.
                        InvalidEntityTypeException e = new InvalidEntityTypeException();
                        e.setFoundType(type);
                        e.setExpectedTypes(new int[] { KLMGroup.GROUP_TYPE.KEY.getGroupType(),
                                KLMGroup.GROUP_TYPE.DEVICE.getGroupType() });
                        throw e;
                    }
                }

                // get the common group attributes.
                group.setUuid(resultSet.getString("UUID"));
                // These common columns must be present in every row, because reading a missing
                // column raises a SQLException.
                group.setType(resultSet.getInt("GROUPTYPE"));
                group.setActivationDate(resultSet.getDate("ACTIVATIONDATE"));
                group.setActiveStateDuration(resultSet.getInt("ACTIVESTATEDURATION"));
                group.setGroupName(resultSet.getString("GROUPNAME"));
                group.setInitializationDate(resultSet.getDate("INITIALIZATIONDATE"));
                group.setDeviceType(resultSet.getInt("DEVICE_TYPE_ID"));
                // KEYCOUNT and KEYUNUSED are read only for key rows, so a query that returns only
                // device groups does not need these columns.
                if (type == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
                    ((KLMKeyGroup) group).setKeyCount(resultSet.getInt("KEYCOUNT"));
                    ((KLMKeyGroup) group).setUnusedKeyCount(resultSet
                            .getInt("KEYUNUSED"));
                }
                group.setVersion(resultSet.getInt("VERSION"));
                groups.add(group);
            }

        } catch (SQLException e) {
            // If the handler returns rather than throwing, the groups built before the failure are
            // still returned.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", e);
        } finally {
            try {
                // The statement is closed first. Under JDBC, closing a statement also closes its
                // current result set, and the following close on an already closed result set has
                // no effect.
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet.close();
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", e);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "processResultSet(rs)", "Number of groups found: "
                + groups.size());
        return groups;
    }

    /**
     * Unlike processResultSet, this method never queries members and always reads
     * LASTACTIVEMEMBER, KEYCOUNT and KEYUNUSED.
     */
    private List<KLMKeyGroup> processKeyGroupResultSet(ResultSet resultSet) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "processKeyGroupResultSet(rs)");
        List<KLMKeyGroup> groups = new ArrayList<KLMKeyGroup>();
        try {
            while (resultSet.next()) {

                KLMGroup group = null;

                // check the object type
                int type = resultSet.getInt("GROUPTYPE");
                // Non-key rows are skipped with continue instead of raising an error, so a mixed
                // result set gives back only its key groups.
                if (type == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
                    group = new KLMKeyGroup();
                    ((KLMKeyGroup) group).setLastActiveMember(resultSet
                            .getString("LASTACTIVEMEMBER"));
                } else {
                    // skip this row, we're expecting a key group.
                    continue;
                }

                // get the common group attributes.
                group.setUuid(resultSet.getString("UUID"));
                group.setType(resultSet.getInt("GROUPTYPE"));
                group.setActivationDate(resultSet.getDate("ACTIVATIONDATE"));
                group.setActiveStateDuration(resultSet.getInt("ACTIVESTATEDURATION"));
                group.setGroupName(resultSet.getString("GROUPNAME"));
                group.setInitializationDate(resultSet.getDate("INITIALIZATIONDATE"));
                ((KLMKeyGroup) group).setKeyCount(resultSet.getInt("KEYCOUNT"));
                ((KLMKeyGroup) group).setUnusedKeyCount(resultSet.getInt("KEYUNUSED"));
                group.setVersion(resultSet.getInt("VERSION"));
                group.setDeviceType(resultSet.getInt("DEVICE_TYPE_ID"));
                groups.add((KLMKeyGroup) group);
            }

        } catch (SQLException e) {
            // On a SQLException the rows converted so far are returned, provided the handler does
            // not throw.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "processKeyGroupResultSet(rs)", e);
        } finally {
            try {
                // Closing the statement here releases the statement created by the searchKeyGroups
                // methods and the statements behind Search results.
                if (resultSet != null) {
                    resultSet.getStatement().close();
                    resultSet.close();
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "processKeyGroupResultSet(rs)", e);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, "processKeyGroupResultSet(rs)", "Number of groups found: "
                + groups.size());
        return groups;
    }

    /**
     * Returns a <code>NamedParameters</code> whose parameter name-value combination depends on the field values of the
     * argument.
     * 
     * @param searchTemplate A template <code>KLMGroup</code> providing the field values for the search criteria.
     * 
     * @return <code>NamedParameters</code>
     */
    private NamedParameters getNamedParametersMap(KLMGroup searchTemplate) {
        debug.entry("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)",
                new Object[] { searchTemplate });

        // The fields checked below use -1 and below to mean "not set", so 0 is a real value to
        // filter on.
        int type = searchTemplate.getType();
        NamedParameters params = new NamedParameters();
        // A non-null uuid returns a map holding only UUID, which makes the lookup exact.
        if (searchTemplate.getUuid() != null) {
            debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)", "UUID="
                    + searchTemplate.getUuid());
            params.addParam("UUID", searchTemplate.getUuid());
            debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)",
                    "UUID specified-Other parameters will not be used.");
            return params;
        } else {
            // populate the NamedParameters
            if ((type == KLMGroup.GROUP_TYPE.KEY.getGroupType()) && (searchTemplate instanceof KLMKeyGroup)) {
                KLMKeyGroup keyGroup = (KLMKeyGroup) searchTemplate;

                if (keyGroup.getLastActiveMember() != null) {
                    String lastUsedVersion = keyGroup.getLastActiveMember();
                    debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)",
                            "last active member=" + lastUsedVersion);
                    params.addParam("LASTACTIVEMEMBER", lastUsedVersion);
                }

            }

            if (searchTemplate.getGroupName() != null) {
                String name = searchTemplate.getGroupName();
                debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)",
                        "Group name=" + name);
                params.addParam("GROUPNAME", name);
            }

            // For example, a template with name "g1", type -1, version -1 and device type 3
            // produces GROUPNAME and DEVICE_TYPE_ID, and Search combines them with AND.
            if (searchTemplate.getType() > -1) {
                debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)",
                        "Group uuid=" + type);
                params.addParam("GROUPTYPE", type);
            }
            if (searchTemplate.getVersion() > -1) {
                int version = searchTemplate.getVersion();
                debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)", "version="
                        + version);
                params.addParam("VERSION", searchTemplate.getVersion());
            }

            int deviceTypeUuid = searchTemplate.getDeviceType();
            if (deviceTypeUuid > -1) {
                debug.trace("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)",
                        "deviceTypeId=" + deviceTypeUuid);
                params.addParam("DEVICE_TYPE_ID", deviceTypeUuid);
            }

        }
        debug.exit("klmstoreapi", CLASS_NAME, "getNamedParametersMap(groupSearchTemplate)");
        return params;
    }

    public KLMGroup lookupForUpdate(String uuid) throws TklmDataStoreException {
        final String METHOD_NAME = "lookupGroupForUpdate (String)";
        debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME, new Object[] { uuid });
        // A null uuid returns null without querying.
        if (uuid == null) {
            return null;
        }
        Search search = new Search();
        // GROUPTYPE is requested so that processForUpdateRow can choose the group class, and
        // KEYCOUNT so that it can fill in key groups.
        Set<String> jdbcForUpdateExtraFilds = new HashSet<String>(1);
        jdbcForUpdateExtraFilds.add("GROUPTYPE");
        jdbcForUpdateExtraFilds.add("KEYCOUNT");
        ResultSet groups =
                search.lookupForUpdate("KMT_GROUP", "", uuid, jdbcForUpdateExtraFilds);
        KLMGroup group = null;
        try {
            // Only the first row is read; with a UUID lookup at most one row is expected.
            if (groups.next()) {
                group = processForUpdateRow(groups);
            } else {
                debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "Group with uuid " + uuid
                        + "does not exist.");
                // The return happens inside the try block, so the finally block still closes the
                // result set and its statement.
                return null;
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e);
        } finally {
            try {
                if (groups != null) {
                    // The statement belongs to this result set, so closing both here ends the
                    // query that Search.lookupForUpdate started.
                    groups.getStatement().close();
                    groups.close();
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, e);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, group.toString());
        return group;
    }

    /**
     * Builds a reduced group holding only uuid and version, plus the key count for key groups. It
     * does not read members, names or dates.
     */
    private KLMGroup processForUpdateRow(ResultSet row) throws SQLException {
        final String METHOD_NAME = "processForUpdateRow(ResultSet)";

        KLMGroup result = null;
        KLMKeyGroup keyGroup = null;
        int type = row.getInt("GROUPTYPE");
        // Key groups are built in keyGroup and returned early; device groups are built in result
        // and returned at the end.
        if (type == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
            keyGroup = new KLMKeyGroup();
        } else if (type == KLMGroup.GROUP_TYPE.DEVICE.getGroupType()) {
            result = new KLMDeviceGroup();
        }
        // KEYCOUNT is read only on this path, which matches the extra fields that lookupForUpdate
        // requests.
        if (type == KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
            keyGroup.setUuid(row.getString("UUID"));
            keyGroup.setVersion(row.getInt("VERSION"));
            keyGroup.setKeyCount(row.getInt("KEYCOUNT"));
            debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "UUID=" + keyGroup.getUuid() + ",Version="
                    + keyGroup.getVersion());
            return keyGroup;
        }
        // Only device groups reach this point, since the key type has already returned above.
        result.setUuid(row.getString("UUID"));
        result.setVersion(row.getInt("VERSION"));
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, "UUID=" + result.getUuid() + ",Version="
                + result.getVersion());
        return result;
    }

}
