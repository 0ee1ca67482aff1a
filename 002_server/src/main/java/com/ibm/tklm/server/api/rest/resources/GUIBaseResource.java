/*
 * Gives GUI REST resources shared helpers on top of APIResource: a KLMUserSession for the token's
 * user and a DeviceService for device-type lookups. getGUIPaginatedParameters reads the Range
 * header through getRange, checks the bounds with validateGUIPaginatedParameters, and returns them
 * as offset and count. devGroupNameToInt and validateKeyDeviceGroupName resolve a device group
 * name, first against built-in type names and then through a lookup with the session.
 * handleException turns an exception into a 500 GUI error response.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.Result;
import com.ibm.tklm.server.api.rest.Util;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class GUIBaseResource extends APIResource {
	
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Field initializers run after the APIResource constructor, so getUserId is called only
	 * once super(...) has finished. The session is the user the token was given to.
	 */
	KLMUserSession session = new KLMUserSession(getUserId(), false);
	/**
	 * The service comes from ServiceFactory when the resource is built. validateKeyDeviceGroupName
	 * uses this field, while devGroupNameToInt asks the factory again.
	 */
	DeviceService deviceService = ServiceFactory.getDeviceService();
		
	protected GUIBaseResource(HttpHeaders httpHeaders, ServletContext context, HttpServletRequest request) throws KLMException {
		super(httpHeaders, context, request);
	}

	/**
	 * Returns offset 0 and count 0 when getRange gives null or an empty string. For a header such
	 * as items=10-19 the range is "10-19": the first '-' splits it into 10 and 19, giving offset
	 * 10 and count 20, one past the upper bound. A range with no '-' makes substring throw
	 * StringIndexOutOfBoundsException, and a non-numeric part such as the empty low side of
	 * "-5-10" throws NumberFormatException; both reach the caller.
	 */
	protected OrderedJSONObject getGUIPaginatedParameters() throws Exception {
		Integer offset = 0;
		Integer count = 0;
		String inputRange = getRange();
		if (inputRange != null && !inputRange.isEmpty()) {
			int lowBound;
			int upBound;
			String low;
			String high;
			lowBound = inputRange.indexOf("-");
			upBound = inputRange.length();
			low = inputRange.substring(0, lowBound);
			high = inputRange.substring(lowBound + 1, upBound);
			int lowInt = Integer.valueOf(low);
			int highInt = Integer.valueOf(high);
			validateGUIPaginatedParameters(lowInt, highInt);

			offset = lowInt;
			count = highInt + 1;
		}

		OrderedJSONObject jsonOutput = new OrderedJSONObject();
		jsonOutput.put("offset", offset);
		jsonOutput.put("count", count);
		return jsonOutput;
	}
	
	/**
	 * The offset may be 0, but the upper bound must be at least 1, so a range of 0-0 is rejected.
	 * A null argument skips its check.
	 */
	protected void validateGUIPaginatedParameters(Integer offset, Integer upBound) throws KLMException {
		if(offset != null && offset < 0) {
			throw new KLMException("Value for Range must be a positive number");
		}
		if(upBound != null && upBound <= 0) {
			throw new KLMException("Upper limit value for Range must be a positive, non-zero number");
		}
	}
	
	/**
	 * An absent or empty Range header throws Exception("Range missing") instead of returning null.
	 * Only a NullPointerException, such as from a null httpHeaders, is caught, and then null is
	 * returned. A value shorter than six characters makes substring throw, and a value of exactly
	 * six gives an empty string.
	 */
	protected String getRange() throws Exception {
		
		debug.entry("server", CLASS_NAME, "getUserAuthId");
		String value = null;
		String response = null;
		try {
			MultivaluedMap<String, String> headers = httpHeaders.getRequestHeaders();
			value = headers.getFirst("Range");
			if (value == null || value.isEmpty() || value.equals("")) {
				throw new Exception("Range missing");
			}
			// drop the six-character unit prefix of the Range header value
			response = value.substring(6);
		} catch (NullPointerException e) {
			debug.trace("server", CLASS_NAME, "getUserAuthId", "Invalid AuthId provided in the header.");
		}
		debug.exit("server", CLASS_NAME, "getUserAuthId");
		return response;
	}
	
	/**
	 * Built-in type names, matched ignoring case, map to their BaseDeviceFamily ordinal. Other
	 * names are looked up with the session and give that type's instance id, so the result may be
	 * either kind of number. Null gives -1, and an unknown name throws CTGKM0830E with the name.
	 */
	protected int devGroupNameToInt(String deviceGroupName)  throws KLMException {
		int deviceGroup = -1;
		if (deviceGroupName == null){
			deviceGroup = -1;
		} else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			deviceGroup = KLMDeviceType.BaseDeviceFamily.LTO.ordinal();
		} else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			deviceGroup = KLMDeviceType.BaseDeviceFamily.DS5K.ordinal();
		} else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			deviceGroup = KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
        } else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
            deviceGroup = KLMDeviceType.BaseDeviceFamily.TS3592.ordinal();
        } else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
            deviceGroup = KLMDeviceType.BaseDeviceFamily.DS8K.ordinal();
        } else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName())) {
            deviceGroup = KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal();
        } else {
			KLMDeviceType deviceType = ServiceFactory.getDeviceService().lookupDeviceType(session, deviceGroupName);
			if (deviceType == null) {
				throw new KLMException("CTGKM0830E", new Object[] {deviceGroupName});
			}
			deviceGroup = deviceType.getInstanceId();
			
		}
		return deviceGroup;
	}
	
	/**
	 * Only the LTO, DS5K and GENERIC built-in names are rewritten, to their family names. Any
	 * other name goes through the lookup and is returned unchanged if its base family is one of
	 * those three. An unknown name throws CTGKM0830E, a type in another family throws CTGKM1146E,
	 * and null is returned as null.
	 */
	protected String validateKeyDeviceGroupName(String deviceGroupName)  throws KLMException {
		String deviceGroup = deviceGroupName;
		if (deviceGroupName == null) {
            deviceGroup = null;
        } else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
			deviceGroup = KLMDeviceType.BaseDeviceFamily.LTO.getFamilyName();
		} else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
			deviceGroup = KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName();
		} else if (deviceGroupName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
			deviceGroup = KLMDeviceType.BaseDeviceFamily.GENERIC.getFamilyName();
		} else {
			KLMDeviceType deviceType = deviceService.lookupDeviceType(session, deviceGroupName);
			if (deviceType == null) {
				throw new KLMException("CTGKM0830E", new Object[] {deviceGroupName});
			}
			if (deviceType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.LTO.ordinal() && deviceType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() && deviceType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()) {
				throw new KLMException("CTGKM1146E", new Object[] {deviceGroupName});
			}
			
		}
		return deviceGroup;
	}
	
	/**
	 * Logs the exception, then builds a Result carrying messageKey and the localized text found
	 * for it under com.ibm.tklm.messages. It returns that Result as a 500 GUI error response.
	 */
	protected Response handleException(Exception e, String method, String errorCode, String messageKey) {
        debug.trace("console", CLASS_NAME, method, e);
        String errorMessagePrefix = new PropertyResource(locale, "com.ibm.tklm.messages.").getString(messageKey);
        String errorMessage = "";
        if (e instanceof KLMException) {
            errorMessage = ((KLMException) e).getMessage(locale);      
        } else {
            errorMessage = e.getMessage();
        }
		Result incidentResponse = new Result(1, "", messageKey, errorMessagePrefix);
        return Util.errorGUIResponse(500, incidentResponse.toString(), locale);
    }



}
