/*
 * Serves REST calls that list client devices page by page and that delete one client by uuid, each
 * only after the user authentication check passes. The list handler reads optional offset and
 * count values and falls back to 1 and 3000 when neither is given. It fetches the clients from a
 * ClientService created per resource instance and maps each one to a JSON object keyed by
 * localized labels, all wrapped under one top-level label. Parameter errors return 400 and service
 * errors return 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The resource model for client devices
 * <p>
 * This class handles following APIs for client devices operations.
 * <li> List Client Devices
 * <li> Delete Client Device
 * {@code GET List Client Devices v1/clients
 * DELETE Delete Client Device v1/clients/{UUID}
 * } 
 * </p>
 *
 */
@Path("v1/clients")
public class ClientResource extends APIResource {

	// trace class name.
	private final String CLASS_NAME = this.getClass().getCanonicalName();

	/**
	 * Created in the constructor as a new ClientService for each resource instance, rather than
	 * obtained from ServiceFactory.
	 */
	private ClientService clientSvc;

	public ClientResource(@Context HttpHeaders headers, @Context ServletContext context, @Context HttpServletRequest req)
			throws KLMException {
		super(headers, context, req);
		clientSvc = new ClientService();
	}
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getClientList(){
		final String METHOD_NAME = "getClientList";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		try {
			// Authentication runs before any parameter is read, and its failure response is
			// returned unchanged.
			verifyUserAuthentication();
		} catch (AuthVerificationException e1) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e1.getResponse();
		}
		
		int offset, count;
		try {
			// Both values are optional and, when present, must be positive nonzero integers. Their
			// combination is checked before they are used.
			Integer offVal = getParameterIntPositiveNonZero(servletRequest, "offset");
			Integer cntVal = getParameterIntPositiveNonZero(servletRequest, "count");
			
			validatePaginationParameters(offVal, cntVal);

			// set default values to offset & count
			if (offVal == null && cntVal == null) {
				// When neither parameter is given, the page starts at offset 1 and holds up to
				// 3000 clients. Otherwise both requested values are used.
				offset = 1;
				count = 3000;
			} else {
				// set the requested values to offset & count
				offset = offVal;
				count = cntVal;
			}

		} catch (KLMException e) {
			return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
		}

		// The empty list is replaced by the service result.
		Collection<KLMClient> clientList = new ArrayList<KLMClient>();
		try {
			clientList = clientSvc.getAllClients(offset, count);
		} catch (KLMException ko) {
			return Util.errorResponse(500, Util.errorMessage(ko, locale), locale);
		}
		
		JSONArray jArray = new JSONArray();
		// Every client becomes one object. Its keys are localized label strings, and
		// OrderedJSONObject keeps them in the order they are put.
		for(KLMClient klmC : clientList){
			OrderedJSONObject jObj= new OrderedJSONObject();
			jObj.put(resource.getString("CTGKM6046I"), klmC.getUuid());
			jObj.put(resource.getString("CTGKM6028I"), klmC.getHost());
			jObj.put(resource.getString("CTGKM6029I"), klmC.getPort());
			jObj.put(resource.getString("CTGKM6030I"), klmC.getType());
			jObj.put(resource.getString("CTGKM6031I"), klmC.getCryptoUsage());
			jObj.put(resource.getString("CTGKM6032I"), klmC.getDeviceTypeUUID());
			jObj.put(resource.getString("CTGKM6033I"), klmC.getPrimaryEMail());
			jObj.put(resource.getString("CTGKM6034I"), klmC.getPrimaryPhone());
			jObj.put(resource.getString("CTGKM6035I"), klmC.getBackupEMail());
			jObj.put(resource.getString("CTGKM6036I"), klmC.getBackupPhone());
			jObj.put(resource.getString("CTGKM6037I"), klmC.getName());
			jObj.put(resource.getString("CTGKM6038I"), klmC.getCapabilities());
			jObj.put(resource.getString("CTGKM6039I"), klmC.getInformation());
			jObj.put(resource.getString("CTGKM6040I"), klmC.getMechanisms());
			jObj.put(resource.getString("CTGKM6041I"), klmC.getAdditionalInfo1());
			jObj.put(resource.getString("CTGKM6042I"), klmC.getAdditionalInfo2());
			jObj.put(resource.getString("CTGKM6043I"), klmC.getAdditionalInfo3());
			jObj.put(resource.getString("CTGKM6044I"), klmC.getAdditionalInfo4());
			jObj.put(resource.getString("CTGKM6045I"), klmC.getAdditionalInfo5());
			
			jArray.add(jObj);
		}
		
		OrderedJSONObject respObj = new OrderedJSONObject();
		// The array is wrapped under a single label key instead of being returned bare.
		respObj.put(resource.getString("CTGKM6047I"), jArray);
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		
		return Util.successResponse(respObj, locale);
	}
	
	@DELETE
	@Path("{UUID}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteClient(@PathParam("UUID") String clientUUID){
		final String METHOD_NAME = "deleteClient(clientUUID)";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject respObj = new OrderedJSONObject();
		
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e1) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e1.getResponse();
		}
		
		try {
			// The path uuid is passed to the service unchanged. A KLMException is traced, its
			// stack trace is printed, and the request is answered with 500.
			clientSvc.deleteClient(clientUUID);
			respObj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
		} 
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(respObj, locale);
		
	}
}
