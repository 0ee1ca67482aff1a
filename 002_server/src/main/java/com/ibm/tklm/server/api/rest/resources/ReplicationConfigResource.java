/*
 * Serves REST reads, updates and deletes of replication configuration properties, each returning
 * JSON built from the results. The GET, PUT and DELETE handlers each verify the user first and
 * return the verification failure's own response if it fails. Reads go through the service
 * obtained in the constructor, while updates and deletes build a fresh
 * ReplicationConfigServiceImpl per request. Multi-property requests build one result object per
 * name. Message CTGKM3023E aborts the whole request with a 500, while other service errors are
 * recorded in that name's result object.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ReplicationConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.ReplicationConfigServiceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/replicationConfigProperties") 
public class ReplicationConfigResource extends APIResource{
	/**
	 * Service used only by the read paths: getPropertyValue, getMultipleProperties and
	 * getConfigProperties.
	 */
	ReplicationConfigService config;
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Instance field overwritten with the formatted error just before an error response is built,
	 * so it holds only the most recent error.
	 */
	OrderedJSONObject error=null;
	/**
	 * Query parameter names passed with the servlet request to validateRequestParameterNames for
	 * the multi-property GET.
	 */
	private static final ArrayList<String> getValidParamNames= new ArrayList<String>();

	static {
		getValidParamNames.add("properties");
	}
	
	/**
	 * Body field names passed to validateRequestParameterNames for the DELETE request.
	 */
	private static final ArrayList<String> deleteValidParamNames= new ArrayList<String>();

	static {
		deleteValidParamNames.add("propertyName");
	}

	
	/**
	 * JAX-RS injects the request context, which is handed to APIResource. A KLMException from the
	 * service factory propagates out of construction.
	 */
	public ReplicationConfigResource(@Context HttpHeaders headers, @Context ServletContext context,  @Context HttpServletRequest servletRequest) throws KLMException{
		super(headers, context, servletRequest);
		config = ServiceFactory.getReplicationConfigService();
	}

	/**
	 * Looks up one property named in the path and returns {"property": name, "value": value}. A
	 * null lookup result becomes a 404 carrying CTGKM0556E with the name, and a KLMException
	 * becomes a 500.
	 */
	@GET
	@Path("{propertyName}")
	@Produces( { MediaType.APPLICATION_JSON  } )
	public Response getPropertyValue(@PathParam(value = "propertyName") String propertyName){
		debug.entry("server", CLASS_NAME,"getPropertyValue");
		OrderedJSONObject response = new OrderedJSONObject();
		String curvalue=null;
		try{
			verifyUserAuthentication();
		}catch(AuthVerificationException e){
			debug.trace("server", CLASS_NAME, "getPropertyValue", "Authentication Failed");
			debug.exit("server", CLASS_NAME,"getPropertyValue");
			return e.getResponse();
		}
		try{

			curvalue = (String) config.getReplicationConfigEntry(this.userSession, propertyName, null);
			if(curvalue == null){
				KLMException KLME=new KLMException("CTGKM0556E",new Object[]{propertyName});
				error = Util.errorMessage(KLME, locale);
				debug.exit("server", CLASS_NAME,"getPropertyValue");
				return Util.errorResponse(HttpServletResponse.SC_NOT_FOUND, error, locale);
			}
			response.put("property", propertyName);
			response.put("value", curvalue);
		}catch(KLMException e){
			debug.trace("server", CLASS_NAME,"getPropertyValue",e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		debug.trace("server", CLASS_NAME, "getPropertyValue", response.toString());
		debug.exit("server", CLASS_NAME,"getPropertyValue");
		return Util.successResponse(response, locale);
	}
	
	/**
	 * Without a "properties" query parameter this returns the full listing from
	 * getConfigProperties. Otherwise each comma-separated name yields one result object, in
	 * request order.
	 */
	@GET
	@Produces( { MediaType.APPLICATION_JSON  } )
	public Response getMultipleProperties(@QueryParam(value = "properties") String propertyName){
		debug.entry("server", CLASS_NAME,"getMultipleProperties");
		String curvalue=null;
		String[] names=null;
		JSONArray response =new JSONArray();
		try{
			verifyUserAuthentication();
		}catch(AuthVerificationException e){
			debug.trace("server", CLASS_NAME, "getMultipleProperties", "Authentication Failed");
			debug.exit("server", CLASS_NAME,"getMultipleProperties");
			return e.getResponse();
		}
		try{
			validateRequestParameterNames(this.servletRequest, getValidParamNames);
			if(propertyName==null){
				return getConfigProperties();
			}
			else {
				// Only the whole string is trimmed, so "a, b" looks up "a" and " b". The length is
				// zero only when every piece is empty: ",," splits to no elements and gives a 400,
				// while "" splits to a single empty name.
				names=propertyName.trim().split(",");
				if(names.length==0){
					debug.trace("server", CLASS_NAME,"getMultipleProperties","Query parameter not in proper format");
					KLMException KLME=new KLMException("CTGKM6002E");
					return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(KLME, locale), locale);
				}
				for(int i=0; i<names.length;i++){
					OrderedJSONObject curent_response = new OrderedJSONObject();
					String current_name=names[i];
					curent_response.put("property", current_name);
					curvalue = (String) config.getReplicationConfigEntry(this.userSession, current_name, null);
					// A missing property does not fail the request; its result object carries the
					// CTGKM0556E message under the localized CTGKM6010I key instead of "value".
					if(curvalue==null){
						curent_response.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0556E",new Object[]{current_name}));
					}
					else{
						curent_response.put("value", curvalue);
					}
					response.add(curent_response);
					
				}
			}					
		}catch(KLMException e){
			debug.trace("server", CLASS_NAME,"getMultipleProperties",e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}

		debug.exit("server", CLASS_NAME,"getMultipleProperties");
		return Util.successResponse(response, locale);
	}
	
	/**
	 * Does no authentication of its own and relies on getMultipleProperties having verified the
	 * user. It turns the service's text listing into one JSON object keyed by property name. A
	 * null listing gives a 400.
	 */
	public Response getConfigProperties(){
		debug.entry("server", CLASS_NAME,"getConfigProperties");
		OrderedJSONObject response = new OrderedJSONObject();
		String curvalue=null;
		try{
			curvalue = config.listReplicationConfig(this.userSession);
			if(curvalue == null){
				KLMException KLME=new KLMException("CTGKM6002E");
				error = Util.errorMessage(KLME, locale);
				debug.exit("server", CLASS_NAME,"getConfigProperties");
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
			}
			// The listing holds one "name=value" entry per line
			String[] propertyEntries=curvalue.split("\n");
			for(int i=0; i<propertyEntries.length;i++){
				// The limit of 2 splits only at the first '=', so "a=b=c" gives name "a" and value
				// "b=c". A line with no '=' leaves a single element, and reading splitter[1] then
				// throws.
				String[] splitter=propertyEntries[i].split("=", 2);
				response.put(splitter[0], splitter[1]);
			}
		}catch(KLMException e){
			debug.trace("server", CLASS_NAME,"getConfigProperties",e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}catch(ArrayIndexOutOfBoundsException e){
			KLMException KLME=new KLMException("CTGKM6002E");
			error = Util.errorMessage(KLME, locale);
			debug.exit("server", CLASS_NAME,"getConfigProperties");
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
		}
		debug.trace("server", CLASS_NAME, "getConfigProperties", response.toString());
		debug.exit("server", CLASS_NAME,"getConfigProperties");
		return Util.successResponse(response, locale);
	}

	
	
	/**
	 * Expects a JSON object mapping property names to new values and returns one result object per
	 * key, in the object's key order. A true result from the service is reported with CTGKM0607I
	 * and a false result with CTGKM0606I.
	 */
	@PUT 
	@Produces( { MediaType.APPLICATION_JSON  } )
	public Response updateConfiguration(OrderedJSONObject inputJSON) {
		debug.entry("server", CLASS_NAME,"updateConfiguration");
		String newvalue=null;
		JSONArray response= new JSONArray();
		try{
			verifyUserAuthentication();
		}catch(AuthVerificationException e){
			debug.trace("server", CLASS_NAME, "updateConfiguration", "Authentication Failed");
			debug.exit("server", CLASS_NAME,"updateConfiguration");
			return e.getResponse();
		}
		try{
			if(!JSONObject.isValidObject(inputJSON) || inputJSON == null ){
				debug.exit("server", CLASS_NAME, "updateConfiguration");
				KLMException KLME=new KLMException("CTGKM6002E");
				error = Util.errorMessage(KLME, locale);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
			}
			// Updates go through a new ReplicationConfigServiceImpl rather than the
			// factory-supplied service held in config.
			ReplicationConfigServiceImpl replica=new ReplicationConfigServiceImpl();
			Set<String> key = inputJSON.keySet();
			if(key == null){
				debug.exit("server", CLASS_NAME, "updateConfiguration");
				KLMException KLME=new KLMException("CTGKM6002E");
				error = Util.errorMessage(KLME, locale);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
			}
			Iterator<String> iterator=key.iterator();

			while (iterator.hasNext()) {
				OrderedJSONObject outputJSON= new OrderedJSONObject();
				String current_key = iterator.next();
				// A value such as 5 or true is taken as its text.
				newvalue = Objects.toString(inputJSON.get(current_key), null);
				outputJSON.put("property", current_key);
				try{
					if(replica.updateReplicationConfig(this.userSession, current_key, newvalue, null)){
						outputJSON.put(resource.getString("CTGKM6010I"),resource.getFormattedString("CTGKM0607I", null));
					}
					else{
						outputJSON.put(resource.getString("CTGKM6010I"),resource.getFormattedString("CTGKM0606I", null));
					}
				}
				catch(KLMException e){
					// CTGKM3023E ends the request with a 500 and drops the results already built
					// for earlier keys. Any other error is stored for this key and the loop
					// continues. For example, with keys a, b and c where only b fails with another
					// ID, three result objects come back and b's holds the error text.
					if(e.getMessageID().equals("CTGKM3023E")){
						return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
					}else{
						outputJSON.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());
					}
				}
				response.add(outputJSON);
			}

		}catch(Exception e){
			debug.trace("server", CLASS_NAME,"updateConfiguration",e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(new KLMException(e), locale), locale);
		}
		// The result array is empty only when the object had no keys, which is treated as a bad
		// request.
		if(response.isEmpty()){
			KLMException KLME=new KLMException("CTGKM6002E");
			error = Util.errorMessage(KLME, locale);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
		}
		debug.exit("server", CLASS_NAME, "updateConfiguration");
		return Util.successResponse(response, locale);
	}
	
	/**
	 * Expects a body such as {"propertyName": "a,b"}, with a required, non-blank comma-separated
	 * list. It deletes each name and returns one result object per name. Validation failures give
	 * a 400 before any delete is attempted.
	 */
	@DELETE
	@Produces( { MediaType.APPLICATION_JSON  } )
	public Response deleteConfigProperty(OrderedJSONObject inputJSON){
		debug.entry("server", CLASS_NAME,"deleteConfiguration");
		JSONArray response= new JSONArray();
		OrderedJSONObject outputJSON;
		String names=null;
		String[] propertyName=null;
		try{
			verifyUserAuthentication();
		}catch(AuthVerificationException e){
			debug.trace("server", CLASS_NAME, "deleteConfiguration", "Authentication Failed");
			debug.exit("server", CLASS_NAME,"deleteConfiguration");
			return e.getResponse();
		}
		try {
			validateRequestParameterNames(inputJSON, deleteValidParamNames);
			names = getParameterStringRequiredNonBlank(inputJSON, "propertyName");
		} catch (KLMException e) {
			debug.exit("server", CLASS_NAME,"deleteConfiguration");
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}
		try{
			ReplicationConfigServiceImpl replica=new ReplicationConfigServiceImpl();
			// The names are not trimmed, so "a, b" deletes "a" and " b". A value made only of
			// commas splits to no elements and is rejected with a 400.
			propertyName=names.split(",");
			if(propertyName!=null){
				if(propertyName.length==0){
					KLMException KLME=new KLMException("CTGKM6002E");
					error = Util.errorMessage(KLME, locale);
					return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
				
				}
				for(int i=0;i<propertyName.length;i++){
					outputJSON= new OrderedJSONObject();
					try{
						String propertyNames=propertyName[i];
						outputJSON.put("property", propertyNames);
						if(replica.deleteReplicationConfigEntry(this.userSession, propertyNames, null)){
							outputJSON.put(resource.getString("CTGKM6010I"),resource.getFormattedString("CTGKM0607I", null));
						}
						else{
							outputJSON.put(resource.getString("CTGKM6010I"),resource.getFormattedString("CTGKM0606I", null));
						}
					}catch(KLMException e){
						// Handled as in updateConfiguration: CTGKM3023E aborts with a 500, and
						// other errors are stored in this name's result object.
						if(e.getMessageID().equals("CTGKM3023E")){
							return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
						}else{
							outputJSON.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());
						}
					}
					response.add(outputJSON);
				}
			}

		}catch(Exception e){
			debug.trace("server", CLASS_NAME,"deleteConfiguration",e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(new KLMException(e), locale), locale);
		}
		if(response.isEmpty()){
			KLMException KLME=new KLMException("CTGKM6002E");
			error = Util.errorMessage(KLME, locale);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
		}
		debug.exit("server", CLASS_NAME, "deleteConfiguration");
		return Util.successResponse(response, locale);
	}
}
