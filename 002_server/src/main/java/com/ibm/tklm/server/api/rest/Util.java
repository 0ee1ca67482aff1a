/*
 * Static helpers that shape JAX-RS responses: JSON error bodies built from KLMException, plain and
 * GUI variants of success and error responses, and a handler that turns an exception into an error
 * with a Result body.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.util.Locale;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class Util {

	protected static PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");

	public static OrderedJSONObject errorMessage(KLMException ke, Locale finalLoc){
		OrderedJSONObject logoffResp = new OrderedJSONObject();	
		// Both keys are localized labels looked up under message keys, so the key text follows the
		// resource bundle; the values are the exception's ID and its message in finalLoc.
		logoffResp.put(resource.getString("CTGKM6008I"), ke.getMessageID());
		logoffResp.put(resource.getString("CTGKM6009I"), ke.getMessage(finalLoc));

		return logoffResp;
	}

	public static Response successResponse(Object object, Locale finalLoc){

		return Response.ok(object,MediaType.APPLICATION_JSON)
				.language(finalLoc)
				.build();

	}
	
	public static Response errorResponse(int return_code, Object object, Locale finalLoc){
		return Response
		       .status(return_code)
		       .language(finalLoc)
		       .type(MediaType.APPLICATION_JSON)
		       .entity(object)
		       .build();

	}

    /**
     * Unlike successResponse, this sets no media type and adds a Content-Range header carrying
     * headerInfo.
     */
    public static Response successGUIResponse(Object object, Locale finalLoc, String headerInfo){

	   return Response.ok(object)
			.header("Content-Range", headerInfo)
			.language(finalLoc)
			.build();	

   }

    public static Response errorGUIResponse(int return_code, Object object, Locale finalLoc){
		return Response
		       .status(return_code)
		       .header("Cache-Control", "no-store")
		       .language(finalLoc)
		       .entity(object)
		       .build();

	}
    
    /**
     * Builds the text from e's message, appending the cause's localized message after <br/> when
     * the cause is a KLMException, e.g. "Failed<br/>Disk full". The cast below requires e to be a
     * KLMException. An errorMethod of "error" gives code 1 and any other value gives 2, and the
     * reply is a 500 marked no-store.
     */
    public static Response handleException (String cName, String errorMethod, Exception e, Locale loc) {
    	String mssg = e.getMessage();
    	Throwable t1 = e.getCause();
    	if(t1 instanceof KLMException) {
    		mssg += "<br/>" + ((KLMException)t1).getMessage(loc);
    	}
    	String errID = ((KLMException)e).getMessageID();
    	int errResult = errorMethod.equals("error")? Result.RESULT_CODE_FAILURE : Result.RESULT_CODE_WARNING;
    	
    	Result result = new Result(errResult, "", errID, mssg);
    	if(errID.endsWith("W")) {
    		// respond with a 500 error
    		return Util.errorGUIResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), result.toString(), loc);
    	}
    	else {
    		// respond with a 500 error
    		return Util.errorGUIResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
    				result.toString(), loc);
    	}
    }
}
