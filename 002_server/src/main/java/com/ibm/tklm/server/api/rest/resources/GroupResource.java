/*
 * Exposes REST endpoints under v1/keygroups that create, list, update and delete key groups,
 * turning service objects into JSON with localized labels. Each endpoint first checks the caller's
 * authentication and returns that failure response unchanged, then validates parameters (a failure
 * gives 400) and then calls the group service (a failure gives 500, or 400 for one message id in
 * update). The constructor fills the label map and fetches the group and device services that
 * later calls share. Listing goes through buildResponseObject, which looks up the keys,
 * certificates or devices of each group and formats them.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceGroup;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every endpoint path is relative to this one; create and delete add the group name as a path
 * segment, while list and update use the bare collection path.
 */
@Path("v1/keygroups")
public class GroupResource extends APIResource {

    /**
     * Taken from the runtime class, so trace entries name the actual resource class even if it is
     * subclassed.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    // Error JSON Object
    OrderedJSONObject error;

    // Service objects
    GroupService groupService;
    /**
     * Both service references are set once in the constructor and used by the request methods and
     * by the usage validators.
     */
    DeviceService deviceService;

    // Data Labels
    private enum Labels {
        /**
         * Each constant is a key into the labels map; buildResponseObject never writes these names
         * into the JSON, only the localized text mapped to them.
         */
        GROUPNAME, GROUPTYPE, GROUPUUID, INITIALIZATION_DATE, ACTIVATION_DATE, ACTIVE_STATE_DURATION,
        NUMSUBGROUPS, SUBGROUP_NAMES, NUMDEVICEIDS, DEVICEIDS, NUMKEYIDS, KEYIDS, NUMCERTIDS, CERTIDS,
        USAGE };    // Device Type Usage attribute display

    /**
     * Filled once per instance in the constructor, so the JSON field names follow the request
     * locale that the superclass sets up.
     */
    private final Map<Labels, String> labels = new HashMap<Labels, String>(14);

    /**
     * createGroupTemplate accepts only this type name, ignoring case; any other type raises
     * CTGKM0561E.
     */
    private final String GroupType_KeyGroup = "keygroup"; // the only valid group type allowed for the moment.

    // Parameters for POST
    private static final ArrayList<String> CreateValidParamNames = new ArrayList<String>();
    static {
        // Parameter names accepted for POST
        CreateValidParamNames.add("usage"); // Param name for Key Group Device (device type or device family.
    }

    // Parameters for GET
    private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
    static {
        // Accepted query parameter names for listGroups; name filters to a single group, usage
        // narrows by device type, and offset and count page the results.
        ListValidParamNames.add("usage");  // Param name for Key Group Device (device type or device family.
        ListValidParamNames.add("name"); // Param name for Group Name.
        ListValidParamNames.add("offset");
        ListValidParamNames.add("count");
    }
    
    // Parameters for PUT
    private static final ArrayList<String> UpdateValidParamNames = new ArrayList<String>();
    static {
        // Accepted body field names for updateGroup; uuid selects the group to change, while name
        // and usage supply the new values.
        UpdateValidParamNames.add("name");
        UpdateValidParamNames.add("usage");  // Param name for Key Group Device (device type or device family.
        UpdateValidParamNames.add("uuid");
    }

    /**
     * 
     * @param headers
     * @param context
     * @param request
     * @throws KLMException
     */
    public GroupResource(@Context HttpHeaders headers, @Context ServletContext context,
            @Context HttpServletRequest request) throws KLMException {
        // Call Super constructor.
        super(headers, context, request);
        // Initialize labels
        labels.put(Labels.GROUPNAME, this.getMessage("CTGKM0686I", null));
        labels.put(Labels.GROUPTYPE, this.getMessage("CTGKM0687I", null));
        labels.put(Labels.GROUPUUID, this.getMessage("CTGKM0688I", null));
        labels.put(Labels.INITIALIZATION_DATE, this.getMessage("CTGKM0689I", null));
        labels.put(Labels.ACTIVATION_DATE, this.getMessage("CTGKM0690I", null));
        labels.put(Labels.ACTIVE_STATE_DURATION, this.getMessage("CTGKM0691I", null));
        labels.put(Labels.NUMSUBGROUPS, this.getMessage("CTGKM0692I", null));
        labels.put(Labels.SUBGROUP_NAMES, this.getMessage("CTGKM0693I", null));
        labels.put(Labels.NUMDEVICEIDS, this.getMessage("CTGKM0694I", null));
        labels.put(Labels.DEVICEIDS, this.getMessage("CTGKM0695I", null));
        labels.put(Labels.NUMKEYIDS, this.getMessage("CTGKM0696I", null));
        labels.put(Labels.KEYIDS, this.getMessage("CTGKM0697I", null));
        labels.put(Labels.NUMCERTIDS, this.getMessage("CTGKM0698I", null));
        labels.put(Labels.CERTIDS, this.getMessage("CTGKM0699I", null));
        labels.put(Labels.USAGE, this.getMessage("CTGKM0927I", null));
        // The services are fetched after the labels, so a failure in either factory call
        // propagates as a KLMException from the constructor.
        groupService = ServiceFactory.getGroupService();
        deviceService = ServiceFactory.getDeviceService();
    }

    /**
     * Create a Group
     * 
     * @param grpName - @PathParam
     * @param jso payload object.
     * @return
     */
    @POST
    @Path("{group}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createGroup(@PathParam("group") String grpName, OrderedJSONObject jso) {
        // Entry is traced here, but only the authentication failure path traces an exit.
        debug.entry("server", CLASS_NAME, "createGroup");
        OrderedJSONObject jsonOutput = new OrderedJSONObject();
        int status = -1;
        String grpType = GroupType_KeyGroup;
        String usage = null;
        String keyGroup_DeviceType = null;
        try {
            // Authentication is checked before the body is read, so an unauthenticated caller gets
            // the authentication response even when the payload is invalid.
            verifyUserAuthentication();
        } catch (AuthVerificationException ade) {
            debug.trace("server", CLASS_NAME, "createGroup", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "createGroup");
            return ade.getResponse();
        }

        // Validate incoming parameters.
        try {
            // Body field names are checked first, then usage is required and must not be blank,
            // then the name's length and slash rules are checked; the first failure ends
            // validation with a 400.
            validateRequestParameterNames(jso, CreateValidParamNames);
            usage = getParameterStringRequiredNonBlank(jso, "usage");
            validateGroupName(grpName);
            this.validateGroupNameSlash(grpName);

            // Key Group Device may be specified in usage, as device type name or device family (LTO, DS5K).
            keyGroup_DeviceType = validateKeyDeviceGroupName(usage);
        } catch (KLMException exp) {
            // Validation problems, including an unknown or unsupported usage, become 400 with the
            // localized message of the exception.
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(exp, locale), locale);
        }

        try {
            // Always a KLMKeyGroup, because grpType is fixed to the key group type above.
            KLMGroup inputGroup = createGroupTemplate(grpType);

            debug.trace("server", CLASS_NAME, "createGroup", "group name = "
                + grpName + ", group type = " + grpType);

            inputGroup.setGroupName(grpName);

            // Usage was required non-blank during validation, so this branch runs whenever this
            // point is reached.
            if (usage != null) {

                // The device type is resolved again from the validated usage value, and its
                // instance id is stored on the group before the service creates it.
                inputGroup.setDeviceType(this.deviceService.lookupDeviceType(this.userSession,
                         keyGroup_DeviceType).getInstanceId());

                // First create the group which leaves its state ready.
                groupService.createGroup(userSession, inputGroup);

                inputGroup.getUuid();
                status = 0;
                jsonOutput.put(resource.getString("CTGKM6008I"), String.valueOf(status));
                jsonOutput.put(resource.getString("CTGKM6010I"),
                    resource.getString("CTGKM6026I"));
            }
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "createGroup", e.getLocalizedMessage());
            e.printStackTrace();
            // Any service failure, including a duplicate or missing device type reported as a
            // KLMException, is returned as 500.
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }
        return Util.successResponse(jsonOutput, locale);
    }
    

    /**
     * List Groups
     * 
     * @return
     */
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    public Response listGroups() {
        // The trace labels this method listKeyGroups, which differs from the Java method name.
        debug.entry("server", CLASS_NAME, "listKeyGroups");
        OrderedJSONObject jsonOutput = new OrderedJSONObject();
        JSONArray jsonArray = new JSONArray();
        int status = -1;
        Collection<KLMGroup> groups = null;
        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ade) {
            debug.trace("server", CLASS_NAME, "listKeyGroups", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "listKeyGroups");
            return ade.getResponse();
        }

        String name = null;
        String grpType = null;
        String usage = null;
        int offset = -1;
        int count = -1;

        // Validate incoming parameters.
        try {
            // Query parameters are read from the servlet request rather than from a body, since
            // GET carries none.
            this.validateRequestParameterNames(servletRequest, ListValidParamNames);
            // The name keeps its original case, and a blank name is treated as absent, so a
            // missing name selects the paged listing below.
            name = this.getOrigParameterStringNonBlank(servletRequest, "name");
            validateGroupName(name);
            grpType = GroupType_KeyGroup;
            // Usage becomes a family name for the built-in device types, or stays as given for a
            // custom type whose family is supported; an unknown type fails here with 400.
            usage = this.validateKeyDeviceGroupName(this.getParameterString(servletRequest,
                    "usage"));
            // Both values must be positive and non-zero when present; validatePaginationParameters
            // then checks them as a pair.
            Integer offsetInt = this.getParameterIntPositiveNonZero(servletRequest, "offset");
            Integer countInt = this.getParameterIntPositiveNonZero(servletRequest, "count");

            this.validatePaginationParameters(offsetInt, countInt);

            // Without paging parameters the list starts at 1 and returns up to 2000 groups, e.g.
            // no offset and no count give offset 1 and count 2000.
            if (offsetInt == null && countInt == null) {
                offset = 1;
                count = 2000;
            } else {
                offset = offsetInt.intValue();
                count = countInt.intValue();
            }

        } catch (KLMException exp) {
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(exp, locale), locale);
        }

        try {
            KLMGroup inputGroupObj = createGroupTemplate(grpType);

            // An exact group name search returns at most one group.
            if (name != null) {
                // A name turns the request into an exact lookup; usage is added only to narrow
                // that lookup.
                inputGroupObj.setGroupName(name);
                if (usage != null) {
                    // usage here is the output of validateKeyDeviceGroupName, and
                    // devGroupNameToInt maps it to a family ordinal or to an instance id looked up
                    // by name.
                    inputGroupObj.setDeviceType(devGroupNameToInt(usage));
                }

                KLMGroup group = groupService.getGroup(userSession, inputGroupObj);
                // The single match counts only on the first page: with offset 1 and count 5 it is
                // returned, while with offset 2 groups stays null and the "none found" reply is
                // sent.
                if (offset == 1 && count > 0 && group != null) {
                    groups = Arrays.asList(new KLMGroup[]{group});
                }
            } else {
                // grpType was set to the key group type during validation, so this check does not
                // fail on the current paths.
                if (!grpType.equalsIgnoreCase(GroupType_KeyGroup)) {
                    throw new KLMException("CTGKM0561E", new Object[]{grpType});
                }

                int groupType = KLMGroup.GROUP_TYPE.KEY.getGroupType();

                // The paged search passes the numeric key group type and the usage string; offset
                // and count come from the defaults or the query parameters.
                groups = groupService.getGroups(userSession, groupType, usage, offset, count);

            }

            // A null collection from either branch counts as zero groups.
            int groups_Size = (groups == null) ? 0 : groups.size();

            
            // An empty result is still a success, returning a message object in place of an empty
            // array.
            if (groups_Size == 0) {
       
                jsonOutput.put(resource.getString("CTGKM6010I"),
                    getMessage("CTGKM0685I",  new Object[]{groups_Size}));
         
                return Util.successResponse(jsonOutput, locale);
            }

            if (groups != null) {
                for (KLMGroup gl : groups) {
                    jsonOutput = new OrderedJSONObject();
                    // Each group becomes its own JSON object from buildResponseObject; the new
                    // object on the previous line is replaced at once.
                    jsonOutput = buildResponseObject(gl);
                    jsonArray.add(jsonOutput);
                }
            }

        } catch (KLMException e) {
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }
        // A non-empty listing returns a JSON array, while an empty one returns a single object, so
        // clients must handle both shapes.
        return Util.successResponse(jsonArray, locale);
    }
    

    /**
     * Delete a Group
     * 
     * @param grpName - @PathParam
     * @return
     */
    @DELETE
    @Path("{group}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response deleteGroup(@PathParam("group") String grpName) {
        // Delete needs only the path name; there is no body and there are no query parameters.
        debug.entry("server", CLASS_NAME, "deleteGroup");
        OrderedJSONObject jsonOutput = new OrderedJSONObject();
        int status = -1;
        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ade) {
            debug.trace("server", CLASS_NAME, "deleteGroup", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "deleteGroup");
            return ade.getResponse();
        }

        try {
            // The group is addressed by its name from the path; the service deletes by uuid.
            KLMKeyGroup template = new KLMKeyGroup();
            // Only the name is set on the template, so the lookup matches by name alone among key
            // groups.
            template.setGroupName(grpName);
            KLMGroup found = groupService.getGroup(userSession, template);
            // A found group is deleted by its uuid; when no group matches, the raw path name is
            // passed in place of a uuid.
            groupService.deleteGroup(userSession, found == null ? grpName : found.getUuid());

            status = 0;
            jsonOutput.put(resource.getString("CTGKM6008I"), String.valueOf(status));
            jsonOutput.put(resource.getString("CTGKM6010I"),
                resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "deleteGroup", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }
        return Util.successResponse(jsonOutput, locale);
    }

    /**
     * Returns -1 for null, the base family ordinal for the three built-in type names, or else the
     * instance id of a device type looked up by name; an unknown name raises CTGKM0830E.
     */
    private int devGroupNameToInt(String devGroupName) throws KLMException {
        if (devGroupName == null)
            return -1;
        else if (devGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
        else if (devGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
        else if (devGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
        else {
            // A fresh device service is fetched here rather than using the deviceService field.
            KLMDeviceType devType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, devGroupName);
            if (devType == null)
                throw new KLMException("CTGKM0830E", new Object[]{devGroupName});
            else
                return devType.getInstanceId();
        }
    }

    /**
     * Builds one group's JSON object: the common attributes first, then the fields for a device or
     * key group, chosen by the numeric group type.
     */
    private OrderedJSONObject buildResponseObject(KLMGroup grp) throws KLMException {
        OrderedJSONObject output = new OrderedJSONObject();
        KLMGroup.GROUP_TYPE groupType = KLMGroup.GROUP_TYPE.getGroupTypeVal(grp.getType());
        // An unrecognized type code is shown as its number, e.g. type 7 with no matching enum
        // value is shown as "7".
        String groupTypeName = (groupType == null) ? Integer.toString(grp.getType()) : groupType.getGroupTypeName();
        displayAttribute(output, Labels.GROUPNAME, grp.getGroupName());
        displayAttribute(output, Labels.GROUPTYPE, groupTypeName);
        displayAttribute(output, Labels.GROUPUUID, grp.getUuid());
        displayAttribute(output, Labels.INITIALIZATION_DATE, getDateValue(grp.getInitializationDate()));
        displayAttribute(output, Labels.ACTIVATION_DATE, getDateValue(grp.getActivationDate()));

        // Subgroup fields appear only when there is at least one subgroup; the names are written
        // as the collection's toString text.
        Collection<String> subGroups = grp.getSubGroups();
        int subGroupSize = (subGroups == null) ? 0 : subGroups.size();
        if (subGroupSize > 0) {
            displayAttribute(output, Labels.NUMSUBGROUPS, Integer.toString(subGroupSize));
            displayAttribute(output, Labels.SUBGROUP_NAMES, subGroups.toString());
        }
        // The branch follows the stored type code, so the cast in each case relies on the service
        // returning the matching subclass for that code.
        switch (groupType) {
        case DEVICE:
            // Device groups list their devices in detail and show the usage name when a device
            // type is set.
            KLMDeviceGroup dg = (KLMDeviceGroup) grp;

            Collection<String> deviceIDs = dg.getDeviceIDs();
            int deviceIDsSize = (deviceIDs == null) ? 0 : deviceIDs.size();
            if (deviceIDsSize > 0) {
                displayAttribute(output, Labels.NUMDEVICEIDS, Integer.toString(deviceIDsSize));
                displayVerboseDevices(output, deviceIDs);
            }

            // Display Usage attribute.
            if (dg.getDeviceType() != -1) {
                // A lookup failure leaves usage out but keeps the rest of the object.
                try {
                    String devTypeName = ServiceFactory.getDeviceService()
                        .lookupDeviceType(userSession, dg.getDeviceType()).getName();
                    displayAttribute(output, Labels.USAGE, devTypeName);
                } catch (KLMException ke) {
                    // Usage is left out when the device type cannot be resolved.
                }
            }
            break;
            
        case KEY:
            KLMKeyGroup kg = (KLMKeyGroup) grp;

            // Key groups report their keys, certificates and usage; the key service is fetched for
            // each group built.
            KeyOperationService keyService = ServiceFactory.getKeyOperationService();

            // Determine number of keys in the group
            int keysInGroupCount = keyService.getKeyCountInGroup(userSession, kg.getUuid(), null);
            List<KLMKey> keys = null;

            // The key fetch is capped at 2000, e.g. 2500 keys fetch 2000, while 150 keys fetch all
            // 150.
            int fetchCount = 0;
            if (keysInGroupCount > 2000) {
                keys = keyService.getKeysInGroup(userSession, kg.getUuid(), null, 2000);
                fetchCount = 2000;
            } else {
                keys = keyService.getKeysInGroup(userSession, kg.getUuid(), null, keysInGroupCount);
                fetchCount = keysInGroupCount;
            }
            // With no keys, the key array is left out, and so is the truncation note.
            if (fetchCount > 0) {
                // The full count is passed on, so displayVerboseKeys can add the note when keys
                // were left out.
                displayVerboseKeys(output, keys, keysInGroupCount);
            }

            // Certificate ids come from the group object itself, not from a service count, and
            // each one is resolved in displayVerboseCerts.
            Collection<String> certIDs = kg.getCertIDs();
            int certIDsSize = (certIDs == null) ? 0 : certIDs.size();
            if (certIDsSize > 0) {
                displayAttribute(output, Labels.NUMCERTIDS, Integer.toString(certIDsSize));
                displayVerboseCerts(output, certIDs);
            }

            // Display Usage attribute.
            if (kg.getDeviceType() != -1) {
                try {
                    String devTypeName = ServiceFactory.getDeviceService()
                        .lookupDeviceType(userSession, kg.getDeviceType()).getName();
                    displayAttribute(output, Labels.USAGE, devTypeName);
                } catch (KLMException ke) {
                    // Usage is left out when the device type cannot be resolved.
                }
            }

            break;
        default:
            break;
        }

        return output;
    }

    /**
     * The JSON key is the localized label text from the labels map, not the enum name.
     */
    private void displayAttribute(OrderedJSONObject response, Labels label, String value) {
        response.put(labels.get(label), value);
        return;
    }
    
    /**
     * Only the length is checked here: a null name passes, a 64-character name passes and a
     * 65-character name raises CTGKM0427E.
     */
    private void validateGroupName(String grpName) throws KLMException {
        if (grpName != null) {
            final int maxLGNLen = 64;
            if (grpName.length() > maxLGNLen) {
                throw new KLMException("CTGKM0427E", new Object[]{grpName});
            }
        }
        return;
    }
    
    /**
     * Produces the empty group object that create and list fill in; the type check here is the
     * only place a group type string is accepted.
     */
    private KLMGroup createGroupTemplate(String grpType) throws KLMException {
        if (GroupType_KeyGroup.equalsIgnoreCase(grpType)) {
            return new KLMKeyGroup();
        } else
            throw new KLMException("CTGKM0561E", new Object[]{grpType});
    }

    /**
     * Returns null for null, the family name for the three built-in type names (compared ignoring
     * case), or the original string for a custom type whose base family is one of those three.
     */
    private String validateKeyDeviceGroupName(String usage) throws KLMException {
        if (usage == null)
            return null;
        else if (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
        else if (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
        else if (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
        else {
            // Uses the service fetched in the constructor, so it depends on the constructor having
            // completed.
            KLMDeviceType devType = this.deviceService.lookupDeviceType(userSession, usage);
            if (devType == null)
                throw new KLMException("CTGKM0830E", new Object[]{usage});
            // The family is compared by enum ordinal, so the stored value must use the same
            // ordering as BaseDeviceFamily.
            int devFamily = devType.getBaseDeviceFamily();
            // A known custom type with any other family raises CTGKM1146E, which create and list
            // report as 400.
            if (devFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()
                || devFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()
                || devFamily == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal())
                return usage;
            else
                throw new KLMException("CTGKM1146E", new Object[]{usage});
        }
    }

    /**
     * Resolves each device id into a short JSON entry with uuid, serial number and device type,
     * and writes the array only if at least one device resolved.
     */
    private void displayVerboseDevices(OrderedJSONObject response, Collection<String> deviceIDs) {
        DeviceService deviceService = null;
        JSONArray jsonArray = new JSONArray();

        // The local variable is always null at this point, so the service is fetched on every
        // call; if that fails, no devices are listed.
        if (deviceService == null) {
            try {
                deviceService = ServiceFactory.getDeviceService();
            } catch (KLMException e) {
                debug.trace("klmcli", CLASS_NAME, "displayVerboseDevices", e);
            }
        }
        ArrayList<KLMDevice> devices = new ArrayList<KLMDevice>();
        if (deviceService != null) {
            for (String deviceID : deviceIDs) {
                KLMDevice device = null;
                Collection<KLMDevice> matchDevices = null;
                // Null or blank ids are skipped without a lookup.
                if (deviceID != null && deviceID.trim().length() != 0) {
                    matchDevices = new ArrayList<KLMDevice>();
                    try {
                        device = deviceService.getDeviceByUuid(userSession, deviceID);
                        matchDevices.add(device);
                    } catch (KLMException e) {
                        // A failed lookup is dropped silently, so the array can be shorter than
                        // the id collection.
                        matchDevices.clear();
                    }
                }

                // At most one device per id is added, the one just looked up.
                if (matchDevices != null && matchDevices.size() > 0) {
                    devices.add(matchDevices.iterator().next());
                }
            }
        }
        if (devices != null && devices.size() > 0) {

            for (int i = 0; i < devices.size(); i++) {
                OrderedJSONObject jsonOutput = new OrderedJSONObject();
                jsonOutput.put(resource.getString("CTGKM0662I"), 
                    devices.get(i).getDeviceUuid());
                jsonOutput.put(resource.getString("CTGKM0651I"), 
                    devices.get(i).getSerialNumber());
                jsonOutput.put(resource.getString("CTGKM0653I"), 
                    KLMDevice.getDeviceType(devices.get(i).getDeviceType()));
                jsonArray.add(jsonOutput);                
            }
            response.put(resource.getString("CTGKM6006I"), jsonArray);

        }
    }

    private void displayVerboseKeys(OrderedJSONObject response, List<KLMKey> keys, int keysInGroup) {
        JSONArray jsonArray = new JSONArray();

        if (keys != null && keys.size() > 0) {

            for (int i = 0; i < keys.size(); i++) {
                OrderedJSONObject jsonOutput = new OrderedJSONObject();

                // Aliases and keystore names are each joined with a space after every item, e.g.
                // ["a","b"] gives "a b " with a trailing space, and a null list gives an empty
                // string.
                List<String> aliases = keys.get(i).getAliases();

                List<String> keyStoreName = keys.get(i).getKeyStoreNames();

                String aliasListStrBld = "";

                if (aliases != null) {

                    for (int j = 0; j < aliases.size(); j++) {
                        aliasListStrBld = (aliasListStrBld + aliases.get(j) + " ");
                    }

                }

                String keyStoreNameListStrBld = "";

                if (keyStoreName != null) {
                    for (int j = 0; j < keyStoreName.size(); j++) {
                        keyStoreNameListStrBld = (keyStoreNameListStrBld + keyStoreName.get(j) + " ");
                    }
                }

                // The key entries share their uuid, alias and keystore label keys with the
                // certificate entries built in displayVerboseCerts.
                jsonOutput.put(resource.getString("CTGKM0662I"), keys.get(i).getUUID());
                jsonOutput.put(resource.getString("CTGKM0663I"), aliasListStrBld);
                jsonOutput.put(resource.getString("CTGKM0667I"), keyStoreNameListStrBld);
                jsonArray.add(jsonOutput);
    				}
    				
      // The key array is written only when the caller passed a non-empty list.
      response.put(resource.getString("CTGKM6005I"), jsonArray);
      
      // This writes the same message key that the list endpoint uses, so a truncated group carries
      // a note in its own object, e.g. 2500 keys give 2000 entries and the note.
      if (keysInGroup > 2000) {
          response.put(resource.getString("CTGKM6010I"), 
            resource.getString("CTGKM0732I"));
      }

    }
  }
  
  /**
   * Resolves each certificate id and writes uuid, aliases and keystore names; if the service
   * cannot be fetched, or every id fails, no certificate array is written.
   */
  private void displayVerboseCerts(OrderedJSONObject response, Collection<String> certIDs)
  {
    CertificateOperationService certificateService = null;
    JSONArray jsonArray = new JSONArray();
    try {
      certificateService = ServiceFactory.getCertOperationService();
    } catch (KLMException e) {
      debug.trace("klmcli", CLASS_NAME, 
              "displayVerboseCerts", e);
    }
    ArrayList<KLMCertificate> certs = new ArrayList<KLMCertificate>();
    if (certificateService != null) {
      // Each id is looked up on its own; a failure is traced and skipped, so the remaining
      // certificates are still listed.
      for (String uuid : certIDs) {
        KLMCertificate cert = null;
        try {
          cert = certificateService
                  .searchCertificate(userSession, uuid);
          certs.add(cert);

        } catch (KLMException e) {
          debug.trace("klmcli", CLASS_NAME,
                  "displayVerboseCerts", e);

        }
      }
    }
    if (certs != null && certs.size() > 0) {

      for (int i = 0; i < certs.size(); i++) {
        OrderedJSONObject jsonOutput = new OrderedJSONObject();

        // Aliases and keystore names are joined with trailing spaces, the same way as in
        // displayVerboseKeys.
        List<String> aliases = certs.get(i).getAliases();

        List<String> keyStoreName = certs.get(i).getKeyStoreNames();

        String aliasListStrBld = "";

        if (aliases != null) {
          for (int j = 0; j < aliases.size(); j++) {
            aliasListStrBld = (aliasListStrBld + aliases.get(j) + " ");
          }
        }

        String keyStoreNameListStrBld = "";

        if (keyStoreName != null) {
          for (int j = 0; j < keyStoreName.size(); j++) {
            keyStoreNameListStrBld = (keyStoreNameListStrBld + keyStoreName
                    .get(j) + " ");
          }
        }

        jsonOutput.put(resource.getString("CTGKM0662I"), certs.get(i).getUUID());
        jsonOutput.put(resource.getString("CTGKM0663I"), aliasListStrBld);
        jsonOutput.put(resource.getString("CTGKM0667I"), keyStoreNameListStrBld);
        jsonArray.add(jsonOutput);

      }
      
      // Certificates go under their own key, separate from the key array written by
      // displayVerboseKeys.
      response.put(resource.getString("CTGKM6007I"), jsonArray);
    }
  }

    /**
     * Update a Group
     * 
     * @param jso payload object.
     * @return
     */
    @PUT
    @Produces({ MediaType.APPLICATION_JSON })
    public Response updateGroup(OrderedJSONObject jso) {
      
        // Update takes all of its input from the body: uuid selects the group, and name and usage
        // give the new values.
        debug.entry("server", CLASS_NAME, "updateGroup");
        OrderedJSONObject jsonOutput = new OrderedJSONObject();
        
        String groupName = null;
        String groupUuid = null;

        KLMGroup group = null;
        String usage = null;
        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ade) {
            debug.trace("server", CLASS_NAME, "updateGroup", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "updateGroup");
            return ade.getResponse();
        }

        // Stays -1 unless usage is converted below; because usage is required, the conversion
        // always runs.
        int keyGroup_DeviceType = -1;

        
        // Validate incoming parameters.
        try {
            this.validateRequestParameterNames(jso, UpdateValidParamNames);
            // Usage is required and must not be blank, while name and uuid are optional and may
            // stay null.
            usage = getParameterStringRequiredNonBlank(jso, "usage");
            // The name keeps its original case, while uuid is read with the plain getter.
            groupName =
                    this.getOrigParameterString(jso, "name");
            groupUuid =
                    this.getParameterString(jso, "uuid");
      
            debug.trace("server", CLASS_NAME, "updateGroup",
                    "usage = " + usage + ", name = " + groupName + ", uuid = " + groupUuid);
      

            // Key Group Device may be specified in usage, as device type name or device family (LTO, DS5K).
            keyGroup_DeviceType = this.validateKeyDeviceGroupNameInt(usage);

            // A plain KLMGroup tagged as a key group carries the new values; the uuid is passed to
            // the service separately.
            group = new KLMGroup();
            group.setGroupName(groupName);
            group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
            group.setDeviceType(keyGroup_DeviceType);

      } catch (KLMException exp) {
          debug.trace("server", CLASS_NAME, "updateGroup", exp.getLocalizedMessage());
          debug.exit("server", CLASS_NAME, "updateGroup");
          return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(exp, locale), locale);
      }

      try {
          // The name is not length-checked here as it is in create and list, so any limit on it
          // comes from the service.
          this.groupService.updateGroupEntry(userSession, groupUuid, group);
          jsonOutput.put(resource.getString("CTGKM6008I"), String.valueOf(0));
          jsonOutput.put(resource.getString("CTGKM6010I"),
            resource.getString("CTGKM6026I"));
      } catch (KLMException exp) {
            // This one message id is reported as a client error (400); every other service failure
            // becomes 500.
            if (exp.getMessageID().equals("CTGKM0705E")) {
                debug.trace("server", CLASS_NAME, "updateGroup", exp.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, "updateGroup");
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(exp, locale), locale);
            } else {
                debug.trace("server", CLASS_NAME, "updateGroup", exp.getLocalizedMessage());
                debug.exit("server", CLASS_NAME, "updateGroup");
                exp.printStackTrace();
                return Util.errorResponse(500, Util.errorMessage(exp, locale), locale);
            }
        }
        debug.exit("server", CLASS_NAME, "updateGroup");
        return Util.successResponse(jsonOutput, locale);
    }

    /**
     * Mirrors validateKeyDeviceGroupName but returns a number: -1 for null, the family ordinal for
     * a built-in name, or the instance id of a supported custom type.
     */
    private int validateKeyDeviceGroupNameInt(String usage) throws KLMException {
        if (usage == null)
            return -1;
        else if (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
        else if (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
        else if (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
            return KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
        else {
            // An unknown type raises CTGKM0830E, and a type whose base family is not one of the
            // three built-ins raises CTGKM1146E; both reach the caller as 400.
            KLMDeviceType devType = this.deviceService.lookupDeviceType(userSession, usage);
            if (devType == null)
                throw new KLMException("CTGKM0830E", new Object[]{usage});
            int devFamily = devType.getBaseDeviceFamily();
            if (devFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()
                || devFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()
                || devFamily == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal())
                return devType.getInstanceId();
            else
                throw new KLMException("CTGKM1146E", new Object[]{usage});
        }
    }
}
