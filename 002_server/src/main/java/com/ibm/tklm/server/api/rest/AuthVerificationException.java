/*
 * Signals a failed authentication check, carrying either a prepared JAX-RS Response to send back
 * or only a message, in which case response stays null.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.tklm.common.exception.KLMException;

import javax.ws.rs.core.Response;

public class AuthVerificationException extends KLMException {

	Response response;
	
	public AuthVerificationException(Response resp) {
		super();
		this.response = resp;
   }
	
	public AuthVerificationException(String message) {
		super(message);
	}
	
	public Response getResponse(){
		return response;
	}
}
