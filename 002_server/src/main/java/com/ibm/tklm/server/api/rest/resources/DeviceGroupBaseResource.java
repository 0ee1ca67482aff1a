/*
 * Serves v1/deviceGroups/base: after authentication it asks DeviceService for the device family
 * list and returns each family as a one-field JSON object. The constructor fills the label map and
 * gets the service before any handler runs, and the GET handler and displayAttribute depend on
 * both.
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

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/deviceGroups/base")
public class DeviceGroupBaseResource extends APIResource {

	private final String CLASS_NAME = this.getClass().getCanonicalName();

	/**
	 * Assigned in the constructor after the super call, not at field initialization.
	 */
	DeviceService deviceService;

	// Labels enum
	private enum Labels {
		/**
		 * The only label; it becomes the key for each family name in the output.
		 */
		FAMILY
	};

	// labels hashmap
	private final Map<Labels, String> labels = new HashMap<Labels, String>(
			1);

	// setup servlet context information
	public DeviceGroupBaseResource(@Context HttpHeaders httpHeaders,
			@Context ServletContext servletContext,
			@Context HttpServletRequest httpServletRequest) throws KLMException {
		// The label lookup below reads the inherited resource, so it comes after this call.
		super(httpHeaders, servletContext, httpServletRequest);
		// The map belongs to this instance and is filled from the instance's resource here.
		labels.put(Labels.FAMILY, resource.getFormattedString("CTGKM1105I",
				null));
		deviceService = ServiceFactory.getDeviceService();
	}

	@GET
	@Produces({ "application/json" })
	public Response getBaseDeviceGrouplist() {
		debug.entry("server", CLASS_NAME, "getBaseDeviceGroupList");
		// create result array object
		JSONArray responseArray = new JSONArray();

		// authenticate account before proceeding
		try {
			// A failed authentication returns the exception's own response before the service is
			// called.
			verifyUserAuthentication();
		} catch (AuthVerificationException ex) {
			debug.trace("server", CLASS_NAME, "getBaseDeviceGroupList",
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, "getBaseDeviceGroupList");
			return ex.getResponse();
		}

		// process and build response
		try {
			// A null list gives an empty array with a success response.
			Collection deviceFamilyList = deviceService.getDeviceFamilyList(
					userSession, new Integer(0));
			if (deviceFamilyList != null) {
				for (Iterator it = deviceFamilyList.iterator(); it.hasNext();) {
					OrderedJSONObject tmpObj = new OrderedJSONObject();
					KLMDeviceType tmpDeviceFamily = (KLMDeviceType) it.next();
					tmpObj = displayDeviceType(tmpDeviceFamily);
					responseArray.add(tmpObj);
				}
			}

		} catch (KLMException e) {
			// Every service failure answers 500; this handler has no 400 path.
			return Util.errorResponse(
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util
							.errorMessage(e, locale), locale);
		}

		return Util.successResponse(responseArray, locale);
	}

	// Get device type
	private OrderedJSONObject displayDeviceType(KLMDeviceType type) {
		// Produces an object with one key, the FAMILY label text, holding the family's name.
		OrderedJSONObject entryObj = new OrderedJSONObject();

		displayAttribute(entryObj, Labels.FAMILY, type.getName());

		return entryObj;
	}

	private void displayAttribute(OrderedJSONObject entryObj, Labels labels,
			String value) {
		// If the label text is missing, no key is added and the object stays empty.
		String langVal = this.labels.get(labels);
		if (langVal != null) {
			entryObj.put(langVal, value);
		}
	}
}
