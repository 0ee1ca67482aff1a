/*
 * Exposes a JSON REST resource for creating, listing, deleting and updating key devices,
 * delegating storage to a DeviceService obtained from ServiceFactory. Each endpoint first calls
 * verifyUserAuthentication, then checks request parameter names and values, then calls the
 * service. Validation failures become HTTP 400 responses and service failures HTTP 500, except in
 * createDevice, where service errors whose message ID appears in validationCreateErrorCodes are
 * also answered with 400. Listing goes through deviceListIncludingUnknown, which merges
 * UNKNOWN-typed devices into the result and drops pending ones, and buildResponseObject, which
 * renders each device under the localized labels the constructor loads.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.net.HttpURLConnection;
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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Serves the devices collection: POST creates, GET lists, PUT updates, and DELETE takes the device
 * UUID as an extra path segment.
 */
@Path("v1/devices")
public class DeviceResource extends APIResource{

	/**
	 * Class name
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();

	/**
	 * DeviceService object
	 */
	private DeviceService deviceService;

	/**
	 * Constants - useful during validation tasks
	 */
	private static final String DEVICE_ADD_SERIALNUM_PADDED = "CTGKM0254I";
	private static final String INVLAID_LTO_SERIALNO = "CTGKM0253E";
	private static final String INVLAID_SERIALNO = "CTGKM0222E";
	/**
	 * Names allowed for query parameters in the getDeviceList API
	 */

	private static final ArrayList<String> getListValidParamNames = new ArrayList<String>();
	static {
		// Query parameter names accepted by getDeviceList; validateRequestParameterNames rejects
		// any other name.
		getListValidParamNames.add("uuid");
		getListValidParamNames.add("type");
		getListValidParamNames.add("offset");
		getListValidParamNames.add("count");
	}

	/**
	 * Labels 
	 */
	private enum Labels {
		/**
		 * Keys for the output fields of buildResponseObject; each one is mapped to a localized
		 * label string in the constructor, and that string becomes the JSON property name.
		 */
		DESCRIPTION, 
		SERIALNUMBER, 
		DEVICEUUID, 
		DEVICETYPE, 
		WWN,
		SYMALIAS,
		IPADDRESS,
		KEYALIAS1, 
		KEYALIAS2,
		CERTLENGTH,
		DEVICETEXT,
		CURRENTKEY
	}

	/**
	 * Label values, filled with localized strings in the constructor
	 */
	private final Map<Labels, String> labels = new HashMap<Labels, String> (12);

	/**
	 *  Names of the properties allowed in the device attributes
	 */   
	private static final String ATTRIBUTE_DEVICE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_ALIAS_1 = "aliasOne";
	private static final String ATTRIBUTE_ALIAS_2 = "aliasTwo";
	private static final String ATTRIBUTE_SYM_ALIAS = "symAlias";
	private static final String ATTRIBUTE_WWN = "worldwideName";
	private static final String ATTRIBUTE_DRIVE_CERT = "driveCert";
	private static final String ATTRIBUTE_AUTO_PENDING = "autoPending";
	private static final String ATTRIBUTE_PREFIX = "keyPrefix";
	private static final String ATTRIBUTE_NUM_KEYS = "numberOfKeys";
	private static final String ATTRIBUTE_DEVICE_TEXT = "deviceText";
	private static final String ATTRIBUTE_MACHINE_ID = "machineID";

	/**
	 * Attribute names accepted in the attributes object of a create request; the map is passed to
	 * validatePropertyNames, and every entry carries the value false.
	 */
	private static final Map<String, Boolean> validAttributes;
	static {
		validAttributes = new HashMap <String, Boolean>(4);
		validAttributes.put(ATTRIBUTE_WWN, false);
		validAttributes.put(ATTRIBUTE_DEVICE_DESCRIPTION, false);
		validAttributes.put(ATTRIBUTE_ALIAS_1, false);
		validAttributes.put(ATTRIBUTE_ALIAS_2, false);
		validAttributes.put(ATTRIBUTE_SYM_ALIAS, false);
		validAttributes.put(ATTRIBUTE_DRIVE_CERT, false);
		validAttributes.put(ATTRIBUTE_AUTO_PENDING, false);
		validAttributes.put(ATTRIBUTE_PREFIX, false);
		validAttributes.put(ATTRIBUTE_NUM_KEYS, false);
		validAttributes.put(ATTRIBUTE_DEVICE_TEXT, false);
		validAttributes.put(ATTRIBUTE_MACHINE_ID, false);
	}

	/**
	 *  List of names allowed for parameters in the 'Create Device' API
	 */
	private static final String SERIAL_NUMBER = "serialNumber";
	private static final String ATTRIBUTES = "attributes";
	private static final String TYPE = "type";
	/**
	 * Top-level request properties accepted by createDevice; the order of the names has no effect
	 * on validation.
	 */
	private static final ArrayList<String> addValidParamNames;
	static {
		addValidParamNames = new ArrayList<String>();
		addValidParamNames.add(SERIAL_NUMBER);
		addValidParamNames.add(TYPE);
		addValidParamNames.add(ATTRIBUTES);
	}

	/**  Error codes allowed in a 'Create Device' response when validation fails
	 * 
	 */
	private static final ArrayList<String> validationCreateErrorCodes=new ArrayList<String>();
	static {
		//Serial Number error code list.
		validationCreateErrorCodes.add(INVLAID_LTO_SERIALNO);
		// Message IDs for which a KLMException thrown by deviceService.addDevice is answered with
		// 400 rather than 500; checkValidationErrorCodes compares the exception's message ID
		// against this list.
		validationCreateErrorCodes.add(INVLAID_SERIALNO);
		//Serial Number error code list from KLMAPI.serialNumberValidation
		validationCreateErrorCodes.add("CTGKM1704E");
		validationCreateErrorCodes.add("CTGKM0634E");
		validationCreateErrorCodes.add("CTGKM0630E");
		validationCreateErrorCodes.add("CTGKM1701E");
		//General error code list from KLMAPI.createDevice
		validationCreateErrorCodes.add("CTGKM1423E");
		validationCreateErrorCodes.add("CTGKM1142E");
		validationCreateErrorCodes.add("CTGKM1141E");
		validationCreateErrorCodes.add("CTGKM1703E");
		validationCreateErrorCodes.add("CTGKM1153E");
		validationCreateErrorCodes.add("CTGKM1420E");
		validationCreateErrorCodes.add("CTGKM1431E");
		validationCreateErrorCodes.add("CTGKM1429E");
	}

	/**
	 * List of names allowed in parameters in 'Update Device' API
	 */
	private static final ArrayList<String> UpdateValidParamNames = new ArrayList<String>();
	static {
		// Top-level request properties accepted by updateDevice; unlike create, the device is
		// named by uuid and a serial number may only arrive inside attributes.
		UpdateValidParamNames.add("uuid");
		UpdateValidParamNames.add(TYPE);
		UpdateValidParamNames.add(ATTRIBUTES);
	}
	/**
	 *  List of properties are allowed in 'Update Device' API Properties file object
	 */   
	private static final Map<String, Boolean> validUpdateAttributes = new HashMap <String, Boolean>();
	/**
	 * Same string as SERIAL_NUMBER, used as an attribute name in update requests, which is why it
	 * is listed in validUpdateAttributes but not in validAttributes.
	 */
	private static final String ATTRIBUTE_SERIAL_NO = "serialNumber";

	/**
	 * The class constructor
	 * 
	 * @param headers
	 * @param context
	 * @param servletRequest
	 * @throws KLMException
	 */
	public DeviceResource (@Context HttpHeaders headers, @Context ServletContext context,
			@Context HttpServletRequest servletRequest) throws KLMException {
		// The superclass sets up the request state (userSession, locale, resource, debug and
		// servletRequest) that every method below reads.
		super(headers, context, servletRequest);      

		// Resolves all twelve Labels values once per instance so that buildJSONObjectOutputField
		// only does map lookups.
		labels.put(Labels.DESCRIPTION, getMessage("CTGKM0650I", null));
		labels.put(Labels.SERIALNUMBER, getMessage("CTGKM0651I", null));
		labels.put(Labels.DEVICEUUID, getMessage("CTGKM0652I", null));
		labels.put(Labels.DEVICETYPE, getMessage("CTGKM0653I", null));
		labels.put(Labels.WWN, getMessage("CTGKM0654I", null));
		labels.put(Labels.SYMALIAS, getMessage("CTGKM0655I", null));
		labels.put(Labels.IPADDRESS, getMessage("CTGKM0656I", null));
		labels.put(Labels.KEYALIAS1, getMessage("CTGKM0657I", null));
		labels.put(Labels.KEYALIAS2, getMessage("CTGKM0658I", null));
		labels.put(Labels.CERTLENGTH, getMessage("CTGKM0659I", null));
		labels.put(Labels.DEVICETEXT, getMessage("CTGKM1421I", null));
		labels.put(Labels.CURRENTKEY, getMessage("CTGKM1424I", null));

		//initialize the update attributes table's values
		validUpdateAttributes.put(ATTRIBUTE_DEVICE_DESCRIPTION, false);
		// The map is static, so every construction puts the same seven keys with the same value
		// again; after the first instance its content no longer changes.
		validUpdateAttributes.put(ATTRIBUTE_ALIAS_1, false);
		validUpdateAttributes.put(ATTRIBUTE_ALIAS_2, false);
		validUpdateAttributes.put(ATTRIBUTE_SYM_ALIAS, false);
		validUpdateAttributes.put(ATTRIBUTE_WWN, false);
		validUpdateAttributes.put(ATTRIBUTE_DEVICE_TEXT, false);
		validUpdateAttributes.put(ATTRIBUTE_SERIAL_NO, false);

		// createDevice, getDeviceList, deleteDevice and updateDevice all use this service
		// instance.
		deviceService = ServiceFactory.getDeviceService();
	}

	/**
	 * Creates a device from the serial number, type and attributes given in the request
	 * 
	 * @param requestParams
	 * @return
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createDevice(OrderedJSONObject requestParams) {
		// Validates the request, normalises the serial number and resolves the device type before
		// any call to the service, so a request that fails validation never reaches addDevice.
		debug.entry("server", CLASS_NAME, "createDevice");

		String serialNumber = "";
		// Ten-character LTO serials are detected as paddedLen * 5, which is 10.
		int paddedLen = 2;
		Properties deviceAttributes = new Properties();
		boolean padded = false;
		String deviceType = null;
		OrderedJSONObject responseObject = new OrderedJSONObject();
		// Holds only the padding notice that is appended to the success text.
		StringBuffer responseMessage = new StringBuffer(76*2);

		try {
			// Authentication failure returns the response carried by the exception, with no body
			// built here.
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "createDevice", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "createDevice");
			return ex.getResponse();
		}

		try {
			// Rejects unknown top-level names before any value is read.
			validateRequestParameterNames(requestParams, addValidParamNames);
			// Surrounding whitespace is trimmed before the length checks, so " ABC " is measured
			// as 3 characters.
			serialNumber = getParameterStringRequiredNonBlank(requestParams, SERIAL_NUMBER).trim();

			deviceAttributes = getParameterProperties(requestParams, ATTRIBUTES);
			deviceType = getParameterStringRequiredNonBlank(requestParams, TYPE);

			// Computed from the type as sent, before validatePropertyNames replaces deviceType
			// with its validated name.
			int baseDeviceType = findBaseDeviceType(deviceAttributes, deviceType);

			// LTO devices get the extra padding step and their own error message ID.
			boolean isLTO = (baseDeviceType
					== KLMDeviceType.BaseDeviceFamily.LTO.ordinal());
			//pad 10 character LTO serial numbers to 12 characters
			if (isLTO && serialNumber.length() == paddedLen * 5) {
				// Example: an LTO serial "AB12345678" (10 chars) becomes "00AB12345678" (12 chars)
				// and then passes the 12-character rule in validateSerialNumber.
				serialNumber = "00" + serialNumber;
				padded = true;
			}

			// The padded form is what gets validated, logged, stored and echoed back in the
			// padding notice.
			if (!validateSerialNumber(serialNumber, baseDeviceType)) {
				if (isLTO) throw new KLMException(INVLAID_LTO_SERIALNO, 
						new Object[]{serialNumber});
				throw new KLMException(INVLAID_SERIALNO, 
						new Object[]{serialNumber});
			}

			debug.trace("server", CLASS_NAME, "createDevice", 
					"device Serial Number = " +  serialNumber 
					+ ", device type = " + deviceType 
					+ ", attributes = " + deviceAttributes);			

			// Returns the type name that is actually stored, either the validated group name or a
			// default type inferred from aliasOne or symAlias.
			deviceType = validatePropertyNames(deviceType, deviceAttributes, validAttributes, ATTRIBUTES);

		} catch (KLMException ex) {
			// The padding notice replaces the message entry of the error body, so the caller
			// learns the serial was changed even when the request failed.
			OrderedJSONObject responseData = Util.errorMessage(ex, locale);
			//tell the caller that the serial number was padded
			if (padded) responseData.put(resource.getString("CTGKM6010I"), getMessage(DEVICE_ADD_SERIALNUM_PADDED, 
					new Object[]{serialNumber}));
			debug.trace("server", CLASS_NAME, "createDevice", ex);
			debug.exit("server", CLASS_NAME, "createDevice");
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, responseData, locale);
		}

		try {
			// Both arrays get one slot per attribute, and a null attribute set gives two empty
			// arrays.
			final int numberOfProperties = deviceAttributes == null ? 0 : deviceAttributes.size();
			String[]  keys = new String[numberOfProperties];
			String[]  values = new String[numberOfProperties];
			createTypesValues(deviceAttributes, keys, values);
			// When addDevice returns false, no properties are put and the success response carries
			// an empty object.
			if (deviceService.addDevice(userSession, serialNumber, deviceType, keys, values)) {
				responseObject.put(resource.getString("CTGKM6008I"), "0");
				responseObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
				// Re-puts both entries so the message becomes the standard success text followed
				// by a space and the padding notice.
				if (padded) {
					responseMessage.append(" ");
					responseMessage.append(getMessage(DEVICE_ADD_SERIALNUM_PADDED, new Object[]{serialNumber}));
					responseObject.put(resource.getString("CTGKM6008I"), "0");
					responseObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I") + responseMessage.toString());
				}
			}

		} catch (KLMException ex) {
			// Same padding handling as the validation catch above, applied before the status code
			// is chosen.
			OrderedJSONObject responseData = Util.errorMessage(ex, locale);
			//tell the caller that the serial number was padded
			if (padded) responseData.put(resource.getString("CTGKM6010I"), getMessage(DEVICE_ADD_SERIALNUM_PADDED, 
					new Object[]{serialNumber}));
			// Known validation message IDs give 400; any other failure from addDevice is reported
			// as 500.
			if (checkValidationErrorCodes (ex.getMessageID(), validationCreateErrorCodes)) {
				debug.trace("server", CLASS_NAME, "createDevice", ex);
				debug.exit("server", CLASS_NAME, "createDevice");
				return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, responseData, locale);
			} else {
				debug.trace("server", CLASS_NAME, "createDevice", ex);
				debug.exit("server", CLASS_NAME, "createDevice");
				return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, responseData, locale);
			}
		}

		debug.exit("server", CLASS_NAME, "createDevice");
		return Util.successResponse(responseObject, locale);
	}

	/**
	 * Copies the properties into parallel arrays in keySet iteration order, so keys[i] and
	 * values[i] always describe the same attribute; the arrays must already have at least size()
	 * slots.
	 */
	private void createTypesValues(Properties devAttributes, String[] keys, Object[] values) {
		if (devAttributes != null) {
			int i = 0;
			for (Object key : devAttributes.keySet()) {
				keys[i] = key.toString();
				values[i] = devAttributes.get(key);
				i++;
			}
		}
	}

	/**
	 * Returns true only when the length rule for the device family holds and every character is a
	 * letter, digit, whitespace, '.', ';', '_' or '-'.
	 */
	private boolean validateSerialNumber(String serialNumber, int deviceType) {
		final int ds5000LowerRange = 1;
		final int ds5000HigherRange = 48;
		final int lenNPortCheck = 12;
		boolean validSerialNumberRetCode = false;

		// Length rules: exactly 12 chars for any non-DS5K family, 1 to 48 chars for DS5K, and LTO
		// additionally accepts 10 or 24 chars via validLTOSerialNumLength.
		if ((serialNumber.length() == lenNPortCheck
				&& deviceType != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())
				|| (deviceType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()
				&& serialNumber.length() >= ds5000LowerRange
				&& serialNumber.length() <= ds5000HigherRange)
				|| (deviceType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()
				&& validLTOSerialNumLength(serialNumber))) {

			debug.trace("server", CLASS_NAME, "validateSerialNumber", "serial number is "+serialNumber.length()+" chars long");

			// The flag is set true on each allowed character and the loop stops at the first
			// disallowed one, so the final value reflects whether a bad character was found; for
			// example "AB-12;x" passes and "AB#12" fails at '#'.
			for(int i =0 ; i < serialNumber.length() ; i++ ){
				char currentChar = serialNumber.charAt(i);
				if(!(Character.isLetter(currentChar)) && !(Character.isDigit(currentChar)) && !(Character.isWhitespace(currentChar)) 
						&& !(currentChar=='.') && !(currentChar==';') && !(currentChar=='_') && !(currentChar=='-')) {
					debug.trace("server", CLASS_NAME, "validateSerialNumber", "serial number has invalid char:"+(new Character(currentChar)).toString());
					validSerialNumberRetCode = false;
					break;
				}else{
					validSerialNumberRetCode = true;
				}
			}
		} else {
			debug.trace("klmapi", CLASS_NAME, "validateSerialNumber", "is "+lenNPortCheck
					+" char long(non-DS5K) or "+ds5000LowerRange+","+ds5000HigherRange
					+" char long(DS5K):["+serialNumber+", "+deviceType+"]");
		}
		// Stays false when the length rule fails, because the character loop is skipped.
		return validSerialNumberRetCode;
	}

	/**
	 * validatePropertyNames method is used to validate deviceType and its associated properties.
	 * 
	 * @param deviceType 
	 * @param deviceAttributes
	 * @param validProperties
	 * @param fieldType
	 * 
	 * @return     the validated or default device type name
	 * @throws KLMException if the specified device type is not correct or invalid
	 */
	private String validatePropertyNames(String deviceType, Properties deviceAttributes, 
			Map<String, Boolean> validProperties, String fieldType) throws KLMException {
		// Without a type, a non-blank aliasOne selects the TS3592 default type and otherwise a
		// non-blank symAlias selects the LTO default; the same precedence is used in
		// findBaseDeviceType.
		if (deviceType == null) {
			/* The device is of TS3592 if the 'aliasOne' is specified.
			 * Otherwise,  The device is of LTO if 'symAlias' is specified
			 */
			String alias1 = deviceAttributes.getProperty(ATTRIBUTE_ALIAS_1);
			// aliasOne is checked first, so a request that sets both aliases is treated as TS3592.
			if (alias1 != null && alias1.trim().length() != 0) {
				validatePropertyNames(deviceAttributes, validProperties, fieldType);
				deviceType = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
				return deviceType;
			}
			String symAlias = deviceAttributes.getProperty(ATTRIBUTE_SYM_ALIAS);
			if (symAlias != null && symAlias.trim().length() != 0) {
				validatePropertyNames(deviceAttributes, validProperties, fieldType);
				deviceType = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
				return deviceType;
			}
			// Neither alias is set and no type was given, so the device type cannot be determined.
			throw new KLMException("CTGKM0830E", new Object[]{deviceType});
		} else {
			// With an explicit type the attribute names are still checked, and the type name is
			// then normalised by validateDeviceGroupName.
			validatePropertyNames(deviceAttributes, validProperties, fieldType);
			deviceType = validateDeviceGroupName(deviceType);
			return deviceType;
		}
	}

	/**
	 * Maps the request to a BaseDeviceFamily ordinal, using the alias rules above when no type is
	 * given and the inherited getBaseFamily lookup otherwise.
	 */
	private int findBaseDeviceType(Properties deviceAttributes, String deviceType)
	throws KLMException {
		// A family without a family name is reported with CTGKM3088E carrying that family's
		// ordinal.
		if (deviceType == null) {
			/* The device is of TS3592 if the 'aliasOne' is specified.
			 * Otherwise,  The device is of LTO if 'symAlias' is specified
			 */
			String alias1 = deviceAttributes.getProperty(ATTRIBUTE_ALIAS_1);
			if (alias1 != null && alias1.trim().length() != 0) {
				if (KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName() == null) throw new KLMException("CTGKM3088E", 
						new Object[]{KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()});
				return KLMDeviceType.BaseDeviceFamily.TS3592.ordinal();
			}
			String symAlias = deviceAttributes.getProperty(ATTRIBUTE_SYM_ALIAS);
			if (symAlias != null && symAlias.trim().length() != 0) {
				if(KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName() == null) throw new KLMException("CTGKM3088E", 
						new Object[]{KLMDeviceType.BaseDeviceFamily.LTO.ordinal()});  
				return KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
			}
			throw new KLMException("CTGKM0830E", new Object[]{deviceType});
		} else {
			return this.getBaseFamily(deviceType);
		}
	}
	/**
	 * Accepts exactly 10, 12 or 24 characters (2*5, 3*4 and 4*6).
	 */
	private boolean validLTOSerialNumLength(String serialNumber) {
		int currentLen = serialNumber.length();
		if(currentLen == 2*5 || currentLen == 3*4 || currentLen == 4*6)
			return true;
		else
			return false;
	};

	/**
	 *  Get list of key devices.  All parameters are optional query parameters.
	 *  
	 *   uuid The UUID used to select a device to be included in the list.
	 *   type   The device type of the device(s) to be included in the list.
	 *   offset, count  The page of devices to be included in the list.
	 *   
	 * @return 
	 * 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDeviceList() {
		// Reads the optional uuid, type, offset and count query parameters, fetches matching
		// non-pending devices and renders each with buildResponseObject.
		debug.entry("server", CLASS_NAME, "getDeviceList");
		String uuid = null;
		int offset;
		int count;
		Collection<KLMDevice> deviceList = null;

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "getDeviceList", "Authentication Failed");
			return ex.getResponse();
		}

		String deviceType;
		try {
			// Names are checked against getListValidParamNames, so a misspelt query parameter
			// fails with 400 instead of being silently ignored.
			validateRequestParameterNames(servletRequest, getListValidParamNames);
			uuid = getParameterString(servletRequest, "uuid");
			deviceType = getParameterString(servletRequest, TYPE);
			Integer offsetParam = getParameterIntPositiveNonZero(servletRequest, "offset");
			Integer countParam = getParameterIntPositiveNonZero(servletRequest, "count");
			validatePaginationParameters(offsetParam, countParam);
			// With neither offset nor count given, the first page of up to 2000 devices is
			// requested.
			if (offsetParam == null && countParam == null) {
				offset = 1;
				count = 2000;
			} else {
				offset = offsetParam;
				count = countParam;
			}
			// The type filter goes through the same name normalisation as create and update.
			deviceType = validateDeviceGroupName(deviceType);
		} catch (KLMException ex) {
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(ex, locale), locale);
		}

		try {
			// Any KLMException from the lookup or from rendering a device becomes a 500 response.
			deviceList = deviceListIncludingUnknown(uuid, deviceType, offset, count);

			// An empty result is returned as an object holding a message rather than as an empty
			// JSON array.
			if (deviceList.size() == 0){				
				OrderedJSONObject respEmptyArray = new OrderedJSONObject();
				respEmptyArray.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0649I", new Object[]{"0"}));
				return Util.successResponse(respEmptyArray,locale);
			}

			JSONArray respJSarray = new JSONArray();
			Iterator<KLMDevice> iter = deviceList.iterator();
			while (iter.hasNext()) {
				OrderedJSONObject result = buildResponseObject(iter.next());
				respJSarray.add(result);
			}
			debug.exit("server", CLASS_NAME, "getDeviceList");

			return Util.successResponse(respJSarray, locale);

		} catch (KLMException ex) {
			return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ex, locale), locale);
		}
	}

	/**
	 * Builds the device list for getDeviceList: a uuid selects a single device, a type selects a
	 * page of that type, and devices of the UNKNOWN default type are merged in where the type
	 * allows it; pending devices are removed at the end.
	 */
	private Collection<KLMDevice> deviceListIncludingUnknown(String uuid,
			String type,
			int offset,
			int count) throws KLMException {
		debug.entry("server", CLASS_NAME, "deviceListIncludingUnknown", new Object[]{uuid,type});
		Collection<KLMDevice> deviceList = null;
		// A non-blank uuid makes the list non-null, which skips the unfiltered listing at the end
		// even if the list stays empty.
		if (uuid != null && uuid.trim().length() != 0) {
			deviceList = new ArrayList<KLMDevice> ();
			try {
				// A uuid lookup yields at most one device, so only the first page (offset 1) can
				// contain it; for example offset 2 returns an empty list.
				if (offset == 1 && count > 0) {
					KLMDevice klmDevice = (KLMDevice) deviceService.getDeviceByUuid(userSession, uuid);
					deviceList.add(klmDevice);
				}
			} catch (KLMException ex) {
				// A failed uuid lookup is answered with an empty list, not an error.
				deviceList.clear();
				return deviceList;
			} 
		}
		// Type lookup failures propagate to getDeviceList as a KLMException.
		if (type != null && type.trim().length() != 0) {
			KLMDeviceType klmDeviceType = (KLMDeviceType) deviceService.lookupDeviceType(userSession, type);
			int targetDeviceType = klmDeviceType.getInstanceId();
			// Filters the single uuid match by type instead of querying by type.
			if (deviceList != null) {
				Iterator<KLMDevice> iterator = deviceList.iterator();
				if (iterator.hasNext()) {
					KLMDevice klmDevice = iterator.next();
					// An UNKNOWN-typed device matches only when the requested type belongs to the
					// LTO or TS3592 family.
					if (klmDevice.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
							&& KLMDeviceType.BaseDeviceFamily.LTO.ordinal() != klmDeviceType.getBaseDeviceFamily()
							&& KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() != klmDeviceType.getBaseDeviceFamily()) {
						deviceList.clear();
						return deviceList;
					}
					// A device with a known type must have exactly the requested type's instance
					// ID.
					if (klmDevice.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
							&& klmDevice.getDeviceType() != targetDeviceType) {
						deviceList.clear();
						return deviceList;
					}
				} 
			} else {
				// UNKNOWN devices are appended only for the LTO and TS3592 families; both listings
				// are paged separately with the same offset and count and then concatenated.
				deviceList = (Collection<KLMDevice>) deviceService.listDevices(userSession, type, offset, count);
				if (KLMDeviceType.BaseDeviceFamily.LTO.ordinal() == klmDeviceType.getBaseDeviceFamily()
						|| KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == klmDeviceType.getBaseDeviceFamily()) {
					deviceList.addAll((Collection<KLMDevice>) deviceService.listDevices(userSession, KLMDeviceType.DefaultDeviceType.UNKNOWN.name(), offset, count));
				}
			}
		} 
		// Reached when neither uuid nor type is non-blank: the listing for the type value as given
		// is combined with the UNKNOWN-typed devices.
		if (deviceList == null) {
			deviceList = (Collection<KLMDevice>) deviceService.listDevices(userSession, type, offset, count);
			deviceList.addAll((Collection<KLMDevice>) deviceService.listDevices(userSession, KLMDeviceType.DefaultDeviceType.UNKNOWN.name(), offset, count));
		}
		// Pending devices are excluded from every path, including the single uuid match.
		Collection<KLMDevice> nondDeviceList = new ArrayList<KLMDevice>();
		for(KLMDevice klmDevice : deviceList ){
			if(!klmDevice.isPending()){
				nondDeviceList.add(klmDevice);
			}
		}		

		debug.trace("server", CLASS_NAME, "deviceListIncludingUnknown", "Returning "+nondDeviceList.size()+" matching entries");
		debug.exit("server", CLASS_NAME, "deviceListIncludingUnknown");
		return nondDeviceList;
	}

	/**
	 * Renders one device as a JSON object whose property names are the localized labels and whose
	 * values come from the device; only the DS5K family also resolves a current key and a device
	 * text field.
	 */
	private OrderedJSONObject buildResponseObject(KLMDevice klmDevice) throws KLMException{
		final String methodName = "buildResponseObject";
		debug.entry("server", CLASS_NAME, methodName);
		OrderedJSONObject result = new OrderedJSONObject();
		String description = klmDevice.getDescription();
		String deviceTypeStr = null;
		String deviceText = null;
		String currentKey = null;
		boolean isDS5000 = false;
		int deviceType = klmDevice.getDeviceType();
		KLMDeviceType deviceTypeObject = null;

		// A device type of -1 skips the type lookup, so its type field is rendered as an empty
		// string.
		if (deviceType != -1) {
			try{
				deviceTypeObject = deviceService.lookupDeviceType(userSession, deviceType);
				if (deviceTypeObject != null) {
					deviceTypeStr = deviceTypeObject.getName();
					// For DS5K, the current key is found by following the symbolic alias to a key
					// group, then the group's last active member to a key, and the key's alias is
					// what gets shown.
					if(deviceTypeObject.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()){
						isDS5000 = true;
						String SymbolicName = klmDevice.getSymAlias();
						if(SymbolicName != null){
							// the current key is the last active member of the key group named by the symbolic alias
							GroupService groupService = ServiceFactory.getGroupService();
							// A group object carrying only the name is used as the lookup template
							// for getGroup.
							KLMKeyGroup localKeyGroup = new KLMKeyGroup();
							localKeyGroup.setGroupName(SymbolicName);
							KLMKeyGroup foundKeyGroup = (KLMKeyGroup)groupService.getGroup(userSession, localKeyGroup);
							if(foundKeyGroup != null){
								// If the group or key is not found, currentKey stays null and the
								// field is still written as null.
								String currentKeyServiceName = foundKeyGroup.getLastActiveMember();
								KLMKey klmKey = ServiceFactory.getKeyOperationService().searchKey(null, currentKeyServiceName);
								if(klmKey != null){
								currentKey = klmKey.getAlias();
								}
							}
						}
					}
				}

			} catch (KLMException kle){
				throw kle;
			}
		}

		String wwn = klmDevice.getWwn();	
		String symAlias = klmDevice.getSymAlias();
		String keyAlias1 = klmDevice.getKeyAlias1();
		String keyAlias2 = klmDevice.getKeyAlias2();
		deviceText = klmDevice.getDeviceText();		
		// The certificate length is its size in bytes, so a 1024-byte certificate gives "1024"; a
		// missing certificate gives "0".
		String certLength = klmDevice.getDeviceCertificate() == null 
				? "0" : Integer.toString(klmDevice.getDeviceCertificate().length);


		// Serial number, UUID and type fall back to an empty string, while description, WWN,
		// aliases and the other fields are written even when null.
		buildJSONObjectOutputField(result,Labels.DESCRIPTION, description);
		buildJSONObjectOutputField(result, Labels.SERIALNUMBER, klmDevice.getSerialNumber() != null 
				? klmDevice.getSerialNumber() : "");
		buildJSONObjectOutputField(result, Labels.DEVICEUUID, klmDevice.getDeviceUuid() != null 
				? klmDevice.getDeviceUuid() : "");
		buildJSONObjectOutputField(result, Labels.DEVICETYPE, deviceTypeStr != null ? deviceTypeStr : "");
		
		// The device text field appears only for the DS5K family.
		if (deviceTypeObject != null && deviceTypeObject.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()){
			buildJSONObjectOutputField(result, Labels.DEVICETEXT, deviceText != null ? deviceText : "");
		}
		buildJSONObjectOutputField(result, Labels.WWN, wwn );
		buildJSONObjectOutputField(result, Labels.SYMALIAS, symAlias );

		String ipAddress =klmDevice.getIpAddress();
		// The IP address field is omitted when it is null or empty.
		if (ipAddress != null && ipAddress.length() > 0) {
			buildJSONObjectOutputField(result,Labels.IPADDRESS, ipAddress);
		}

		buildJSONObjectOutputField(result, Labels.KEYALIAS1, keyAlias1);
		buildJSONObjectOutputField(result, Labels.KEYALIAS2, keyAlias2);

		// Certificate length is omitted for both a missing and an empty certificate, since both
		// give "0".
		if(!"0".equals(certLength)){
			buildJSONObjectOutputField(result, Labels.CERTLENGTH, certLength);
		}

		// The current key field appears for DS5K devices even when no key was found.
		if(isDS5000) {
			buildJSONObjectOutputField(result, Labels.CURRENTKEY, currentKey );

		}

		debug.exit("server", CLASS_NAME, methodName);
		return result;
	}

	/**
	 * The property name is the localized label loaded in the constructor, so output field names
	 * depend on the request locale.
	 */
	private void buildJSONObjectOutputField(JSONObject object, Labels labelName,  String value) {
		object.put(this.labels.get(labelName), value);
	}

	/**
	 *  Deletes the device with the given UUID.
	 *  
	 * @param deviceUuid
	 * @return 
	 */
	@DELETE
	@Path("{uuid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteDevice(@PathParam("uuid") String deviceUuid) {
		// Authenticates, checks the UUID length, then deletes; a bad UUID gives 400 and any
		// service failure gives 500.
		debug.entry("server", CLASS_NAME, "deleteDevice", new Object[]{"uuid = "+ deviceUuid});

		OrderedJSONObject result = new OrderedJSONObject();

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "deleteDevice", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "deleteDevice");
			return ex.getResponse();
		}

		try {
			// The path parameter is only length-checked here; whether the device exists is left to
			// deleteDevice in the service.
			validateUuid(deviceUuid);
		} catch (KLMException ke) {
			debug.trace("server", CLASS_NAME, "deleteDevice", ke.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "deleteDevice");
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(ke, locale), locale);
		}

		try {
			// The success entries are put only after deleteDevice returns without throwing.
			deviceService.deleteDevice(userSession, deviceUuid);
			result.put(resource.getString("CTGKM6008I"), "0");
			result.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));		
		} catch (KLMException ke) {
			debug.trace("server", CLASS_NAME, "deleteDevice", ke.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "deleteDevice");
			ke.printStackTrace();
			return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ke, locale), locale);
		}
		debug.exit("server", CLASS_NAME, "deleteDevice");
		return Util.successResponse(result, locale);
	}

	/**
	 * Accepts a UUID of 1 to 64 characters; for example a 65-character value throws CTGKM0746E. A
	 * null value passes without any check.
	 */
	private void validateUuid (String uuid) throws KLMException{

		debug.entry("server", CLASS_NAME, "validateUuid", new Object[]{"uuid = "+ uuid});

		// Only the length is checked, not the characters or format.
		if (uuid != null){
			int uuidLength = uuid.length(); 
			if (uuidLength > 64 || uuidLength < 1) {
				throw new KLMException("CTGKM0746E", new Object[]{uuid});
			}
		}

		debug.exit("server", CLASS_NAME, "validateUuid");

	}	

	/**
	 * Updates the type and attributes of the device with the given UUID.
	 * 
	 * @param requestParams
	 * 
	 * @return Response
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateDevice(OrderedJSONObject requestParams) {
		// Builds a partial KLMDevice holding only the fields present in the request and passes it
		// with the UUID to the service; if nothing is present, no update is attempted.
		debug.entry("server", CLASS_NAME, "updateDevice");
		OrderedJSONObject responseObject = new OrderedJSONObject();

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "updateDevice", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "updateDevice");
			return ex.getResponse();
		}

		String updatedUuid = "";
		boolean mandatoryParamsExists = false;
		KLMDevice devObject = new KLMDevice();

		try {
			// Checked against UpdateValidParamNames, so a top-level serialNumber is rejected here
			// and must be sent inside attributes.
			validateRequestParameterNames(requestParams, UpdateValidParamNames);

			// Blank or missing uuid fails here, before the length check in validateUuid.
			updatedUuid = getParameterStringRequiredNonBlank(requestParams, "uuid");
			validateUuid(updatedUuid);

			Properties propObject = getParameterProperties(requestParams, ATTRIBUTES);
			String deviceType = getParameterString(requestParams, TYPE);
			deviceType = validateDeviceGroupName(deviceType);
			// Uses validUpdateAttributes, which accepts serialNumber but not driveCert,
			// autoPending, keyPrefix, numberOfKeys or machineID.
			validatePropertyNames(propObject, validUpdateAttributes, ATTRIBUTES);

			// Each attribute present, even with an empty string value, sets its field and marks
			// the request as having something to update.
			if(propObject != null){
				String description = propObject.getProperty(ATTRIBUTE_DEVICE_DESCRIPTION);
				String alias1 = propObject.getProperty(ATTRIBUTE_ALIAS_1);
				String alias2 = propObject.getProperty(ATTRIBUTE_ALIAS_2);
				String symAlias = propObject.getProperty(ATTRIBUTE_SYM_ALIAS);
				String wwn = propObject.getProperty(ATTRIBUTE_WWN);
				String serialNumber = propObject.getProperty(ATTRIBUTE_SERIAL_NO);
				// The deviceText attribute is read into machineId and stored with setDeviceText.
				String machineId = propObject.getProperty(ATTRIBUTE_DEVICE_TEXT);
				
				if (description != null) {
					mandatoryParamsExists = true;
					devObject.setDescription(description);
				}

				if (alias1 != null) {
					mandatoryParamsExists = true;
					devObject.setKeyAlias1(alias1);
				}

				if (alias2 != null) {
					mandatoryParamsExists = true;
					devObject.setKeyAlias2(alias2);
				}

				if (symAlias != null) {
					mandatoryParamsExists = true;
					devObject.setSymAlias(symAlias);
				}

				if (wwn != null) {
					mandatoryParamsExists = true;
					devObject.setWwn(wwn);
				}

				if (serialNumber != null) {
					mandatoryParamsExists = true;
					devObject.setSerialNumber(serialNumber);
				}

				if (machineId != null) {
					mandatoryParamsExists = true;
					devObject.setDeviceText(machineId);
				}
				
			}

			// The type name is resolved to its numeric instance ID; a lookup failure is inside
			// this try, so it is answered with 400.
			if (deviceType != null) {
				int typeNumber = deviceService.lookupDeviceType(userSession,deviceType).getInstanceId();
				devObject.setDeviceType(typeNumber);
				debug.trace("server", CLASS_NAME, "updateDevice", "usage is set to: " + deviceType);
				mandatoryParamsExists = true;
			}
		} catch (KLMException ex) {
			debug.trace("server", CLASS_NAME, "updateDevice", ex.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "updateDevice");
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(ex, locale), locale);
		}

		try {
			// Without any recognised attribute or type, the service is not called and the response
			// carries a different code and message.
			if (mandatoryParamsExists) {
				deviceService.updateDevice(userSession, updatedUuid, devObject);
				responseObject.put(resource.getString("CTGKM6008I"), "0");
				responseObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));		

			} else {
				// Still returned through successResponse, so an empty update is not reported as an
				// HTTP error.
				responseObject.put(resource.getString("CTGKM6008I"), "1");
				responseObject.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM0509I"));
			}
		} catch (KLMException ex) {
			debug.trace("server", CLASS_NAME, "updateDevice", ex.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "updateDevice");
			ex.printStackTrace();
			return Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ex, locale), locale);
		}

		debug.exit("server", CLASS_NAME, "updateDevice");
		return Util.successResponse(responseObject, locale);
	}
}
