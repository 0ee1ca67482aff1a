/*
 * Serves GET v1/backupInfo, reporting whether keys and certificates must be backed up before
 * serving and when the last backup ran. A request is first authenticated and then rejected with
 * 400 if it carries a non-blank query string. Otherwise getBackupInfo answers it, combining a
 * config entry with two BackupService queries, and any KLMException becomes a 500 with a JSON
 * error body.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.BackupService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/backupInfo")
public class BackupInfoResource extends APIResource {
    private BackupService service;
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	
	/**
	 * Fields used below, such as debug, userSession, locale and servletRequest, are inherited from
	 * APIResource; the BackupService is fetched once per instance.
	 */
	public BackupInfoResource(@Context HttpHeaders headers,@Context ServletContext ctx,
    		@Context HttpServletRequest req) throws KLMException {
		super(headers, ctx, req);
        service = ServiceFactory.getBackupService();			
	}
	
	@GET	
    @Produces(MediaType.APPLICATION_JSON)	
	public Response backupInfo(@Context HttpHeaders headers) {
    	debug.entry("server", CLASS_NAME, "backupInfo");
    	Response responseToReturn = null;
    	
    	//verify if the user is authenticated
    	try {
			// On failure the exception carries the response to return as is, and debug.exit is
			// logged before each return so entry and exit stay paired.
			verifyUserAuthentication();
		} catch (AuthVerificationException avex) {
			debug.trace("server", CLASS_NAME, "backupInfo", "Authentication Failed");
			debug.exit("server", CLASS_NAME, "backupInfo");
			return avex.getResponse();
		}     
    	
    	try {			
			
			// A request to v1/backupInfo?x=1 gets 400, while a request with no query string or a
			// blank one passes.
			if(servletRequest.getQueryString() != null && servletRequest.getQueryString().trim().length() != 0){
				debug.trace("server", CLASS_NAME, "backupInfo", "CTGKM6002E");
				debug.exit("server", CLASS_NAME, "backupInfo");
				return Util.errorResponse(400, Util.errorMessage(new KLMException("CTGKM6002E"),locale), locale);
			}
			responseToReturn = getBackupInfo();	
			
		}catch(KLMException klme) {
			// CTGKM3023E errors are returned with their own ID and message; any other KLMException
			// is wrapped in a new KLMException before being reported.
			if(klme.getMessageID().contains("CTGKM3023E")) {
				debug.trace("server", CLASS_NAME, "backupInfo", klme.getMessage());
				debug.exit("server", CLASS_NAME, "backupInfo");
				return Util.errorResponse(500, Util.errorMessage(klme, locale), locale);
			}
			else {
				debug.trace("server", CLASS_NAME, "backupInfo", klme.getLocalizedMessage());
				debug.exit("server", CLASS_NAME, "backupInfo");
				return Util.errorResponse(500, Util.errorMessage(new KLMException(klme), locale), locale);
			}
		}
		debug.exit("server", CLASS_NAME, "backupInfo");
		return responseToReturn;
    }	

	private boolean getBackupKeyCertBeforeServing() throws KLMException {
		String backupKeyCertConfig = (String)ServiceFactory.getConfigService().getConfigEntry(this.userSession, "backup.keycert.before.serving", null);
		// Only a value equal to false ignoring case, such as FALSE, turns the check off; a missing
		// entry or any other text, such as no, leaves it on.
		return (backupKeyCertConfig != null && backupKeyCertConfig.equalsIgnoreCase("false")) ? false : true;
	}
	
    private Date getLastBackupDate() throws KLMException {
    	return service.getLastBackupDate(userSession);
    }
    
    private boolean existKeyCertWithNoBackup() throws KLMException {
    	return service.existKeyCertWithNoBackup(userSession);
    }
	
	@SuppressWarnings("unchecked") 
	private Response getBackupInfo() throws KLMException {
		debug.entry("server", CLASS_NAME, "getBackupInfo");
		Response responseToReturn = null;
		JSONObject response = new JSONObject();
		// When the config check is off, && skips the BackupService query and the flag is false.
		boolean isBackupBeforeServing = getBackupKeyCertBeforeServing() && existKeyCertWithNoBackup();
		
		response.put("IsBackupBeforeServing", isBackupBeforeServing);
		
		Date lastBackupDate = getLastBackupDate();
		if (lastBackupDate != null) {
			response.put("IsLastBackupDateAvailable", true);
			// report the last backup date
			response.put("lastBackupDate", lastBackupDate.getTime());
		}
		else {
			response.put("IsLastBackupDateAvailable", false);
		}
		
		debug.exit("server", CLASS_NAME, "getBackupInfo");
		responseToReturn = Util.successResponse(response, locale);
		return responseToReturn;
	}
}
