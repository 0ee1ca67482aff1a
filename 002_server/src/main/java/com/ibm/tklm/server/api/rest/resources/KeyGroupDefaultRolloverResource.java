/*
 * REST endpoints that create and list default system rollovers for key groups, restricted to
 * device types of the LTO base family. The POST handler validates a JSON body, checks that the
 * usage is a device type name in that family, and requires the effective date to be today or
 * later. It then builds a KLMKeyRollOver of type LTO_DEFAULT_SYSTEM_ROLLOVER and hands it to
 * ConfigService.addRollOver. The GET handler lists rollovers of that same type for a usage and can
 * narrow them in memory by rollover uuid and/or key group name. Before rendering, it fills the
 * shared labels map, which buildResponseObject reads for each row. Validation failures give 400,
 * except message id CTGKM3023E, which gives 500; service failures give 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/keygroups/rollover")
public class KeyGroupDefaultRolloverResource extends APIResource {

    /**
     * The three columns of each listed rollover; labels maps each one to its localized header
     * text.
     */
    private enum Keys {
        KEYGROUP_ROLLOVER_UUID, SYSTEM_DEFAULT, EFFECTIVE_DATE;
    };
    /**
     * Instance state written by keyGroupDefaultRolloverList just before it calls
     * buildResponseObject; if buildResponseObject ran before those puts, labels.get would return
     * null keys for every column.
     */
    private final Map<Keys, String> labels = new HashMap<Keys, String>();
    /**
     * Both endpoints pass this family to validateDeviceType, so usage must be the name of a device
     * type in base family 2.
     */
    private static final int LTO_BASE_FAMILY = 2;
    /**
     * Message ids thrown with the offending value as argument: the date id from the POST date
     * check, the device type id from validateDeviceType.
     */
    private static final String EXCPT_INVALID_CURRENT_FUTURE_DATE = "CTGKM0837E";
    private static final String EXCPT_INVALID_DEVICE_TYPE = "CTGKM0830E";
    /**
     * Services are fetched from ServiceFactory once per resource instance; keyRolloverService adds
     * and lists rollovers, and groupService resolves key group UUIDs to names.
     */
    ConfigService keyRolloverService = ServiceFactory.getConfigService();
    GroupService groupService = ServiceFactory.getGroupService();
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    /**
     * Accepted parameter names, checked by validateRequestParameterNames: the add list covers the
     * POST body and the list list covers the GET query string.
     */
    private static final ArrayList<String> rolloverAddValidParamNames;
    private static final ArrayList<String> rolloverListValidParamNames;

    static {
        rolloverAddValidParamNames = new ArrayList<String>();
        rolloverAddValidParamNames.add("usage");
        rolloverAddValidParamNames.add("keyGroupName");
        rolloverAddValidParamNames.add("effectiveDate");
        
        rolloverListValidParamNames = new ArrayList<String>();
        rolloverListValidParamNames.add("usage");
        rolloverListValidParamNames.add("uuid");
        rolloverListValidParamNames.add("keyGroupName");
    }

    public KeyGroupDefaultRolloverResource(@Context HttpHeaders httpHeaders,
            @Context ServletContext context,
            @Context HttpServletRequest request) throws KLMException {
        super(httpHeaders, context, request);
    }

    /**
     * Creates default system rollover. The effective date must be today
     * or a date in the future.
     * 	
     * Successful Response:
     * 		- {"message id":"<status>","message id description":<msg>}
     * 		- HTTP status of 200 (OK)
     * Failed Response:
     * 		- {"error id":"<status>","error id description":<error>}
     * 		- HTTP status of 400 (Bad Request) or 500 (Internal Server Error)
     * @param json - rollover date, keygroup name and usage
     * @return - success object on success, otherwise, error
     * 
     * POST v1/keygroups/rollover
     * Content-Type: application/json
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response keyGroupDefaultRolloverAdd(OrderedJSONObject json) {
        debug.entry("server", CLASS_NAME, "keyGroupDefaultRolloverAdd");
        

        /**
         * Authenticate user
         */
        try {
            // Authentication runs before the body is read, and a failure returns the response
            // carried by the exception.
            verifyUserAuthentication();
        } catch (AuthVerificationException ave) {
            debug.trace("server", CLASS_NAME, "keyGroupDefaultRolloverAdd", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverAdd");
            return ave.getResponse();
        }
        
        OrderedJSONObject retObject = new OrderedJSONObject();
        
        String usage, keyGroupName, sDate;
        Date effectiveDate = null;

        // Any KLMException in this block ends the request with 400, except CTGKM3023E, which gives
        // 500.
        try { 
            /**
             * Validate parameter names
             */
            validateRequestParameterNames(json, rolloverAddValidParamNames);
            
            /**
             * Validate usage
             */
            usage = getParameterStringRequiredNonBlank(json, "usage");
            keyGroupName = getParameterStringRequiredNonBlank(json, "keyGroupName");
            sDate = getParameterStringRequiredNonBlank(json, "effectiveDate");

            // validateDeviceType compares value.toUpperCase() with the device type names, so
            // uppercasing here makes the stored device type name the same form that was validated;
            // for example "abc" is stored as "ABC".
            usage = usage.toUpperCase();

            validateDeviceType(LTO_BASE_FAMILY, usage);
            
            // The date string is turned into a Date before the same-day-or-later check below.
            effectiveDate = getRolloverDate(sDate);
            
            // A date before midnight today is rejected with the raw string in the message; a time
            // earlier today still passes.
            if (!isRolloverCurrentOrFuture(effectiveDate)) {
            	debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverAdd");
            	throw new KLMException(EXCPT_INVALID_CURRENT_FUTURE_DATE, new Object[]{sDate});
            }
        } catch (KLMException k) {
        	if ("CTGKM3023E".equals(k.getMessageID())) {
                debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverAdd");
                return Util.errorResponse(500, Util.errorMessage(k, locale), locale);
        	}
            debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverAdd");
            return Util.errorResponse(400, Util.errorMessage(k, locale), locale);
        }

        /**
         * Request has been validated, and KLMKeyRollover vobject
         * gathered, send to service to add.
         */
        try {
        	// The rollover targets the key group by name (setTargetName), and the type string set
        	// below is the same one the GET handler lists by.
        	KLMKeyRollOver rollover = new KLMKeyRollOver();
        	rollover.setDeviceTypeName(usage);
        	rollover.setTargetName(keyGroupName);
        	rollover.setEffectiveDate(effectiveDate);
        	// This is a system default rollover
        	rollover.setType("LTO_DEFAULT_SYSTEM_ROLLOVER");
            // Any KLMException from the service becomes a 500 response.
            keyRolloverService.addRollOver(userSession, rollover);
        } catch (KLMException k) {
            debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverAdd");
            return Util.errorResponse(500, Util.errorMessage(k, locale), locale);
        }
        // The success body pairs localized keys with status "0" and the localized add-successful
        // message.
        retObject.put(resource.getString("CTGKM6008I"), "0");
        retObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I")); // add successful
        debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverAdd");
        return Util.successResponse(retObject, locale);
    }


    /**
     * Returns a list of default system rollovers.
     * Successful Response:
     * 		- Array of rollover objects matching filter criteria
     * 		- HTTP status of 200 (OK)
     */
    @SuppressWarnings("unchecked")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response keyGroupDefaultRolloverList() {
        debug.entry("server", CLASS_NAME, "keyGroupDefaultRolloverList");
        
        /**
         * Authenticate user
         */
        try {
            // Same authentication gate as the POST handler.
            verifyUserAuthentication();
        } catch (AuthVerificationException ave) {
            debug.trace("server", CLASS_NAME, "keyGroupDefaultRolloverList", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverList");
            return ave.getResponse();
        }

        String usage, uuid, keyGroupName;
        
        try {
            /**
             * Validate parameter names
             */
            validateRequestParameterNames(servletRequest, rolloverListValidParamNames);
            // usage is required and uppercased as in POST; uuid and keyGroupName are optional and
            // may be null or empty, which selects the filtering branch below.
            usage = getParameterStringRequiredNonBlank(servletRequest, "usage").toUpperCase();
            uuid = getParameterString(servletRequest, "uuid");
            keyGroupName = getParameterString(servletRequest, "keyGroupName");
            
            validateDeviceType(LTO_BASE_FAMILY, usage);
            
        } catch (KLMException e) {
            debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverList");
     		// Same error mapping as POST: CTGKM3023E gives 500, every other validation failure
     		// 400.
     		if("CTGKM3023E".equals(e.getMessageID())) {
                return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
    		}
            return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
        }
        
        List<KLMKeyRollOver> filteredRollovers = new ArrayList<KLMKeyRollOver>();

        try {
        	
        	// All default system rollovers for the usage are fetched; uuid and key group name
        	// filters are applied afterwards in memory.
        	Collection<KLMKeyRollOver> defaultRollovers = 
        		keyRolloverService.listRollOvers(userSession, "LTO_DEFAULT_SYSTEM_ROLLOVER", usage);
            
        	/**
        	 * The request may specify additional filter criteria such as uuid and/or
        	 * keyGroupName.
        	 * 
        	 * If a uuid and/or keyGroupName filter is specified, we will need to 
        	 * check against the pool of rolloverDefaults. If a rolloverDefault, and
        	 * it's associated keygroup name matches the filter(s), then it is added
        	 * to the filteredRollvoers list.
        	 */
        	if (Utils.isEmptyOrNull(uuid) && Utils.isEmptyOrNull(keyGroupName)) {
        		// no filtering is required
        		filteredRollovers.addAll(defaultRollovers);
        	}
        	else {
        		// we will perform additional filtering in memory.
        		for (KLMKeyRollOver rollover : defaultRollovers) {
        			// Every candidate costs one groupService lookup to turn its target UUID into a
        			// group name, even when only uuid is filtered on.
        			String currUuid = rollover.getUuid();
        			String currKeyGroupName = null;
        			String currKeyGroupUuid = rollover.getTargetUuid();
	    			KLMGroup kg = new KLMKeyGroup();
	    			kg.setUuid(currKeyGroupUuid);
	    			currKeyGroupName = (groupService.getGroup(userSession, kg)).getGroupName();
	        		
        			// Both filters must match together; for example uuid "u1" with keyGroupName
        			// "g1" keeps only a rollover whose uuid is "u1" and whose key group is named
        			// "g1".
        			if (!Utils.isEmptyOrNull(uuid) && !Utils.isEmptyOrNull(keyGroupName)) {
        				// filter by both uuid and keyGroupName
		        		if (currUuid.equals(uuid) && currKeyGroupName.equals(keyGroupName)) {
		        			filteredRollovers.add(rollover);
		        		}
	        		} else if (!Utils.isEmptyOrNull(uuid)) {
	        			// filter by uuid only
	        			if (currUuid.equals(uuid)) {
		        			filteredRollovers.add(rollover);
		        		}
	        		} else if (!Utils.isEmptyOrNull(keyGroupName)) {
	        			// filter by keyGroupName only
	        			if (currKeyGroupName.equals(keyGroupName)) {
		        			filteredRollovers.add(rollover);
		        		}
	        		}
        		}
        	}

            /**
             * Create 'label' or 'column' names for returned JSON
             */
            labels.put(Keys.KEYGROUP_ROLLOVER_UUID, getMessage("CTGKM0844I", null));
            // The header for the key group column is formatted with the usage, so its text depends
            // on the requested usage.
            labels.put(Keys.SYSTEM_DEFAULT, getMessage("CTGKM0841I", new Object[]{usage}));
            labels.put(Keys.EFFECTIVE_DATE, getMessage("CTGKM0843I", null));

            JSONArray defaultRolloverObjects = new JSONArray();
            
	        // buildResponseObject does another group lookup per row; a KLMException there falls
	        // into the catch below and gives 500.
	        for (KLMKeyRollOver rollover : filteredRollovers) {
	            defaultRolloverObjects.add(buildResponseObject(rollover));
	        }
	        debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverList");
	        return Util.successResponse(defaultRolloverObjects, locale);

        } catch (KLMException k) {
            debug.exit("server", CLASS_NAME, "keyGroupDefaultRolloverList");
            return Util.errorResponse(500, Util.errorMessage(k, locale), locale);
        }
    }
    
    /**
     * Resolves the target key group's name from its UUID, formats the effective date, and puts the
     * three values under the localized labels in a fixed order.
     */
    private OrderedJSONObject buildResponseObject(KLMKeyRollOver defaultRollover) throws KLMException {
        String keyGroupName;
        String keyGroupUuid = defaultRollover.getTargetUuid();
        
    	KLMGroup keyGroup = new KLMKeyGroup();
    	keyGroup.setUuid(keyGroupUuid);
    	keyGroup = groupService.getGroup(userSession, keyGroup);
    	keyGroupName = keyGroup.getGroupName();
        
        // ICU date format with SHORT date style and LONG time style, taken from the default locale
        // rather than the request locale.
        String dateString = DateFormat.getDateTimeInstance(
        		DateFormat.SHORT, DateFormat.LONG).
        				format(defaultRollover.getEffectiveDate());
        
        OrderedJSONObject defaultRolloverObject = new OrderedJSONObject();

        defaultRolloverObject.put(labels.get(Keys.KEYGROUP_ROLLOVER_UUID), defaultRollover.getUuid());
        defaultRolloverObject.put(labels.get(Keys.SYSTEM_DEFAULT), keyGroupName);
        defaultRolloverObject.put(labels.get(Keys.EFFECTIVE_DATE), dateString);
        
        return defaultRolloverObject;
    }
    
    /**
     * Returns false only when the rollover is strictly before midnight today in the default time
     * zone; for example, 09:00 today gives true, and 23:59 yesterday gives false.
     */
    private boolean isRolloverCurrentOrFuture(Date rolloverDate) {
    	
    	Calendar today = Calendar.getInstance();
    	today.setTime(new Date());
    	// Reset time to 00:00:00:000, so that we can compare
    	// to a rollover date which may be today
    	today.set(Calendar.HOUR_OF_DAY, 0);
    	today.set(Calendar.MINUTE, 0);
    	today.set(Calendar.SECOND, 0);
    	today.set(Calendar.MILLISECOND, 0);

    	Calendar rolloverCal = Calendar.getInstance();
    	rolloverCal.setTime(rolloverDate);
    	
    	// If the rolloverCal is before today, then it is in the past. Only
    	// same day or future allowed
    	if(rolloverCal.before(today)) {
    		return false;
    	}
    	return true;
    }
    
    // Only device types of the given base family are allowed
    private void validateDeviceType(int devFamily, String value) throws KLMException {
        // Looks up all device types whose base family is devFamily and throws CTGKM0830E if the
        // uppercased value is not one of their names.
        DeviceService deviceService = ServiceFactory.getDeviceService();

        KLMDeviceType template = new KLMDeviceType();
        template.setBaseDeviceFamily(devFamily);

        Collection<KLMDeviceType> deviceTypes = deviceService.searchDeviceTypeByTemplate(userSession, template);
        // When the search returns null or no types, no check happens and any usage is accepted.
        if (deviceTypes != null && deviceTypes.size() > 0) {
            Collection<String> deviceTypeValue = new Vector<String>(deviceTypes.size());
            for (KLMDeviceType deviceType : deviceTypes) {
                deviceTypeValue.add(deviceType.getName());
            }
            if (!deviceTypeValue.contains(value.toUpperCase())) {
                throw new KLMException(EXCPT_INVALID_DEVICE_TYPE, new Object[]{value});
            }
        }
    }
}
