/*
 * Serves the device-type lists over REST under v1/deviceTypes. The list can be chosen by the
 * deviceListType query parameter or by a path segment. Both GET handlers check the caller's
 * authentication first. They then either ask the service for every list when no parameter is
 * given, or pass a single name or a comma-separated list to getDeviceTypes, which resolves each
 * name through getDeviceTypesList and DeviceTypesService. Failures arrive as KLMException and
 * become JSON error responses: an unknown list name gives 400 with CTGKM6002E, and any other
 * failure gives 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.DeviceTypesService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/deviceTypes")
public class DeviceTypesResource extends APIResource {

	private DeviceTypesService service;
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	
	/**
	 * Query parameter names the query-string handler accepts. The list is static, filled once when
	 * the class loads, shared by every instance, and checked by validateRequestParameterNames
	 * before any lookup.
	 */
	private final static ArrayList<String> getValidParamNames = new ArrayList<String>();
	static {
		getValidParamNames.add("deviceListType");
	}
	
	public DeviceTypesResource(@Context HttpHeaders httpHeaders, @Context ServletContext context, @Context HttpServletRequest request) throws KLMException 
	{
		super(httpHeaders,context,request);
		// Each resource instance builds its own service. Every lookup passes it the userSession
		// held by the base class.
		service = new DeviceTypesService();
	}
	
	@GET
	@Produces({"application/json" })
	public Response deviceTypes(@Context HttpHeaders httpHeaders, @QueryParam("deviceListType") String deviceListType) {
		
		debug.entry("server", CLASS_NAME, "deviceTypes");	
		Response response = null;
		
		try {
			// Authentication runs before the parameter checks, so an unauthenticated call gets the
			// response carried by AuthVerificationException even when its parameters are bad.
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "deviceTypes", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "deviceTypes");
			return e.getResponse();
		}
		
		try {
			validateRequestParameterNames(servletRequest, getValidParamNames);
			// With no parameter and an empty or absent query string, every list is returned. A
			// parameter that is present but blank, as in ?deviceListType= (an empty string, not
			// null), falls to the last branch and gets 400 with CTGKM6002E.
			if (deviceListType == null && (servletRequest.getQueryString() == null || servletRequest.getQueryString().trim().length() == 0)) {
				response = getDeviceTypesAll();
			} else if (deviceListType != null && deviceListType.trim().length() > 0) {
				response = getDeviceTypes(deviceListType);
			} else {
				debug.trace("server", CLASS_NAME, "deviceTypes", "CTGKM6002E");
				debug.exit("server", CLASS_NAME, "deviceTypes");
				response = Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			}
		} catch (KLMException e) {
			// Message IDs are matched with contains, not equals. CTGKM3023E keeps the original
			// exception's text. CTGKM6002E, an unknown list name, maps to 400. Any other error is
			// wrapped in a new KLMException and returned as 500.
			if (e.getMessageID().contains("CTGKM3023E")) {
				debug.trace("server", CLASS_NAME, "deviceTypes", e.getMessage());
				debug.exit("server", CLASS_NAME, "deviceTypes");
				response = Util.errorResponse(500, Util.errorMessage(e, locale), locale);
			} else if (e.getMessageID().contains("CTGKM6002E")) {
				debug.trace("server", CLASS_NAME, "deviceTypes", "CTGKM6002E");
				debug.exit("server", CLASS_NAME, "deviceTypes");
				response = Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, "deviceTypes", e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, "deviceTypes");
				response = Util.errorResponse(500, Util.errorMessage(new KLMException(e), locale), locale);
			}
		}
		
		return response;
	}
	
	/**
	 * Does the same lookup with the name taken from the path, as in v1/deviceTypes/admin,step.
	 * Unlike the query form, it skips parameter-name validation and the blank check, then maps
	 * errors in the same way.
	 */
	@GET
	@Path("{deviceListType}")
	@Produces({"application/json" })
	public Response deviceTypes2(@Context HttpHeaders httpHeaders, @PathParam("deviceListType") String deviceListType) {
		
		debug.entry("server", CLASS_NAME, "deviceTypes2");	
		Response response = null;

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, "deviceTypes2", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "deviceTypes2");
			return e.getResponse();
		}
		
		try {
			response = getDeviceTypes(deviceListType);
		} catch (KLMException e) {
			if (e.getMessageID().contains("CTGKM3023E")) {
				debug.trace("server", CLASS_NAME, "deviceTypes2", e.getMessage());
				debug.exit("server", CLASS_NAME, "deviceTypes2");
				response = Util.errorResponse(500, Util.errorMessage(e, locale), locale);
			} else if (e.getMessageID().contains("CTGKM6002E")) {
				debug.trace("server", CLASS_NAME, "deviceTypes2", "CTGKM6002E");
				debug.exit("server", CLASS_NAME, "deviceTypes2");
				response = Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, "deviceTypes2", e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, "deviceTypes2");
				response = Util.errorResponse(500, Util.errorMessage(new KLMException(e), locale), locale);
			}
		}
		
		return response;
	}
	
    private Response getDeviceTypesAll() throws KLMException {
    	
    	debug.entry("server", CLASS_NAME, "getDeviceTypesAll");
    	OrderedJSONObject jsonDeviceTypesOutput = new OrderedJSONObject();
		
		return Util.successResponse(service.getDeviceTypesAll(userSession), locale);
    }

	private Response getDeviceTypes(String deviceListType) throws KLMException {

		debug.entry("server", CLASS_NAME, "getDeviceTypes");
		OrderedJSONObject jsonDeviceTypesOutput = new OrderedJSONObject();
		JSONObject jsonArray = new JSONObject();
		// StringTokenizer skips empty tokens, so "admin,,step," yields two names. Tokens are not
		// trimmed: "admin, step" yields " step", which matches no list and fails the whole request
		// with CTGKM6002E. Keys keep the caller's spelling, so "Admin" is matched ignoring case
		// but stored as "Admin".
		if (deviceListType.contains(",")) {
			StringTokenizer st = new StringTokenizer(deviceListType, ",");
			String token = null;
			while(st.hasMoreElements()) {
				token = st.nextElement().toString();	
				jsonDeviceTypesOutput.put(token, getDeviceTypesList(token));
			}
		} else {
			jsonDeviceTypesOutput.put(deviceListType, getDeviceTypesList(deviceListType));
		}
		
		return Util.successResponse(jsonDeviceTypesOutput, locale);
	}
	
	/**
	 * Maps one name, ignoring case, to the admin, step or rollover list from the service. Any
	 * other name throws CTGKM6002E, which the handlers turn into a 400.
	 */
	private JSONObject getDeviceTypesList(String deviceListType) throws KLMException {
		
		debug.entry("server", CLASS_NAME, "getDeviceTypesList");
		JSONObject deviceTypesJSONObject = null;
		if (deviceListType.equalsIgnoreCase("admin")) {
			deviceTypesJSONObject = service.getAdminDeviceTypeList(userSession);
		} else if (deviceListType.equalsIgnoreCase("step")) {
			deviceTypesJSONObject = service.getStepDeviceTypeList(userSession);
		} else if (deviceListType.equalsIgnoreCase("rollover")) {
			deviceTypesJSONObject = service.getRolloverDeviceTypeList(userSession);
		} else {
			debug.exit("server", CLASS_NAME, "getDeviceTypesList");
			throw new KLMException("CTGKM6002E");
		}
		
		return deviceTypesJSONObject;
	}
	
}
