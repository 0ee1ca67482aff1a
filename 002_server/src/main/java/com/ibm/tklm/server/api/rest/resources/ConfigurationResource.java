/*
 * Serves the server's configuration properties over REST under v1/configProperties. A GET with a
 * path name reads one property, a GET with the properties query reads a list of them or all of
 * them, a PUT body adds or updates them, and a DELETE body removes them. Each annotated handler
 * first calls verifyUserAuthentication and, if that fails, returns the exception's own response.
 * Reads go through the config field, while updates and deletes go through a ConfigServiceImpl
 * created per request. Results become JSON wrapped by Util.successResponse, and failures become
 * localized messages wrapped by Util.errorResponse.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.ConfigServiceImpl;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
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

@Path("v1/configProperties")
public class ConfigurationResource extends APIResource {
	
	/**
	 * Service for all reads, fetched from ServiceFactory once per resource instance in the
	 * constructor.
	 */
	ConfigService config;
	/**
	 * Canonical class name passed as the class tag to every debug entry, exit and trace call.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Overwritten with the localized error JSON just before several error responses are built from
	 * it; no method reads a value left by another call.
	 */
	OrderedJSONObject error;
	/**
	 * Query parameter names allowed on getMultipleProperties; only "properties" is accepted.
	 */
	private static final ArrayList<String> getValidParamNames;
    /**
     * Body keys allowed on deleteConfigProperty; only "propertyName" is accepted.
     */
    private static final ArrayList<String> deleteValidParamNames;
    
    static {
    	getValidParamNames = new ArrayList<String>();
    	getValidParamNames.add("properties");
    	
    	deleteValidParamNames = new ArrayList<String>();
    	deleteValidParamNames.add("propertyName");
    }
	
	/**
	 * A KLMException from ServiceFactory.getConfigService propagates out of the constructor, so
	 * the resource is not created.
	 */
	public ConfigurationResource(@Context HttpHeaders headers, @Context ServletContext servletContext, @Context HttpServletRequest servletRequest)throws KLMException{
		super(headers, servletContext, servletRequest);
		config = ServiceFactory.getConfigService();
	}
	
	/*This method will return the value of the property passed*/
	@GET
	@Path("{propertyName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPropertyValue(@PathParam("propertyName") String propertyName) {
		debug.entry("server", CLASS_NAME, "getPropertyValue");
		
		OrderedJSONObject successresponseJSON = new OrderedJSONObject();
		Response response = null;
		try {
			verifyUserAuthentication();			
		} catch (AuthVerificationException ve) {
			debug.trace("server", CLASS_NAME, "getPropertyValue", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "getPropertyValue");
			return ve.getResponse();
		}		
		
		try {			
			
			// A null result means the property has no entry, which yields 404 with CTGKM0556E
			// naming the requested property.
			String configValue = (String) config.getConfigEntry(userSession, propertyName, null);
			
			if (configValue == null) {				
				error = Util.errorMessage(new KLMException("CTGKM0556E", new Object[]{propertyName}), this.locale);
				debug.exit("server", CLASS_NAME, "getPropertyValue");
				return Util.errorResponse(HttpURLConnection.HTTP_NOT_FOUND, error, locale);
			} else
			{
				// Success body has the shape {"property": name, "value": text}, with keys in
				// insertion order.
				successresponseJSON.put("property", propertyName);
				successresponseJSON.put("value", configValue);
			}

		} catch (KLMException ex) {
			// Any KLMException from the service becomes a 500 carrying that exception's localized
			// message.
			debug.trace("server", CLASS_NAME, "getPropertyValue",  ex.getLocalizedMessage());
			ex.printStackTrace();
			response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ex, this.locale), locale);
			return response;
		}

		debug.trace("server", CLASS_NAME, "getPropertyValue", successresponseJSON.toString());
		debug.exit("server", CLASS_NAME, "getPropertyValue");
		return Util.successResponse(successresponseJSON, this.locale);
	}
	
	/*This method will return the KLM server's configuration properties*/
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMultipleProperties(@QueryParam("properties") String propertyName) 
																		 {
		debug.entry("server", CLASS_NAME, "getMultipleProperties");
		Response response = null;
		String configValue = null;	
		OrderedJSONObject successresponseJSON = null;
		JSONArray jArray = new JSONArray();
		try {
			verifyUserAuthentication();			
		} catch (AuthVerificationException ve) {
			debug.trace("server", CLASS_NAME, "getMultipleProperties", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "getMultipleProperties");
			return ve.getResponse();
		}		
		
		try {
			
			// Rejects query parameters other than "properties"; a KLMException from it is caught
			// below and answered with 500, not 400.
			validateRequestParameterNames(servletRequest, getValidParamNames);
			if (propertyName == null) {
				// With no properties parameter, the full list is returned; getConfigProperties
				// does no authentication of its own and relies on the check above.
				return getConfigProperties();
			} else {
				// Only the whole string is trimmed, so "a, b" looks up "a" and " b"; the array is
				// empty only when the value is nothing but commas, for example ",,".
				String parameterList[] = propertyName.trim().split(",");
			
				if (parameterList.length == 0) {
					debug.trace("server", CLASS_NAME, "getMultipleProperties", "Query parameter not in proper format");
					response = Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(new KLMException("CTGKM6002E"), this.locale), locale);
					return response;
				} else {
					// Each name gets its own entry in input order, and repeated names are looked
					// up and listed again.
					for(int i = 0; i < parameterList.length; i++) {
						successresponseJSON = new OrderedJSONObject();
						String propName = parameterList[i];
						successresponseJSON.put("property", propName);
						configValue =(String) config.getConfigEntry(userSession, propName, null);
						
						if(configValue == null){
							// A missing property does not fail the request; its entry carries the
							// CTGKM0556E text under the localized CTGKM6010I key instead of a
							// value.
							successresponseJSON.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0556E", new Object[]{propName}));
						}
						else{
							successresponseJSON.put("value", configValue);
						}
						jArray.add(successresponseJSON);
					}
				}
			}

		} catch (KLMException ex) {
			debug.trace("server", CLASS_NAME, "getMultipleProperties", ex.getLocalizedMessage());
			ex.printStackTrace();
			response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ex, this.locale), locale);
			return response;
		}

		debug.exit("server", CLASS_NAME, "getMultipleProperties");
		return Util.successResponse(jArray, this.locale);
	
	}
	
	/**
	 * Builds one JSON object from listConfig's text, which holds "name=value" lines separated by
	 * newlines.
	 */
	public  Response getConfigProperties() {
		debug.entry("server", CLASS_NAME, "getConfigProperties");	
		
		OrderedJSONObject successresponseJSON = new OrderedJSONObject();
		Response response = null;
		
		try {
			
			String configValue = config.listConfig(userSession);

			if (configValue == null) {
				error = Util.errorMessage(new KLMException("CTGKM6002E"), this.locale);
				debug.exit("server", CLASS_NAME, "getConfigProperties");
				return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, error, locale);
			} else {
				
				String value = configValue;
				String[] pairArray = value.split("\n");

				for (int i = 0; i < pairArray.length; i++) {
					// Splitting at the first '=' only keeps later '=' characters in the value, so
					// "a=1\nb=x=y" gives {"a":"1","b":"x=y"}.
					String []item = pairArray[i].split("=", 2);
					
					// A line without '=' leaves item with one element, so item[1] throws and the
					// catch below answers 400; an empty listConfig string fails the same way.
					successresponseJSON.put(item[0], item[1]);
				}
			}

		} catch (KLMException ex) {
			debug.trace("server", CLASS_NAME, "getConfigProperties",  ex.getLocalizedMessage());
			ex.printStackTrace();
			response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ex, this.locale), locale);
			return response;
		} catch (ArrayIndexOutOfBoundsException e) {
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			debug.exit("server", CLASS_NAME, "getConfigProperties");
			e.printStackTrace();
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, error, locale);
		}

		debug.trace("server", CLASS_NAME, "getConfigProperties", successresponseJSON.toString());
		debug.exit("server", CLASS_NAME, "getConfigProperties");
		return Util.successResponse(successresponseJSON, this.locale);
		
	}	
	
	
	/*This is used to update configuration properties*/
	@PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateConfiguration(OrderedJSONObject bodyJSON) {
        debug.entry("server", CLASS_NAME, "updateConfiguration");
        Response response = null;
        String propName = null;
        String propVal = null;
        
        OrderedJSONObject resultJSON = null;
        JSONArray jArray = new JSONArray();
        
        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ve) {
        	debug.trace("server", CLASS_NAME, "updateConfiguration", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "updateConfiguration");
            return ve.getResponse();
        }        

        try {

            // Anything other than a valid JSON object body falls to the else branch and gets a 400
            // with CTGKM6002E.
            if (JSONObject.isValidObject(bodyJSON) && (null != bodyJSON)) {
            	
                // Updates and deletes go through a fresh ConfigServiceImpl, not the config
                // field used for reads.
                ConfigServiceImpl configurationImpl = new ConfigServiceImpl();
                // Each top-level key is a property name to add or update.
                Set<String> keysToAddorUpdate = bodyJSON.keySet();
                
                if (keysToAddorUpdate == null) {
                	debug.exit("server", CLASS_NAME, "updateConfiguration");
                	error = Util.errorMessage(new KLMException("CTGKM6002E"), this.locale);
					response = Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, error, locale);
					return response;
                }
                
                Iterator<String> itr = keysToAddorUpdate.iterator();
                                
                while (itr.hasNext()) {
                	resultJSON = new OrderedJSONObject();
                	
                        propName = itr.next();
                        // Objects.toString turns a non-null value into its text (the number 5
                        // becomes "5") and passes a null value on as null.
                        propVal = Objects.toString(bodyJSON.get(propName), null);
                        resultJSON.put("property", propName);
                        
                        try {
                        	// true maps to the CTGKM0607I message and false to CTGKM0606I, both
                        	// stored under the localized CTGKM6010I key of that property's entry.
                        	boolean result = configurationImpl.updateConfig(userSession, propName, propVal, null);
                            if(result){
                            	resultJSON.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0607I", null));
                            }else{
                            	resultJSON.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0606I", null));
                            }
                        	
                        }catch(KLMException e){
                        	// CTGKM3023E stops the whole request with 500, and results gathered
                        	// for earlier keys are not returned; any other KLMException is
                        	// recorded in this key's entry and the loop continues.
                        	if (e.getMessageID().equals("CTGKM3023E")) {
                    			response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, this.locale), locale);
                    			return response;
                    		}                     
                        	resultJSON.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());
                        }
                        jArray.add(resultJSON);                                      
                }

            }else {
				debug.exit("server", CLASS_NAME, "updateConfiguration");
				error = Util.errorMessage(new KLMException("CTGKM6002E"), this.locale);
				return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, error, locale);
			}
        } catch(KLMException ex) {
        	debug.trace("server", CLASS_NAME, "updateConfiguration", ex.getLocalizedMessage());
            ex.printStackTrace();
            response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ex, this.locale), locale);
            return response;
        }
        
        // An empty body {} gives no keys and so an empty array, which is answered with 400.
        if (jArray.isEmpty()) {
			error = Util.errorMessage(new KLMException("CTGKM6002E"), this.locale);
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, error, locale);	
		}
       
        debug.exit("server", CLASS_NAME, "updateConfiguration");

        return Util.successResponse(jArray, this.locale);
    }
	
	
	/*This methods allows to delete Configuration properties*/
	@DELETE
    @Produces(MediaType.APPLICATION_JSON)
	public Response deleteConfigProperty(OrderedJSONObject bodyJSON) {
		// Entry, exit and trace calls use the tag "deleteConfiguration" instead of the method
		// name.
		debug.entry("server", CLASS_NAME, "deleteConfiguration");
		Response response = null;
		JSONArray jArray = new JSONArray();
		OrderedJSONObject resultJSON = null;
		String propertyName = null;
		
		try {
            verifyUserAuthentication();
        } catch (AuthVerificationException ve) {
        	debug.trace("server", CLASS_NAME, "deleteConfiguration", "Authentication Failed");
            debug.exit("server", CLASS_NAME, "deleteConfiguration");
            return ve.getResponse();
        }      
		
		try {

			// Unlike the GET path, a failed name check or a missing or blank propertyName is
			// answered with 400.
			validateRequestParameterNames(bodyJSON, deleteValidParamNames);
			propertyName = getParameterStringRequiredNonBlank(bodyJSON,	"propertyName");

		} catch (KLMException e) {
			debug.exit("server", CLASS_NAME, "deleteConfiguration");
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, Util.errorMessage(e, this.locale), locale);
			
		}
		
		try {
			ConfigServiceImpl configurationImpl = new ConfigServiceImpl();
			
			// The value is not trimmed here, so "a,b" deletes "a" then "b", while a value such as
			// "," splits to an empty array and is answered with 400.
			String parameterList[] = propertyName.split(",");
			
			if (parameterList.length == 0) {
				error = Util.errorMessage(new KLMException("CTGKM6002E"), this.locale);
				response = Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, error, locale);
				return response;
			}

			for (int j = 0; j < parameterList.length; j++) {
				resultJSON = new OrderedJSONObject();
				try {
					String propName = parameterList[j];
					resultJSON.put("property", propName);
					// The boolean result maps to the same CTGKM0607I and CTGKM0606I messages as
					// updateConfiguration.
					boolean result = configurationImpl.deleteConfigEntry(userSession, propName, null);
					if(result){
                      	resultJSON.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0607I", null));
                      }else{
                      	resultJSON.put(resource.getString("CTGKM6010I"), resource.getFormattedString("CTGKM0606I", null));
                      }
                        	
                }catch(KLMException e){
                	// As in updates, CTGKM3023E aborts with 500, and other failures are recorded
                	// in this property's entry.
                	if (e.getMessageID().equals("CTGKM3023E")) {
            			response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(e, this.locale), locale);
            			return response;
            		}    
                	
                	resultJSON.put(resource.getString("CTGKM6010I"), e.getLocalizedMessage());                	
                }
                jArray.add(resultJSON);
			}
		} catch(KLMException ex) {
        	debug.trace("server", CLASS_NAME, "deleteConfiguration", ex.getLocalizedMessage());
            ex.printStackTrace();
            response = Util.errorResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, Util.errorMessage(ex, this.locale), locale);
            return response;
        }		
		
		if (jArray.isEmpty()) {
			error = Util.errorMessage(new KLMException("CTGKM6002E"), this.locale);
			return Util.errorResponse(HttpURLConnection.HTTP_BAD_REQUEST, error, locale);	
		}
		
		debug.exit("server", CLASS_NAME, "deleteConfiguration");
		return Util.successResponse(jArray, this.locale);
	}
	
}
