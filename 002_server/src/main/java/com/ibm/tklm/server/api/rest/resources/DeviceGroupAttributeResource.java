/*
 * Serves the v1/deviceGroupAttributes REST resource, which reads, sets and removes the extended
 * properties of one device group. Each handler first authenticates the caller, then checks the
 * request's parameter names and the group name, then looks up the group through the shared
 * DeviceService. validDeviceAttributes narrows the allowed property keys to the group's base
 * device family; GET uses it to choose output fields, while PUT and DELETE use it to reject keys
 * before or while writing. Input and lookup problems answer 400 and other service failures answer
 * 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/deviceGroupAttributes")
public class DeviceGroupAttributeResource extends APIResource {

	/**
	 * Used as the class argument in every debug entry, trace and exit call.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();

	OrderedJSONObject error;

	/**
	 * Obtained once per resource instance and shared by the GET, PUT and DELETE handlers.
	 */
	DeviceService deviceService = ServiceFactory.getDeviceService();
	/**
	 * Loads message texts by message ID; only the static label block below reads it.
	 */
	private static PropertyResource res = new PropertyResource(
			"com.ibm.tklm.messages.");

	// Labels enum
	private enum Labels {
		/**
		 * Each constant is mapped to localized text in the static block below, and that text
		 * becomes a JSON key in the GET response.
		 */
		DEVICEGROUPUUID, DEVICEGROUPNAME, SYMMETRICKEYSET, DEFAULTALIAS1, DEFAULTALIAS2, SHORTNAME, LONGNAME, ROLENAME, AUTOPEND, FAMILY, KMIPDELETE, MACHINEAFFINITY, ADDNEWCERTSTOPENDING
	};

	// labels hashmap
	private static final Map<Labels, String> labels = new HashMap<Labels, String>(
			Labels.values().length);
	static {
		// The label texts are resolved once when the class loads, not per request.
		labels.put(Labels.DEVICEGROUPUUID,
				res.getFormattedString("CTGKM1100I", null));
		labels.put(Labels.DEVICEGROUPNAME,
				res.getFormattedString("CTGKM1112I", null));
		labels.put(Labels.SYMMETRICKEYSET,
				res.getFormattedString("CTGKM1113I", null));
		labels.put(Labels.DEFAULTALIAS1,
				res.getFormattedString("CTGKM1114I", null));
		labels.put(Labels.DEFAULTALIAS2,
				res.getFormattedString("CTGKM1115I", null));
		labels.put(Labels.SHORTNAME, res.getFormattedString("CTGKM1101I", null));
		labels.put(Labels.LONGNAME, res.getFormattedString("CTGKM1102I", null));
		labels.put(Labels.ROLENAME, res.getFormattedString("CTGKM1103I", null));
		labels.put(Labels.AUTOPEND, res.getFormattedString("CTGKM1104I", null));
		labels.put(Labels.FAMILY, res.getFormattedString("CTGKM1105I", null));
		labels.put(Labels.KMIPDELETE,
				res.getFormattedString("CTGKM1107I", null));
		labels.put(Labels.MACHINEAFFINITY,
				res.getFormattedString("CTGKM1705I", null));
		labels.put(Labels.ADDNEWCERTSTOPENDING,
				res.getFormattedString("CTGKM1708I", null));
	}

	/**
	 * Global whitelist for PUT keys; only the keys matter, because every value is false and
	 * callers use containsKey or size.
	 */
	protected static final Map<String, Boolean> validAttributes = new HashMap<String, Boolean>();
	static {
		validAttributes.put("symmetricKeySet", false);
		validAttributes.put("drive.default.alias1", false);
		validAttributes.put("drive.default.alias2", false);
		validAttributes.put("shortName", false);
		validAttributes.put("longName", false);
		validAttributes.put("device.AutoPendingAutoDiscovery", false);
      validAttributes.put("device.enableMachineAffinity", false);
      validAttributes.put("enableKMIPDelete", false);
      validAttributes.put("AddNewCertsToPending", false);
	};
	
	/* Map for supported delete attributes */
	protected static final Map<String, Boolean> validDeleteAttributes = new HashMap<String, Boolean>();
	static {
		// This delete whitelist leaves out device.AutoPendingAutoDiscovery,
		// device.enableMachineAffinity and enableKMIPDelete, so a DELETE naming any of them fails
		// in validatePropertyNames with CTGKM0633E.
		validDeleteAttributes.put("symmetricKeySet", false);
		validDeleteAttributes.put("drive.default.alias1", false);
		validDeleteAttributes.put("drive.default.alias2", false);
		validDeleteAttributes.put("shortName", false);
		validDeleteAttributes.put("longName", false);
      validDeleteAttributes.put("AddNewCertsToPending", false);

	};

	// Params accepted for get / list
	private static final ArrayList<String> getListValidParamNames;
	static {
		// GET accepts only the name parameter; any other query parameter is rejected.
		getListValidParamNames = new ArrayList<String>();
		// NAME is a compile-time constant, so reading it here, above its declaration, still gives
		// "name".
		getListValidParamNames.add(DeviceGroupAttributeResource.NAME);
	};

	// Params accepted for update
	private static final ArrayList<String> updateValidParamNames;
	static {
		// PUT bodies may hold only the group name and the attributes object.
		updateValidParamNames = new ArrayList<String>();
		updateValidParamNames.add(DeviceGroupAttributeResource.NAME);
		updateValidParamNames.add(DeviceGroupAttributeResource.ATTRIB);
	};

	protected static final String NAME = "name";
	protected static final String ATTRIB = "attributes";

	/* Params accepted for delete */
	private static final ArrayList<String> deleteValidParamNames;
	static {
		// DELETE uses the singular "attribute", which holds a comma-separated list of property
		// names.
		deleteValidParamNames = new ArrayList<String>();
		deleteValidParamNames.add(NAME);
		deleteValidParamNames.add("attribute");
	};

	// setup servlet context information
	public DeviceGroupAttributeResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest httpServletRequest) throws KLMException {
		// The handlers below read inherited state such as servletRequest, userSession, locale,
		// resource and debug.
		super(httpHeaders, servletContext, httpServletRequest);
	}

	@GET
	@Produces({ "application/json" })
	public Response getDeviceGroupAttributeslist() {
		debug.entry("server", CLASS_NAME, "getDeviceGroupAttributeList");

		// create result array object
		JSONArray responseArray = new JSONArray();

		// get the device group name
		String deviceGroupName = null;
		// Used as a search template with only its name set, so the group name is the only match
		// criterion.
		KLMDeviceType filter = new KLMDeviceType();
		OrderedJSONObject parameters = new OrderedJSONObject();

		// authenticate account before proceeding
		try {
			// Authentication comes before any parameter is read; on failure the exception already
			// carries the response to return.
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "getDeviceGroupAttributeList",
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, "getDeviceGroupAttributeList");
			return ex.getResponse();
		}

		// verify parameters
		try {
			// Unknown query parameter names throw KLMException, which the catch below turns into
			// 400.
			validateRequestParameterNames(servletRequest, getListValidParamNames);
			deviceGroupName = getParameterStringRequiredNonBlank(
					servletRequest, NAME);
			debug.trace("server", CLASS_NAME, "getDeviceGroupAttributeList","device group Name = " + deviceGroupName);
			if (deviceGroupName != null) {
				// The validated form of the name, not the raw input, goes into the filter.
				deviceGroupName = validateDeviceGroupName(deviceGroupName);
				filter.setName(deviceGroupName);
			}
		} catch (KLMException e) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
					Util.errorMessage(e, locale), locale);
		}

		// process and build response
		try {

			KLMDeviceType found = null;
			// Only the first group in the search result is used; the loop breaks straight after
			// taking it.
			Collection deviceTypeList = deviceService.searchDeviceTypeByTemplate(userSession, filter);
			if (deviceTypeList != null) {
				for (Iterator it = deviceTypeList.iterator(); it.hasNext();) {
					found = (KLMDeviceType) it.next();
					break;
				}
			}
			// A null or empty result is reported as CTGKM0830E, which the catch maps to 400 rather
			// than 500.
			if (found == null) {
				throw new KLMException("CTGKM0830E",
						new Object[] { deviceGroupName });
			}
			// The response array therefore holds at most one group object.
			responseArray.add(buildResponseObject(found));
		} catch (KLMException e) {
			if (e.getMessageID().equals("CTGKM0830E")) {
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,
						Util.errorMessage(e, locale), locale);
			}
			// Any other message ID from the service becomes 500.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}

		return Util.successResponse(responseArray, locale);
	}

	/**
	 * Builds the GET output for one group: three common fields always, and family-specific fields
	 * only when validDeviceAttributes allows them.
	 */
	private OrderedJSONObject buildResponseObject(KLMDeviceType deviceType) {
		OrderedJSONObject entryObj = new OrderedJSONObject();
		
		Properties properties = deviceType.getExtendedProperties();
		// An empty Properties stands in for missing ones, so each getProperty below returns null
		// instead of failing; those nulls are still written as field values.
		if(properties == null)
			properties = new Properties();
		
		// Get a list of valid properties for the device
		Map<String, Boolean> valid = validDeviceAttributes(deviceType);

		// Long name
		buildJSONOutputObjectField(Labels.LONGNAME, properties.getProperty("longName"), entryObj);
		
		// short name
		buildJSONOutputObjectField(Labels.SHORTNAME, properties.getProperty("shortName"), entryObj);
		
		// KMIP Delete
		buildJSONOutputObjectField(Labels.KMIPDELETE, properties.getProperty("enableKMIPDelete"), entryObj);
		
		// symmetric key set
		if(valid.containsKey("symmetricKeySet"))
			buildJSONOutputObjectField(Labels.SYMMETRICKEYSET, properties.getProperty("symmetricKeySet"), entryObj);

		// default alias 1
		if(valid.containsKey("drive.default.alias1"))
			buildJSONOutputObjectField(Labels.DEFAULTALIAS1, properties.getProperty("drive.default.alias1"), entryObj);

		// default alias 2
		if(valid.containsKey("drive.default.alias2"))
			buildJSONOutputObjectField(Labels.DEFAULTALIAS2, properties.getProperty("drive.default.alias2"), entryObj);

		// AutoPendingAutoDiscovery
		if (valid.containsKey("device.AutoPendingAutoDiscovery")) {
			String autoPend = properties.getProperty("device.AutoPendingAutoDiscovery");
			// Normalizes the stored value to "0", "1" or "2": null, "0" and any other text, such
			// as "3" or "yes", are all reported as "0".
			if (autoPend == null || autoPend.equals("0"))
				autoPend = "0";
			else if (autoPend.equals("1")) {
				autoPend = "1";
			} else if (autoPend.equals("2")) {
				autoPend = "2";
			} else
				autoPend = "0";
			buildJSONOutputObjectField(Labels.AUTOPEND, autoPend, entryObj);
		}

		// Machine Affinity
		if (valid.containsKey("device.enableMachineAffinity"))
			buildJSONOutputObjectField(Labels.MACHINEAFFINITY, properties.getProperty("device.enableMachineAffinity"), entryObj);
		
		// Add New Certs to pending
		String addNew = properties.getProperty("AddNewCertsToPending");
		// Unlike the fields above, this one is left out entirely when the property is absent or
		// empty, even for families that support it.
		if (addNew != null && addNew.length() > 0 && valid.containsKey("AddNewCertsToPending"))
			buildJSONOutputObjectField(Labels.ADDNEWCERTSTOPENDING, addNew, entryObj);
		
		return entryObj;
	}

	private void buildJSONOutputObjectField(Labels label, String value, OrderedJSONObject entryObj) {
		// If a label has no text, the field is skipped and only a trace line is written.
		if (labels.containsKey(label)) {
				entryObj.put(labels.get(label), value);
		} else {
				debug.trace("server", "buildJSONOutputObjectField", CLASS_NAME, "Label text not found for " + label);
		}
		
		return;
	}

	/**
	 * Returns the keys allowed for this group: five common keys plus those of its base family, or
	 * null for a null group. For example, an LTO group gets six keys including symmetricKeySet,
	 * and a TS3592 group gets seven with both default aliases.
	 */
	protected Map<String, Boolean> validDeviceAttributes(KLMDeviceType deviceType) {
		if (deviceType == null)
			return null;

		Map<String, Boolean> validAttr = new HashMap<String, Boolean>(validAttributes.size());
		
		validAttr.put("longName", false);
		validAttr.put("shortName", false);
		validAttr.put("roleName", false);
		validAttr.put("enableKMIPDelete", false);
		validAttr.put("device.AutoPendingAutoDiscovery", false);
		
		int deviceTypeID = deviceType.getInstanceId();
		int family = deviceType.getBaseDeviceFamily();
		// The stored family is an integer compared with enum ordinals, so it matches only while
		// BaseDeviceFamily keeps its declaration order.
		if (family ==  KLMDeviceType.BaseDeviceFamily.LTO.ordinal())
			validAttr.put("symmetricKeySet", false);
		if (family ==  KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())
			validAttr.put("device.enableMachineAffinity", false);
		if (family ==  KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
			validAttr.put("drive.default.alias1", false);
			validAttr.put("drive.default.alias2", false);
		}
		if (family ==  KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
			validAttr.put("AddNewCertsToPending", false);
		}
					
		return validAttr;
	}

	@PUT
	@Produces({ "application/json" })
	public Response updatetDeviceGroupAttributes(OrderedJSONObject requestObj) {
		debug.entry("server", CLASS_NAME, "updatetDeviceGroupAttributes");

		OrderedJSONObject responseStatusObj = new OrderedJSONObject();

		// authenticate account before proceeding
		try {
			// PUT follows the same authentication-first rule as GET.
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "updatetDeviceGroupAttributes",
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, "updatetDeviceGroupAttributes");
			return ex.getResponse();
		}

		// verify required parameters
		Properties attribValues = null;
		String deviceGroupName = null;
		int deviceTypeID = 0;
		String property = null, attrib = null;
		Enumeration propertyKeys = null;

		try {
			validateRequestParameterNames(requestObj, updateValidParamNames);
			deviceGroupName = getParameterStringRequiredNonBlank(requestObj,NAME);
			attribValues = getParameterProperties(requestObj,ATTRIB);
			// Keys are checked against the global whitelist before the empty check below and
			// before the group lookup.
			validatePropertyNames(attribValues, validAttributes, ATTRIB);
			// A missing or empty attributes object is rejected with CTGKM1138E as a 400.
			if (attribValues == null || attribValues.isEmpty()) {
				throw new KLMException("CTGKM1138E");
			}
			String validatedName = validateDeviceGroupName(deviceGroupName);

			// check or device group does not exist
			KLMDeviceType deviceType = deviceService.lookupDeviceType(userSession, validatedName);
			// An unknown group name is reported with the caller's original name and answers 400.
			if (deviceType == null) {
				throw new KLMException("CTGKM3020E",new Object[] { deviceGroupName });
			}
			deviceTypeID = deviceType.getInstanceId();
			
			// unsupported properties for this device type will be caught
			Map<String, Boolean> validAttr = validDeviceAttributes(deviceType);
						
			// Check input has only valid attributes
			propertyKeys = attribValues.keys();
			// Every key is checked against the family's allowed set before any write. For example,
			// drive.default.alias1 on an LTO group fails with CTGKS0073E and nothing is stored.
			while (propertyKeys.hasMoreElements()) {
				attrib = (String) propertyKeys.nextElement();
				if (!validAttr.containsKey(attrib)) {
					throw new KLMException("CTGKS0073E", new Object[] { attrib, deviceGroupName });
				}
			}
			// The check loop above used up the enumeration, so a fresh one is taken for the write
			// loop.
			propertyKeys = attribValues.keys();
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "updatetDeviceGroupAttributes",e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "updatetDeviceGroupAttributes");
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}

		// add or update each property that has been passed with the group name
		try {
			// Values are checked inside this loop, so a bad value for a later key aborts after
			// earlier keys were already written; the order comes from the Properties hash table,
			// not from the request.
			while (propertyKeys.hasMoreElements()) {
				attrib = (String) propertyKeys.nextElement();
				property = attribValues.getProperty(attrib);
				// Modify value before update is valid
				if (property != null)
					property = property.trim();
				// Boolean flags accept any letter case and are stored in lowercase; for example "
				// TRUE " becomes "true" after trim and lowercasing.
				if (attrib.equals("enableKMIPDelete")) {
					if (property.equalsIgnoreCase("true") || property.equalsIgnoreCase("false"))
						property = property.toLowerCase();
					else
						throw new KLMException("CTGKM1144E");
				}
				if (attrib.equals("device.enableMachineAffinity")) {
					if (property.equalsIgnoreCase("true") || property.equalsIgnoreCase("false"))
						property = property.toLowerCase();
					else
						throw new KLMException("CTGKM1148E");
				}
				// Only "0", "1" or "2" are accepted, the same three values the GET output reports.
				if (attrib.equals("device.AutoPendingAutoDiscovery")) {
					if (property.equalsIgnoreCase("0") || property.equalsIgnoreCase("1") || property.equalsIgnoreCase("2"))
						property = property.toLowerCase();
					else
						throw new KLMException("CTGKM1149E");
				}
				if (attrib.equals("AddNewCertsToPending")) {
					if (property.equalsIgnoreCase("true") || property.equalsIgnoreCase("false"))
						property = property.toLowerCase();
					else {
						Object[] tokens = { "AddNewCertsToPending",	"Invalid value for " };
						throw new KLMException("CTGKM0630E", tokens);
					}
				}
				// Each key is written by its own service call against the group's instance ID.
				deviceService.addDeviceTypeAttribute(userSession, deviceTypeID, attrib, property);
				
			}
			// The success body is built from the instance's resource, so its keys follow the
			// request's localization.
			responseStatusObj.put(resource.getString("CTGKM6008I"), "0");
			responseStatusObj.put(resource.getString("CTGKM6010I"), resource
					.getString("CTGKM6026I"));

		} catch (KLMException e) {
			// Only these three value-format IDs answer 400; everything else, including CTGKM0630E
			// from AddNewCertsToPending, answers 500 and prints a stack trace.
			if (e.getMessageID().equals("CTGKM1144E") || e.getMessageID().equals("CTGKM1148E") || e.getMessageID().equals("CTGKM1149E")) {
				debug.trace("server", CLASS_NAME, "updatetDeviceGroupAttributes", e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, "updatetDeviceGroupAttributes");
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, "updatetDeviceGroupAttributes", e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, "updatetDeviceGroupAttributes");
				e.printStackTrace();
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,	Util.errorMessage(e, locale), locale);
			}
		}

		debug.exit("server", CLASS_NAME, "updatetDeviceGroupAttributes");
		return Util.successResponse(responseStatusObj, locale);
	}
	
	@DELETE
	@Produces({ "application/json" })
	public Response deleteDeviceGroupAttributes(OrderedJSONObject requestObj) {
		debug.entry("server", CLASS_NAME, "deleteDeviceGroupAttributes");
		OrderedJSONObject responseStatusObj = new OrderedJSONObject();
		// authenticate account before proceeding
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "deleteDeviceGroupAttributes", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "deleteDeviceGroupAttributes");
			return ex.getResponse();
		}

		// verify required parameters
		String deviceGroupName = null;
		String property = null;
		String[] propList = null;
		KLMDeviceType propertyType = null;
		Map<String, Boolean> validAttr = null;

		try {
			// DELETE follows the same order as PUT: authenticate, check parameter names, then
			// check the group name.
			validateRequestParameterNames(requestObj, deleteValidParamNames);
			deviceGroupName = getParameterStringRequiredNonBlank(requestObj,NAME);
			// Holds the raw comma-separated list; it is split and deduplicated later by
			// validatePropertyNames.
			property = getParameterStringRequiredNonBlank(requestObj, "attribute");
			String validatedName = validateDeviceGroupName(deviceGroupName);

			// check or device group does not exist
			propertyType = deviceService.lookupDeviceType(userSession, validatedName);
			// The group must exist before its names are checked, so an unknown group and a bad
			// name both give 400 from here.
			if (propertyType == null) {
				throw new KLMException("CTGKM3020E",new Object[] { deviceGroupName });
			}
			// Checks each name against the delete whitelist and returns each name once.
			propList = validatePropertyNames(property, validDeleteAttributes, "attribute");

			// unsupported properties for this device type will be caught
			validAttr = validDeviceAttributes(propertyType);
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, "deleteDeviceGroupAttributes", e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "deleteDeviceGroupAttributes");
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST,	Util.errorMessage(e, locale), locale);
		}

		try {
			// Each name is checked against the family set just before its removal, so an
			// unsupported name can stop the loop after earlier names were already removed; HashMap
			// key order decides the sequence.
			for (String p : propList) {	
				if (p != null) {
					// Traces the whole input list, not the single name p.
					debug.trace("server", CLASS_NAME, "deleteDeviceGroupAttributes","property is " + property);
					if (!validAttr.containsKey(p)) {
						throw new KLMException("CTGKS0073E", new Object[] { p, deviceGroupName});
					}
					deviceService.removeDeviceTypeAttribute(userSession, propertyType.getInstanceId(), p);
				}
			}
			responseStatusObj.put(resource.getString("CTGKM6008I"), "0");
			responseStatusObj.put(resource.getString("CTGKM6010I"), resource
					.getString("CTGKM6026I"));

		} catch (KLMException e) {
			// An unsupported name for this family answers 400; any removal failure answers 500
			// with a stack trace.
			if (e.getMessageID().equals("CTGKS0073E")) {
				debug.trace("server", CLASS_NAME, "deleteDeviceGroupAttributes", e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, "deleteDeviceGroupAttributes");
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, "deleteDeviceGroupAttributes", e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, "deleteDeviceGroupAttributes");
				e.printStackTrace();
				return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
			}
		}

		debug.exit("server", CLASS_NAME, "deleteDeviceGroupAttributes");
		return Util.successResponse(responseStatusObj, locale);
	}
	
	/*
	 * Validate input string contains only "," separated tokens that are
	 * valid attribute names.
	 * 
	 *  return String array of distinct tokens
	 */
	protected String[] validatePropertyNames(String attribValues,
			Map<String, Boolean> validAttr, String attrName) throws KLMException {
		// Splits on commas, trims each token and requires it to be a whitelist key, using the map
		// keys to drop duplicates. For example, "shortName, longName,shortName" yields two names
		// in HashMap order. "shortName,,longName" fails on the empty token with CTGKM0633E, which
		// lists the allowed names, but a trailing comma is dropped by split.
		Map<String, String> p = new HashMap<String, String>();
		String[] stoken = attribValues.split(",");
		for (String s : stoken) {
			s = s.trim();
			if(validAttr.containsKey(s)){
				p.put(s, null);
				continue;
			}
			throw new KLMException("CTGKM0633E", new Object[] { attrName, s, validAttr.keySet() });
		}
		int size = p.size(); 
		// The array holds the distinct names only, so its length may be smaller than the token
		// count.
		String [] propList = p.keySet().toArray(new String[size]);
		return propList;
	}
}
