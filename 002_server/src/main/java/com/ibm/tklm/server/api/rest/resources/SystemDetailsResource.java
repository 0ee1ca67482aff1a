/*
 * Serves the v1/systemDetails REST endpoints, which report server status values as JSON once the
 * caller's authentication is verified. With no query string the base GET returns the whole detail
 * object from SystemDetailsService; otherwise it returns only the comma-separated types named in
 * systemDetailType. The sub-path GET treats its path segment the same way. Both handlers go
 * through getSystemDetails(String), which resolves each name in getSystemDetail, and both map
 * KLMException message IDs to HTTP statuses. The service and the HTTP session are created per
 * instance in the constructor and used by the lookups.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.SystemDetailsService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/systemDetails")
public class SystemDetailsResource extends APIResource {

	private final String CLASS_NAME = this.getClass().getCanonicalName();

	private SystemDetailsService service;
	OrderedJSONObject error;
	HttpSession session;
	/**
	 * The only query parameter name the base GET accepts; it is checked by
	 * validateRequestParameterNames before any detail is read.
	 */
	private static final ArrayList<String> getValidParamNames = new ArrayList<String>();

	static {
		getValidParamNames.add("systemDetailType");
	}

	/**
	 * Creates a new instance
	 * 
	 * @throws KLMException
	 */
	public SystemDetailsResource(@Context HttpHeaders hh,
			@Context ServletContext context, @Context HttpServletRequest hsr)
			throws KLMException {

		super(hh, context, hsr);

		service = new SystemDetailsService();
		// The session is captured once here and passed, together with userSession, to every
		// service call that takes both.
		session = hsr.getSession();

	}

	/**
	 * Method handling HTTP GET requests. Returns all system details, or only the
	 * comma separated ones named in the "systemDetailType" query parameter, as JSON.
	 * 
	 * @return json response containing the system details, json error response otherwise.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response systemDetails(@Context HttpHeaders cc,
			@QueryParam("systemDetailType") String systemDetailType) {

		final String METHOD = "systemDetails";
		debug.entry("server", CLASS_NAME, METHOD);

		Response response = null;

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD);
			return e.getResponse();
		}

		try {
			validateRequestParameterNames(servletRequest, getValidParamNames);

			// Because && binds tighter than ||, this branch runs when the parameter is present,
			// even if empty, or when the query string is non-blank. For example,
			// "?systemDetailType=" yields "", which is non-null, so the inner check fails and the
			// caller gets 400 CTGKM6002E. With no query string at all, the full detail object is
			// returned.
			if (systemDetailType != null || servletRequest.getQueryString() != null
					&& servletRequest.getQueryString().trim().length() > 0) {
				if (systemDetailType != null && systemDetailType.trim().length() > 0) {
					response = getSystemDetails(systemDetailType);
				} else {
					debug.trace("server", CLASS_NAME, METHOD, "CTGKM6002E");
					debug.exit("server", CLASS_NAME, METHOD);
					return Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
				}
			} else {
				response = getSystemDetails();
			} 

		} catch (KLMException e) {
			// CTGKM3023E keeps the original exception's message and returns 500. CTGKM6002E, an
			// unknown or empty type, is rebuilt as a fresh 400. Any other ID is wrapped in a new
			// KLMException and returns 500.
			if (e.getMessageID().contains("CTGKM3023E")) {
				debug.trace("server", CLASS_NAME, METHOD, e.getMessage());
				debug.exit("server", CLASS_NAME, METHOD);
				return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
			} else if (e.getMessageID().contains("CTGKM6002E")) {
				debug.trace("server", CLASS_NAME, METHOD, "CTGKM6002E");
				debug.exit("server", CLASS_NAME, METHOD);
				return Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);
			} else {
				debug.trace("server", CLASS_NAME, METHOD, e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, METHOD);
				return Util.errorResponse(500, Util.errorMessage(new KLMException(e), locale), locale);
			}
		}

		debug.exit("server", CLASS_NAME, METHOD);
		return response;
	}

	/**
	 * Handles v1/systemDetails/{systemDetailType} without checking parameter names. The segment
	 * goes straight to getSystemDetails, so "IPAddr,TCPport" returns both entries, while an
	 * unknown name returns 400.
	 */
	@GET
	@Path("{systemDetailType}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response systemDetailType(@Context HttpHeaders cc, 
			@PathParam("systemDetailType") String systemDetailType) {

		final String METHOD = "systemDetailType";
		debug.entry("server", CLASS_NAME, METHOD);

		Response response = null;

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD);
			return e.getResponse();
		}

		try {
			response = getSystemDetails(systemDetailType);

		} catch (KLMException e) {

			if (e.getMessageID().contains("CTGKM3023E")) {

				debug.trace("server", CLASS_NAME, METHOD, e.getMessage());
				debug.exit("server", CLASS_NAME, METHOD);
				return Util.errorResponse(500, Util.errorMessage(e, locale), locale);

			} else if (e.getMessageID().contains("CTGKM6002E")) {

				debug.trace("server", CLASS_NAME, METHOD, "CTGKM6002E");
				debug.exit("server", CLASS_NAME, METHOD);
				return Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM6002E"), locale), locale);

			} else {

				debug.trace("server", CLASS_NAME, METHOD, e.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, METHOD);
				return Util.errorResponse(500, Util.errorMessage(new KLMException(e), locale), locale);

			}
		}

		debug.exit("server", CLASS_NAME, METHOD);
		return response;
	}


	private Response getSystemDetails() throws KLMException {

		final String METHOD = "getSystemDetails";
		debug.entry("server", CLASS_NAME, METHOD);

		JSONObject jsonObject = service.getSystemDetails(userSession, session);

		debug.exit("server", CLASS_NAME, METHOD);
		return Util.successResponse(jsonObject, locale);
	}

	private Response getSystemDetails(String systemDetailTypes)
			throws KLMException {

		final String METHOD = "getSystemDetails";
		debug.entry("server", CLASS_NAME, METHOD);

		// Values are gathered in a HashMap and then copied in, so the output key order follows
		// HashMap iteration, not the order in the request.
		OrderedJSONObject jsonObject = new OrderedJSONObject();
		Map<Object, Object> map = new HashMap<Object, Object>();

		// StringTokenizer skips empty tokens, so "IPAddr,,TCPport" gives two names. Tokens are not
		// trimmed, so " TCPport" fails every match and raises CTGKM6002E. A repeated name
		// overwrites its own key.
		if (systemDetailTypes.contains(",")) {
			StringTokenizer st = new StringTokenizer(systemDetailTypes, ",");
			while (st.hasMoreElements()) {
				String systemDetailType = st.nextElement().toString();
				String objectAsString = getSystemDetail(systemDetailType);
				// Appending "" turns a null service result into the text "null" instead of storing
				// a null value.
				map.put(systemDetailType, objectAsString + "");
			}

		} else {
			String objectAsString = getSystemDetail(systemDetailTypes);
			map.put(systemDetailTypes, objectAsString + "");
		}

		// Reached only if every name resolved, because any CTGKM6002E from getSystemDetail
		// propagates before this point and discards the partial results.
		jsonObject.putAll(map);

		debug.exit("server", CLASS_NAME, METHOD);
		return Util.successResponse(jsonObject, locale);

	}

	/**
	 * Matches the name case-insensitively against a fixed set of detail types and converts
	 * Boolean-style results with toString. An unmatched name throws CTGKM6002E, which the callers
	 * turn into a 400 response.
	 */
	private String getSystemDetail(String systemDetailType) throws KLMException {

		final String METHOD = "getSystemDetail";
		debug.entry("server", CLASS_NAME, METHOD);

		String response = "";

		if (systemDetailType.equalsIgnoreCase("IPAddr")) {
			response = service.getIPAddr();
		} else if (systemDetailType.equalsIgnoreCase("keyStoreInitialized")) {
			response = service.getKeyStoreInitialized(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("TCPTransportsInitialized")) {
			response = service.getTCPTransportsInitialized(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("SSLTransportsInitialized")) {
			response = service.getSSLTransportsInitialized(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("TCPport")) {
			response = service.getTCPport(userSession, session);
		} else if (systemDetailType.equalsIgnoreCase("SSLConfigured")) {
			response = service.getSSLConfigured(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("SSLport")) {
			response = service.getSSLport(userSession, session);
		} else if (systemDetailType.equalsIgnoreCase("SPIKEConfigured")) {
			response = service.getSPIKEConfigured(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("SPIKECert")) {
			response = service.getSPIKECert(userSession, session);
		} else if (systemDetailType.equalsIgnoreCase("KMIPConfigured")) {
			response = service.getKMIPConfigured(userSession, session).toString();
		} else if (systemDetailType.equalsIgnoreCase("KMIPSSLport")) {
			response = service.getKMIPSSLport(userSession, session);
		} else if (systemDetailType.equalsIgnoreCase("KMIPStatus")) {
			response = service.getKMIPStatus(userSession, session).toString();
		} else {
			throw new KLMException("CTGKM6002E");
		}

		debug.exit("server", CLASS_NAME, METHOD);
		return response;
	}
}
