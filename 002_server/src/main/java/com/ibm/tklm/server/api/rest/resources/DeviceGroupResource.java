/*
 * Exposes REST handlers under v1/deviceGroups that create, list and delete device groups, each
 * stored as a KLMDeviceType through the DeviceService obtained in the constructor. Every handler
 * first calls verifyUserAuthentication and returns that exception's response when it fails. It
 * then validates input, answering 400 when a KLMException arises there, and calls the service,
 * answering 500 when it fails. Listing renders each group with buildResponseObject, which writes
 * localized keys from the labels map via displayAttribute and turns the numeric base family into a
 * name with getFamilyString. The constructor must fill labels before any handler can render a
 * group.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/deviceGroups")
public class DeviceGroupResource extends APIResource {
    /**
     * Runtime class's canonical name, passed to every debug entry, trace and exit call as the
     * source class.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    OrderedJSONObject error;
    /**
     * Assigned once at the end of the constructor; every handler except the family lookup in
     * listDeviceGroups goes through this reference.
     */
    DeviceService deviceService;
    /**
     * This map belongs to the instance and is filled by its constructor with the message text
     * that the instance's getMessage returns.
     */
    private final Map<Labels, String> labels;

    /**
     * Whitelist handed to validateRequestParameterNames so a create body carrying any other key is
     * rejected with a 400 before any value is read.
     */
    private static final ArrayList<String> CreateValidParamNames = new ArrayList<String>();
    static {
        CreateValidParamNames.add("name");
        CreateValidParamNames.add("deviceFamily");
        CreateValidParamNames.add("enableKMIPDelete");
        CreateValidParamNames.add("shortName");
        CreateValidParamNames.add("longName");
        CreateValidParamNames.add("device.enableMachineAffinity");
    }
    
    /**
     * Whitelist of query parameter names accepted by listDeviceGroups; the check runs before any
     * parameter is read.
     */
    private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
    static {
        ListValidParamNames.add("name");
        ListValidParamNames.add("deviceFamily");
        ListValidParamNames.add("offset");
        ListValidParamNames.add("count");
    }

    // Following section enumerates all of the Json object labels used in support of response display attributes
    private enum Labels {
        /**
         * Each constant is mapped by the constructor to a localized message that becomes its JSON
         * key; buildResponseObject writes them in its own fixed order, not in declaration order.
         */
        DEVICEGROUPUUID, DEVICETYPE, SYMALIAS, KEYALIAS1, KEYALIAS2, SHORTNAME, LONGNAME, ROLENAME, AUTOPEND, FAMILY, KMIPDELETE, ADDNEWCERTSTOPENDING
    };

    // Hash table relating each of the response display attribute labels to a Json key; filled in by the constructor
    {
        // This initializer runs before the constructor body, so the map already exists when the
        // constructor puts the localized labels into it.
        labels = new HashMap<Labels, String>(14);
    }

    public DeviceGroupResource(@Context HttpHeaders httpHeaders, @Context ServletContext context, @Context HttpServletRequest servletRequest)
            throws KLMException {
        // The superclass is set up first because getMessage, debug, locale and userSession used
        // below and in the handlers are inherited from it.
        super(httpHeaders, context, servletRequest);
        // Each label is resolved once per instance from a message key, so the JSON keys of a
        // listed group follow the message resources rather than fixed strings.
        labels.put(Labels.DEVICEGROUPUUID, getMessage("CTGKM1100I", null));
        labels.put(Labels.DEVICETYPE, getMessage("CTGKM1112I", null));
        labels.put(Labels.FAMILY, getMessage("CTGKM1105I", null));
        labels.put(Labels.SYMALIAS, getMessage("CTGKM1113I", null));
        labels.put(Labels.KEYALIAS1, getMessage("CTGKM1114I", null));
        labels.put(Labels.KEYALIAS2, getMessage("CTGKM1115I", null));
        labels.put(Labels.SHORTNAME, getMessage("CTGKM1101I", null));
        labels.put(Labels.LONGNAME, getMessage("CTGKM1102I", null));
        labels.put(Labels.ROLENAME, getMessage("CTGKM1103I", null));
        labels.put(Labels.AUTOPEND, getMessage("CTGKM1104I", null));
        labels.put(Labels.KMIPDELETE, getMessage("CTGKM1107I", null));
        labels.put(Labels.ADDNEWCERTSTOPENDING, getMessage("CTGKM1708I", null));
        deviceService = ServiceFactory.getDeviceService();
    }

    @POST
    @Path("{name}")
    @Produces("application/json")
    public Response createDeviceGroup(@PathParam("name") String deviceGroupName, OrderedJSONObject jsonObjectRequest) {
        final String METHOD_NAME = "createDeviceGroup";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject resultObject = new OrderedJSONObject();
        Properties extendedProperties = new Properties();
        
        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ae) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return ae.getResponse();
        }

        String deviceFamilyStr = null;
        String deviceFamilyName = null;
        try {
            
            // Name whitelisting comes first, so a body with an unknown key fails before the
            // required deviceFamily is even checked.
            validateRequestParameterNames(jsonObjectRequest, CreateValidParamNames);
            
            deviceFamilyStr = getParameterStringRequiredNonBlank(jsonObjectRequest, "deviceFamily");
            // Names are checked by validateName; an invalid one, such as "9tape", fails here with
            // CTGKM1139E.
            if (validateName(deviceGroupName) == -1)
            {
                throw new KLMException("CTGKM1139E", new Object[] {deviceGroupName});
            }
            deviceFamilyName = validateFamilyDeviceGroupName(deviceFamilyStr);
            // A family that resolves to DS8K cannot get a new group through this endpoint, so it
            // is refused with CTGKM1140E.
            if (deviceFamilyName.equals(KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName()))
            {
                throw new KLMException("CTGKM1140E", new Object[] {deviceFamilyStr});
            }
            
            String enableMachineAffinity = getParameterString(jsonObjectRequest, "device.enableMachineAffinity");
            // Machine affinity is only accepted for the DS5K family. Any other family that sends
            // it gets CTGKS0073E, even when the value is valid.
            if(enableMachineAffinity != null) {
                
                if(!deviceFamilyName.equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())) {
                    throw new KLMException("CTGKS0073E", new Object[] {"device.enableMachineAffinity", deviceFamilyName});
                }

                String enableMachineAffinityStr = enableMachineAffinity.trim();
                // Only true or false is accepted, in any case and with surrounding blanks; " TRUE
                // " is stored as "true", while "yes" raises CTGKM1148E.
                if(!enableMachineAffinityStr.equalsIgnoreCase("true") && !enableMachineAffinityStr.equalsIgnoreCase("false")) {
                    throw new KLMException("CTGKM1148E");
                }
                extendedProperties.setProperty("device.enableMachineAffinity", enableMachineAffinityStr.toLowerCase());
            } else if(deviceFamilyName.equals(KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName())) {
                extendedProperties.setProperty("device.enableMachineAffinity", "false");
            }
            
            // Process KMIP Delete specific attribute
            String kmipDelete = getParameterString(jsonObjectRequest, "enableKMIPDelete");
            if (kmipDelete != null) {
                String kmipDel = kmipDelete.trim();
                // Same rule as machine affinity: a trimmed, case-insensitive true or false is
                // stored in lower case, and any other text fails with CTGKM1144E.
                if (kmipDel.equalsIgnoreCase("true") || kmipDel.equalsIgnoreCase("false")) {
                    extendedProperties.setProperty("enableKMIPDelete", kmipDel.toLowerCase());
                } else {
                    throw new KLMException("CTGKM1144E");
                }
            } else {
                // Absent means disabled, so every created group carries an explicit
                // enableKMIPDelete value.
                extendedProperties.setProperty("enableKMIPDelete", "false");
            }

            // shortName
            String shortName = getParameterString(jsonObjectRequest, "shortName");
            if (shortName != null) {
                // Stored as sent, without trimming or validation, and only when present.
                extendedProperties.setProperty("shortName", shortName);
            }
            
            // longName
            String longName = getParameterString(jsonObjectRequest, "longName");
            if (longName != null) {
                extendedProperties.setProperty("longName", longName);
            }
        } catch (KLMException e) {
            // Every validation failure above is reported as a client error (400) with the
            // localized message, before the service is called.
            return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
        }
        
        String deviceTypeName = null;
        try {
            debug.trace("server", CLASS_NAME, "DeviceGroupCreate", "device Group Name = " + deviceGroupName
                    + ", device group family = " + deviceFamilyStr + ", attributes = {" + extendedProperties + "}");
            KLMDeviceType requestDeviceType = new KLMDeviceType();
            requestDeviceType.setExtendedProperties(extendedProperties);
            requestDeviceType.setName(deviceGroupName);
            // The role name is set to the group name; buildResponseObject later shows it as the
            // ROLENAME attribute.
            requestDeviceType.setRoleName(deviceGroupName);
            // The base family is derived again from the raw request string, not from the name
            // returned by validateFamilyDeviceGroupName.
            requestDeviceType.setBaseDeviceFamily(getBaseFamily(deviceFamilyStr));

            // The service returns the stored device type; only its name is kept, and it is used
            // just for tracing.
            KLMDeviceType responseDeviceType = deviceService.createDeviceType(userSession, requestDeviceType);
            deviceTypeName = responseDeviceType.getName();
            resultObject.put(resource.getString("CTGKM6008I"), "0");
            resultObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
            debug.trace("server", CLASS_NAME, METHOD_NAME, "device group name = " + deviceTypeName);
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            // Failures raised by the service are reported as a server error (500), unlike the 400
            // used for input errors.
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }

        return Util.successResponse(resultObject, locale);
    }

    @GET
    @Produces("application/json")
    public Response listDeviceGroups() {
        final String METHOD_NAME = "listDeviceGroups";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject resultObject = new OrderedJSONObject();
        JSONArray resultsArray = new JSONArray();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ae) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return ae.getResponse();
        }
        
        Collection deviceTypeCollection = null;
        KLMDeviceType devicefamily = new KLMDeviceType();
        String devicegroupname;
        
        // Defaults used when the request gives neither offset nor count: start at the first entry
        // and return up to 2000 groups.
        int offsetValue = 1;
        int countValue = 2000;
        
        
        try {
            validateRequestParameterNames(servletRequest, ListValidParamNames);
            
            devicegroupname = getParameterString(servletRequest, "name");
            
            String devicefamilyname = getParameterString(servletRequest, "deviceFamily");
            
            // Both are read as positive non-zero integers, so an offset of 0 or a negative count
            // is rejected here as a 400.
            Integer offsetObj = getParameterIntPositiveNonZero(servletRequest, "offset");
            Integer countObj = getParameterIntPositiveNonZero(servletRequest, "count");
            
            if (devicefamilyname != null) {
                // The family filter must name a device type that exists and is itself a family
                // root.
                KLMDeviceType familyType = ServiceFactory.getDeviceService().lookupDeviceType(userSession, devicefamilyname);
                if(familyType == null) {
                    throw new KLMException("CTGKM1135E", new Object [] {devicefamilyname});
                }
                int deviceTypeId = familyType.getInstanceId();
                int baseFamilyId = familyType.getBaseDeviceFamily();
                // A type is a family root only when its base family is positive and equals its own
                // instance id. A custom group whose id is 17 and whose base family is 3 therefore
                // fails with CTGKM1135E.
                if ((baseFamilyId <= 0) || (deviceTypeId != baseFamilyId)) {
                    throw new KLMException("CTGKM1135E", new Object [] {devicefamilyname});
                } else {
                    // Only the base family is copied into the template, so the search matches
                    // every group of that family, not just the family type itself.
                    devicefamily.setBaseDeviceFamily(baseFamilyId);
                }
            }
            
            validatePaginationParameters(offsetObj, countObj);
            
            // With no paging parameters the defaults are kept; otherwise the parsed values are
            // unboxed, after validatePaginationParameters has checked them.
            if((offsetObj == null) && (countObj == null))
            {
                offsetValue = 1;
                countValue = 2000;
            }
            else
            {
                offsetValue = offsetObj;
                countValue = countObj;
            }
            
        }
        catch (KLMException e) {
            return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
        }

        try {
            // A name filter uses the unpaged template search. Its result is used only when the
            // requested offset is 1, so offset=2&name=x yields an empty answer.
            if (devicegroupname != null) {
                devicefamily.setName(devicegroupname);
                Collection searchResult = deviceService.searchDeviceTypeByTemplate(userSession, devicefamily);
                // A name search yields at most a single page, returned only for the first offset
                if (offsetValue == 1 && countValue > 0 && searchResult != null)
                {
                    deviceTypeCollection = searchResult;
                }
            } else {
                // Without a name, paging is passed through to the service; the template then holds
                // only the base family, or nothing when no family was given.
                deviceTypeCollection = deviceService.searchDeviceTypeByTemplate(userSession, devicefamily, offsetValue, countValue);
            }
            int deviceTypeCollectionSize = 0;
            if (deviceTypeCollection != null) {
                deviceTypeCollectionSize = deviceTypeCollection.size();
            }

            // An empty result returns a message object saying 0 groups were found, rather than an
            // empty JSON array.
            if (deviceTypeCollectionSize == 0) {
                resultObject.put(resource.getString("CTGKM6010I"), getMessage("CTGKM1128I", new Object[] {deviceTypeCollectionSize}));
                return Util.successResponse(resultObject, locale);
            }
            if (deviceTypeCollection != null) {
                Iterator iterator = deviceTypeCollection.iterator();
                while (iterator.hasNext()) {
                    KLMDeviceType deviceType = (KLMDeviceType) iterator.next();
                    int baseFamily = deviceType.getBaseDeviceFamily();
                    // Entries whose base family is 0 are left out of the response.
                    if (baseFamily != 0) {
                        OrderedJSONObject groupJson = new OrderedJSONObject();
                        groupJson = buildResponseObject(deviceType);
                        // buildResponseObject returns null for a family number it cannot name, and
                        // such groups are silently skipped rather than failing the request.
                        if (groupJson != null) {
                            resultsArray.add(groupJson);
                        }
                    }
                }
            }
        } catch (KLMException e) {
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }

        // A non-empty result is answered with a bare JSON array of group objects; the empty case
        // above answers with an object.
        return Util.successResponse(resultsArray, locale);
    }

    @DELETE
    @Path("{name}")
    @Produces("application/json")
    public Response deleteDeviceGroup(@PathParam("name") String deviceGroupName) {
        final String METHOD_NAME = "deleteDeviceGroup";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        OrderedJSONObject resultObject = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ae) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return ae.getResponse();
        }

        KLMDeviceType deleteDeviceGroupType = null;
        try {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "device group name = " + deviceGroupName);

            // The lookup runs before the reserved-name check, but its result is only used after
            // that check passes.
            deleteDeviceGroupType = deviceService.lookupDeviceType(userSession, deviceGroupName);
            
            // Names of built-in default types, such as the LTO or GENERIC type names in any case,
            // are refused with CTGKM1133E whether or not they exist.
            if(!notFamilyGroup(deviceGroupName))
            {
                throw new KLMException("CTGKM1133E");
            }

            if (deleteDeviceGroupType == null)
            {
                // An unknown name is reported with CTGKM3020E; like every failure in this method
                // it becomes a 500 rather than a 404 or 400.
                throw new KLMException("CTGKM3020E", new Object [] {deviceGroupName});
            }

            // Deletion is by instance id, so the row removed is the one just looked up by name.
            deviceService.deleteDeviceType(userSession, deleteDeviceGroupType.getInstanceId());
            resultObject.put(resource.getString("CTGKM6008I"), "0");
            resultObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
        }

        return Util.successResponse(resultObject, locale);
    }
    
    /**
     * Returns false when the name equals, ignoring case, any of the DefaultDeviceType names listed
     * below, and true otherwise; deleteDeviceGroup relies on this to refuse deleting built-in
     * types.
     */
    private boolean notFamilyGroup(String parameterName)
    {
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.CONFLICTED.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName()))
        {
            return false;
        }
        
        if (parameterName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNSET.getDeviceTypeName()))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns 1 for a valid group name and -1 otherwise; createDeviceGroup rejects the request on
     * -1.
     */
    private int validateName(String deviceGroupName)
    {
        // A letter or underscore followed by up to 15 letters, digits or underscores, so 1 to 16
        // characters. "TAPE_01" passes; "1TAPE" or a 17-character name fails.
        String regex = "[a-zA-Z_]([a-zA-Z_0-9]{0,15})";
        boolean ismatch = deviceGroupName.matches(regex);
        
        // A lone underscore matches the pattern but is refused separately.
        if(!ismatch || deviceGroupName.equals("_"))
        {
            return -1;
        }
        
        return 1;
    }

    /**
     * Builds one JSON object per group. It returns null when the base family number has no name,
     * which the caller treats as an entry to skip.
     */
    private OrderedJSONObject buildResponseObject(KLMDeviceType deviceFamily) throws KLMException {
        OrderedJSONObject groupsObject = new OrderedJSONObject();
        String instanceId, deviceGroupName, deviceFamilyName, symmetrickeyset, drivealias1, drivealias2;
        String deviceShortName, deviceLongName, deviceRoleName, AutoAppend, KMIPDelete, ANTP;

        // The instance id is shown as its decimal string, for example 42 becomes "42".
        instanceId = new Integer(deviceFamily.getInstanceId()).toString();
        deviceGroupName = deviceFamily.getName();
        deviceFamilyName = getFamilyString(deviceFamily.getBaseDeviceFamily());
        if(deviceFamilyName == null)
        {
            return null;
        }
        
        Properties propData = deviceFamily.getExtendedProperties();
        if (propData == null) {
            // Groups without extended properties get an empty set, so every attribute lookup below
            // yields null instead of failing.
            propData = new Properties();
        }
        if (deviceFamily.getRoleName() != null) {
            // The device type's own role name overwrites any roleName property, so ROLENAME always
            // reflects the stored role when one is set.
            propData.put("roleName", deviceFamily.getRoleName());
        }
        symmetrickeyset = drivealias1 = drivealias2 = deviceShortName = deviceLongName = deviceRoleName = AutoAppend = KMIPDelete = ANTP = null;

        if (propData != null) {
            symmetrickeyset = propData.getProperty("symmetricKeySet");
            drivealias1 = propData.getProperty("drive.default.alias1");
            drivealias2 = propData.getProperty("drive.default.alias2");
            deviceShortName = propData.getProperty("shortName");
            deviceLongName = propData.getProperty("longName");
            deviceRoleName = propData.getProperty("roleName");
            AutoAppend = propData.getProperty("device.AutoPendingAutoDiscovery");
            KMIPDelete = propData.getProperty("enableKMIPDelete");
            ANTP = propData.getProperty("AddNewCertsToPending");
        }

        // These attributes are always written, even when their value is null, so every group
        // object carries the same keys in the same order.
        displayAttribute(groupsObject, Labels.DEVICEGROUPUUID, instanceId);
        displayAttribute(groupsObject, Labels.DEVICETYPE, deviceGroupName);
        displayAttribute(groupsObject, Labels.FAMILY, deviceFamilyName);
        displayAttribute(groupsObject, Labels.SYMALIAS, symmetrickeyset);
        displayAttribute(groupsObject, Labels.KEYALIAS1, drivealias1);
        displayAttribute(groupsObject, Labels.KEYALIAS2, drivealias2);
        displayAttribute(groupsObject, Labels.SHORTNAME, deviceShortName);
        displayAttribute(groupsObject, Labels.LONGNAME, deviceLongName);
        displayAttribute(groupsObject, Labels.ROLENAME, deviceRoleName);
        
        String autoAppendValue = null;
        // Auto-pending is normalized to "0", "1" or "2". A missing value or any other text, such
        // as "yes", is shown as "0".
        if ((AutoAppend == null) || (AutoAppend.equalsIgnoreCase("0"))) {
            autoAppendValue = "0";
        } else if (AutoAppend.equalsIgnoreCase("1")) {
            autoAppendValue = "1";
        } else if (AutoAppend.equalsIgnoreCase("2")) {
            autoAppendValue = "2";
        } else
        {
            autoAppendValue = "0";
        }

        displayAttribute(groupsObject, Labels.AUTOPEND, autoAppendValue);
        displayAttribute(groupsObject, Labels.KMIPDELETE, KMIPDelete);

        // Unlike the other attributes, this key appears only when the property holds a non-empty
        // value.
        if (ANTP != null && ANTP.length() > 0) {
            displayAttribute(groupsObject, Labels.ADDNEWCERTSTOPENDING, ANTP);
        }

        return groupsObject;
    }

    // getFamilyString:
    // translates the integer value of the baseDeviceFamily into a string representation
    // family string is the general description (such as ManyDevicesToManyKeys etc)
    private String getFamilyString(int family) {
        String familystr = null;
        
        // The number is compared with the ordinal of each BaseDeviceFamily constant and mapped to
        // the matching DefaultDeviceType name. For example, the ordinal of GENERIC maps to the
        // GENERIC type name.
        if (family == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()) {
            familystr = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
        } else if (family == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
            familystr = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
        } else if (family == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) {
            familystr = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
        } else if (family == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
            familystr = KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
        } else if (family == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()) {
            familystr = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
        } else if (family == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
            familystr = KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName();
        }
        else
        {
            // Any number outside the six handled families yields null, which makes
            // buildResponseObject drop the group.
            return null;
        }
        
        return familystr;
    }
    
    private void displayAttribute(OrderedJSONObject groupsObject, Labels label, String labelValue) {
        // The key is the localized label text that the constructor stored for this Labels
        // constant, not the constant's name.
        groupsObject.put(labels.get(label), labelValue);
    }
}
