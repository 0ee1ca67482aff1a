/*
 * Serves the GUI's GET requests for key groups as JSON rows, with paging, sorting and wildcard
 * filtering. listKeygroups reads the query and picks one of three paths: groups low on keys across
 * all device types, bare group names for one device type (optionally without empty groups), or
 * full rows for one device type with key count, UUID and default-alias flag. getSortColumn and
 * getFilterParameters first turn UI field names into table column names through
 * getColumnForParamName. On success each path builds the Content-Range header from the request's
 * Range header and the total that the group service writes into a CountHolder.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.JSONListIntComparator;
import com.ibm.tklm.server.api.rest.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMRuntimeException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Service to manage Keys Group CRUD operations
 */
@Path(value = "v2/keygroups")
public class GUIKeyGroupResource extends GUIBaseResource {

    /**
     * Class name passed to the debug entry, trace and exit calls of the low-key path.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    public static final String KEY_GROUP = "key_group";
    private static final String DEFAULT_ALIAS = "default_alias";
    private static final String NUMBER_KEYS = "number_keys";
    private static final String UNUSED_KEYS = "unused_keys";
    private static final String NUMBER_OF_KEYS = "number_of_keys";
    /**
     * Config entry holding a device type's default key group name; a group whose name equals it is
     * flagged with CHECKED.
     */
    private static final String DEFAULT_ALIAS_PROPERTY = "symmetricKeySet";
    private static final String CHECKED = "on";
    private static final String KEY_GROUP_UUID = "key_group_uuid";
    private final String GroupType_KeyGroup = "keygroup";
    /**
     * Threshold passed to the group service when it is asked for key groups running low on keys.
     */
    private static final int LOW_KEY_PERCENT = 10;
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_FAMILY_ID = "deviceFamilyId";
    public static final String DEVICETYPE = "deviceType";
    /**
     * Query parameters accepted as filters on the per-device-type paths; "name" and key_group both
     * map to GROUPNAME.
     */
    private static final String[] FILTER_PARAMS = new String[] { KEY_GROUP, KEY_GROUP_UUID,
            "name", NUMBER_KEYS };
    /**
     * Filters accepted on the low-key path; deviceType maps to a column of the same name and
     * unused_keys to KEYUNUSED.
     */
    private static final String[] FILTER_PARAMS_LOWKEY = new String[] { KEY_GROUP, NUMBER_KEYS,
            DEVICETYPE, UNUSED_KEYS };



    /**
     * Service handles are fetched from ServiceFactory once for each resource instance and shared
     * by every method below.
     */
    CertificateOperationService service = ServiceFactory.getCertOperationService();
    GroupService groupService = ServiceFactory.getGroupService();
    KeyOperationService keyOpService = ServiceFactory.getKeyOperationService();

    public GUIKeyGroupResource(@Context HttpHeaders headers, @Context ServletContext context, @Context HttpServletRequest request)
            throws KLMException {
        super(headers, context, request);
    }

    @GET
    @Produces("application/json")
    public Response listKeygroups() {


        String deviceTypeName = getParameterString(servletRequest, "deviceType");
        String allowEmptyGroups = getParameterString(servletRequest, "allowEmptyGroups");
        String type = getParameterString(servletRequest, "type");
        // Filters are built with the per-device-type list here; the low-key branch builds its own
        // map from FILTER_PARAMS_LOWKEY.
        Map<String, String> filterParams = getFilterParameters(servletRequest, FILTER_PARAMS);
        String sortColumn = getSortColumn(servletRequest);
        // type=lowkeygroup takes priority over every other parameter, including deviceType.
        if (type != null && type.equals("lowkeygroup")) {
            return getLowKeyKeyGroups(sortColumn,
                    getFilterParameters(servletRequest, FILTER_PARAMS_LOWKEY));
        }
        // A device type is required for both listing paths; allowEmptyGroups being present at all,
        // whatever its value, selects the names-only path.
        if (deviceTypeName != null) {
            // Check to see if we should return groups with zero keys
            if (allowEmptyGroups != null) {
                return getGroups(deviceTypeName, allowEmptyGroups, sortColumn, filterParams);
            }
            return getKeyGroups(deviceTypeName, sortColumn, filterParams);

        }
        // Without deviceType and without type=lowkeygroup, no response is built and null is
        // returned.
        return null;
    }// end HTTP Get

    /**
     * Called with the device type name as groupName; each row carries it back as deviceType.
     */
    public Response getKeyGroups(String groupName, String sortColumn,
            Map<String, String> filterParams) {

        // Lists the key groups of the device type with their key count and default alias flag
        String keyGroupName = null;
        int pageSize = 0;
        int page = 0;
        String groupType = GroupType_KeyGroup;
        int order = 0;
        JSONArray jreturn = new JSONArray();
        Collection groups = null;
        boolean withTotalCount = true;
        CountHolder countHolder = new CountHolder();
        String keyCountProp = "";
        int totalCount;

        try {
            // Get the parameters
            OrderedJSONObject parameters = getGUIPaginatedParameters();
            pageSize = (int) parameters.get("offset");
            page = (int) parameters.get("count");

            String deviceName = validateKeyDeviceGroupName(groupName);

            KLMGroup group = createGroupTemplate(groupType);

            // A sort value such as "KEYCOUNT DESC" from getSortColumn is held back from the
            // service and applied after the rows are built.
            if (sortColumn != null && !sortColumn.isEmpty() && sortColumn.contains("KEYCOUNT")) {
                // the service does not sort groups on key count
                keyCountProp = sortColumn; // sort keygroups by keycount on this class before returning to UI
                sortColumn = null; // passing null to not sort on service
            }
            // keyGroupName is set to null above and not changed, so the else branch is the one
            // that runs.
            if (keyGroupName != null) {
                group.setGroupName(keyGroupName);
                if (deviceName != null) {
                    int deviceId = devGroupNameToInt(deviceName);
                    group.setDeviceType(deviceId);
                }
                KLMGroup klmgroup = groupService.getGroup(session, group);
                if (pageSize == 1 && page > 0) {
                    if (klmgroup != null) {
                        groups = Arrays.asList(klmgroup);
                    }
                }

            } else {
                if (groupType.equalsIgnoreCase(GroupType_KeyGroup)) {
                    // Check which type of Group we want
                    int gType = KLMGroup.GROUP_TYPE.KEY.getGroupType();

                    // Fetches one page of key-type groups for the device type; countHolder
                    // receives the total across all pages for Content-Range.
                    groups = groupService.getGroups(session, gType, deviceName, pageSize, page,
                            sortColumn, filterParams, withTotalCount, countHolder);

                } else {
                    throw new KLMException("CTGKM0561E", new Object[] { groupType });
                }

            }
            // Return the total count in the HTTP Header
            totalCount = countHolder.getCount();


            if ((groups != null) && groups.size() > 0) {
                // The default alias is read once per request because every group here belongs to
                // the same device type.
                String defaultAlias = getDefaultAlias(groupName);


                String defaultKeyGroupValue = "";

                Iterator iter = groups.iterator();
                // iterate through each KeyGroup that is returned
                while (iter.hasNext()) {
                    KLMGroup temp = (KLMGroup) iter.next();
                    String tempUUID = temp.getUuid();

                    // number of keys in the group
                    Integer numberOfKeysInGroup = keyOpService.getKeyCountInGroup(session,
                            tempUUID, null);


                    String tempGroupName = temp.getGroupName();
                    // Only an exact, case-sensitive name match is flagged "on"; when no default
                    // alias is configured, getDefaultAlias returns "" and no row is flagged.
                    String defaultValue = (tempGroupName.equals(defaultAlias)) ? CHECKED : "";
                    OrderedJSONObject jsonObject = new OrderedJSONObject();

                    // Group name
                    jsonObject.put(KEY_GROUP, tempGroupName);

                    // Default alias
                    jsonObject.put(DEFAULT_ALIAS, defaultValue);

                    // number of Keys

                    jsonObject.put(NUMBER_KEYS, numberOfKeysInGroup);

                    // Group UUID
                    jsonObject.put(KEY_GROUP_UUID, tempUUID);

                    jsonObject.put("deviceType", groupName);
                    // Adds the current jsonObject "row" to the value object "array".
                    jreturn.add(jsonObject);

                } // end iterate groups

            } // end has keygroup

            // The local sort orders only the rows of the page just fetched, since the service
            // received no sort column.
            if (keyCountProp != null && !keyCountProp.isEmpty() && keyCountProp.contains("KEYCOUNT")){
                // if sort has keycount in it sort list here before returning
                if(keyCountProp.contains("ASC"))
                  Collections.sort(jreturn, new JSONListIntComparator(NUMBER_KEYS));
                else if (keyCountProp.contains("DESC")){
                  // DESC reuses the ascending comparator and reverses the list, so key counts 3,
                  // 9, 5 end as 9, 5, 3.
                  Collections.sort(jreturn, new JSONListIntComparator(NUMBER_KEYS));
                  Collections.reverse(jreturn);
                }
            }

        } catch (Exception e) {
            // A KLMException is rendered in the request locale; any other exception falls back to
            // its message, or to toString when the message is null.
            String msg = "";
            if (e instanceof KLMException) {
                msg = ((KLMException) e).getMessage(locale);
            } else {
                msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
            }

            return Util.errorGUIResponse(500, msg.toString(), locale);


        }

        // Return the total count as well as the list of returned groups
        String contentRange = servletRequest.getHeader("Range")
                + "/" + String.valueOf(totalCount);
        // The header joins the client's Range value with the total, for example "items=0-24" and
        // 57 give "items=0-24/57".
        return Util.successGUIResponse(jreturn.toString(), locale, contentRange);

    }



    // Retrieves the Default Key Group Alias, if defined, else returns ""
    private String getDefaultAlias(String deviceName) throws JMRuntimeException, KLMException,
            IOException {

        ConfigService configService = ServiceFactory.getConfigService();
        // The entry is read per device type, so every device type can have its own default group.
        String defaultAlias = (String) configService.getConfigEntry(session, DEFAULT_ALIAS_PROPERTY, deviceName);

        // Null, empty or whitespace-only values all count as no default and become "".
        if (defaultAlias != null && defaultAlias.trim().length() > 0) {
            return defaultAlias;
        } else {
            return "";
        }

    }


    /**
     * Returns the keygroups that are running low on keys
     * 
     */
    private Response getLowKeyKeyGroups(String sortColumn,
            Map<String, String> filterParams) {

        // Lists key groups of every device type that the group service reports as low on keys,
        // each row carrying key and unused-key counts.
        debug.entry("server", CLASS_NAME, "getLowKeyKeyGroups(String, Map<String, String>)"); //$NON-NLS-1$


        JSONArray jreturn = new JSONArray();
        int totalCount = 0;
        int page = 0;
        int pageSize = 0;
        boolean withTotalCount = true;
        CountHolder countHolder = new CountHolder();

        try {
            OrderedJSONObject parameters = getGUIPaginatedParameters();
            pageSize = (int) parameters.get("offset");
            page = (int) parameters.get("count");



            // Passing null instead of a device type makes the query span all device types.
            List klmKeyLowGroups = this.groupService.getKeyGroups(session,
                    LOW_KEY_PERCENT, null, pageSize, page,
                    sortColumn, filterParams, withTotalCount, countHolder);

            if (klmKeyLowGroups != null && klmKeyLowGroups.size() > 0) {
                System.out.println("GUI PRCESS 1");
                String defaultAlias = "";
                String defaultValue;
                Iterator iter = klmKeyLowGroups.iterator();
                // iterate through each KeyGroup that is returned
                while (iter.hasNext()) {
                    System.out.println("GUI PRCESS 2");
                    KLMKeyGroup temp = (KLMKeyGroup) iter.next();
                    String grpName = temp.getGroupName();
                    String grpUUID = temp.getUuid();
                    // Device type details are looked up for each group because the groups may
                    // belong to different device types.
                    KLMDeviceType deviceType = deviceService
                            .lookupDeviceType(session, temp.getDeviceType());
                    String deviceTypeName = deviceType.getName();
                    int DeviceTypeId = deviceType.getBaseDeviceFamily();
                    int grpKeyCount = temp.getKeyCount();
                    int unusedKeyCount = temp.getUnusedKeyCount();

                    // The default alias is looked up per group here, since two rows can belong to
                    // different device types.
                    defaultAlias = getDefaultAlias(deviceTypeName);
                    defaultValue = grpName.equals(defaultAlias) ? CHECKED : "";
                    OrderedJSONObject jsonObject = new OrderedJSONObject();
                    jsonObject.put(KEY_GROUP, grpName);
                    jsonObject.put("deviceType", deviceTypeName);
                    jsonObject.put(NUMBER_KEYS, grpKeyCount);
                    jsonObject.put(UNUSED_KEYS, unusedKeyCount);
                    jsonObject.put(KEY_GROUP_UUID, grpUUID);
                    jsonObject.put(DEFAULT_ALIAS, defaultValue);
                    jsonObject.put(DEVICE_FAMILY_ID, DeviceTypeId);

                    jreturn.add(jsonObject);

                } // end iterate groups

            } // end has keygroup
              // Read after the loop; it is the total across all pages for the Content-Range
              // header.
              totalCount = countHolder.getCount();
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "getLowKeyKeyGroups(String, Map<String, String>)", e);
            debug.exit("server", CLASS_NAME, "getLowKeyKeyGroups(String, Map<String, String>)");
            // Both catch branches log, close the debug trace and map the error to message
            // CTGKM1214E.
            return handleException(e, "getLowKeyKeyGroups(String, Map<String, String>)", "error", "CTGKM1214E");

        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, "getLowKeyKeyGroups(String, Map<String, String>)", e);
            debug.exit("server", CLASS_NAME, "getLowKeyKeyGroups(String, Map<String, String>)");
            return handleException(e, "getLowKeyKeyGroups(String, Map<String, String>)", "error", "CTGKM1214E");


        }



        String contentRange = servletRequest.getHeader("Range")
                + "/" + String.valueOf(totalCount);
        debug.exit("console", CLASS_NAME, "getLowKeyKeyGroups(String, Map<String, String>)");
        return Util.successGUIResponse(jreturn, locale, contentRange);

    }


    /**
     * Only the "keygroup" type, in any letter case, gives a template; any other type fails with
     * CTGKM0561E carrying that type.
     */
    private KLMGroup createGroupTemplate(String groupType) throws KLMException {
        if (GroupType_KeyGroup.equalsIgnoreCase(groupType)) {
            return new KLMKeyGroup();
        }

        throw new KLMException("CTGKM0561E", new Object[] { groupType });

    }

    // Override this because we need the Business layer column name not the UI field name
    protected String getSortColumn(HttpServletRequest httpRequest) {

        // Parses a sort(...) query parameter into "COLUMN ASC" or "COLUMN DESC"; any exception
        // while parsing leaves the result null.
        String sortColumn = null;

        try {
            String query = httpRequest.getQueryString();
            String[] params = null;

            String order = "ASC";

            // A null query string leaves params null, and the resulting exception in the loop is
            // absorbed by the catch below, so the method returns null.
            if (query != null) {
                params = query.split("&");
            }

            for (int i = 0; i < params.length; i++) {
                String param = params[i];

                // For "sort(-number_keys)", start and end give "-number_keys", the minus gives
                // DESC and the column becomes KEYCOUNT, so "KEYCOUNT DESC" is returned.
                if (param.startsWith("sort(")) {
                    int start = param.indexOf('(') + 1;
                    int end = param.indexOf(')');

                    // A sort parameter without a closing parenthesis takes everything after "(".
                    if (end != -1) {
                        sortColumn = param.substring(start, end);
                    } else {
                        sortColumn = param.substring(start);
                    }

                    if (sortColumn.startsWith("-")) {
                        order = "DESC";
                        sortColumn = getColumnForParamName(sortColumn.substring(1));
                    } else if (sortColumn.startsWith("+")) {
                        order = "ASC";
                        sortColumn = getColumnForParamName(sortColumn.substring(1));
                    } else {
                        sortColumn = getColumnForParamName(sortColumn);
                    }

                    // An unknown field yields null and the loop moves on to any later sort(...)
                    // parameter instead of returning.
                    if (sortColumn != null) {
                        return sortColumn + " " + order;
                    }

                }
            }
        } catch (Exception e) {
            sortColumn = null;

        }
        return sortColumn;
    }

    /**
     * Builds a column-to-pattern map from the allowed request parameters whose value contains a
     * wildcard.
     */
    private Map<String, String> getFilterParameters(HttpServletRequest httpRequest,
            String[] validParams) {
        Map<String, String> filters = new HashMap<String, String>();

        Set<String> keys = httpRequest.getParameterMap().keySet();
        for (String key : keys) {

            // Parameters missing from validParams or without a column mapping are skipped.
            if (!isFilterParam(key, validParams)) {
                continue;
            }
            String valueColumn = getColumnForParamName(key);
            if (valueColumn == null) {
                continue;
            }

            String value = getParameterString(httpRequest, key);
            // Only wildcard values become filters: key_group=abc* gives GROUPNAME -> "abc%", while
            // key_group=abc is dropped.
            if (value.contains("*") || value.contains("?")) {
                filters.put(valueColumn, convertWildCards(value));
            }
        }


        return filters;
    }


    /**
     * Linear, case-sensitive exact match against the allowed names.
     */
    private boolean isFilterParam(String paramName, String[] validParams) {

        boolean valid = false;
        final int size = validParams.length;
        for (int i = 0; i < size; i++) {
            if (validParams[i].equals(paramName)) {
                valid = true;
                break;

            }
        }
        return valid;
    }

    // Maps UI parameters to columns in view/table
    private String getColumnForParamName(String paramName) {


        // Null, empty or blank names map to no column.
        if (paramName == null || paramName.trim().length() == 0) {
            return null;
        } // end if

        // Return the column name
        if (paramName.equals(KEY_GROUP) || paramName.equals("name")) {
            return "GROUPNAME";
        } else if (paramName.equals(KEY_GROUP_UUID)) {
            return "UUID";
        } else if (paramName.equals(NUMBER_KEYS)) {
            return "KEYCOUNT";
        } else if (paramName.equals(UNUSED_KEYS)) {
            return "KEYUNUSED";
        } else if (paramName.equals(DEVICETYPE))
            return DEVICETYPE;

        // Column not found
        return null;
    }

    // Converts UI wildcards to SQL LIKE wildcards
    private String convertWildCards(String value) {
        // Each * becomes % and each ? becomes _, so "k?y*" gives "k_y%"; null passes through
        // unchanged.
        if (value != null) {
            if (value.contains("*")) {
                value = value.replace("*", "%");
            }
            if (value.contains("?")) {
                value = value.replace("?", "_");
            }
        }
        return value;

    }

    // Get all the Groups
    public Response getGroups(String groupName, String allowEmptyGroups, String sortColumn,
            Map<String, String> filterParams) {

        // The debug entry and trace use the label "getKeyGroups()" although this method builds the
        // names-only list.
        debug.entry("console", CLASS_NAME, "getKeyGroups()");

        String groupType = GroupType_KeyGroup;
        int pageSize = 0;
        int page = 0;
        int order = 0;
        JSONArray jreturn = new JSONArray();
        boolean withTotalCount = true;
        CountHolder countHolder = new CountHolder();

        try {

            // Get the parameters
            OrderedJSONObject parameters = getGUIPaginatedParameters();
            pageSize = (int) parameters.get("offset");
            page = (int) parameters.get("count");

            boolean includeEmptyGroups = true;
            // Only "false", trimmed and in any case, drops empty groups; any other value keeps
            // them.
            if (allowEmptyGroups != null && allowEmptyGroups.trim().equalsIgnoreCase("false")) {
                includeEmptyGroups = false;
            }

            if (groupType.equalsIgnoreCase(GroupType_KeyGroup)) {
                // Check which type of Group we want
                int gType = KLMGroup.GROUP_TYPE.KEY.getGroupType();
                // Here groupName holds the device type name and selects the device type whose
                // groups are fetched.
                Collection groups = groupService.getGroups(session, gType, groupName, pageSize, page,
                        sortColumn, filterParams, withTotalCount, countHolder);
                // Return the total count in the HTTP Header
                int totalCount = countHolder.getCount();
                if (groups != null && !groups.isEmpty()) {
                    Iterator iter = groups.iterator();
                    while (iter.hasNext()) {
                        KLMGroup temp = (KLMGroup) iter.next();

                        // Dropping empty groups costs one key-count call per group on the page.
                        if (includeEmptyGroups == false) {
                            if (keyOpService.getKeyCountInGroup(session, temp.getUuid(), null) == 0) {
                                continue;
                            }
                        }

                        String tempGroupName = temp.getGroupName();
                        OrderedJSONObject jsonObject = new OrderedJSONObject();
                        // The name goes under both key_group and name, so each row carries two
                        // fields with the same value.
                        jsonObject.put(KEY_GROUP, tempGroupName);
                        jsonObject.put("name", tempGroupName);
                        jreturn.add(jsonObject);
                    }
                }

                debug.trace("console", CLASS_NAME, "getKeyGroups()", jreturn.toString());
                String contentRange = servletRequest.getHeader("Range")
                        + "/" + String.valueOf(totalCount);
                // totalCount is the service's total and is read before any empty groups are
                // dropped from the page.
                return Util.successGUIResponse(jreturn.toString(), locale, contentRange);

            } else {
                throw new KLMException("CTGKM0561E", new Object[] { groupType });
            }
        } catch (Exception e) {
            // Every failure, including the unsupported-type exception above, becomes a CTGKM0214E
            // error response.
            return handleException(e, "GET", "error", "CTGKM0214E");
        }

    }



}// end KeyGRoups
