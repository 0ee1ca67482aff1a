/*
 * Timer task that logs off idle REST sessions. The constructor reads the idle limit in minutes
 * from Config once. Each run scans the servlet context attributes for UserContext values. When a
 * session's last access is old enough, it removes the attributes named by that session's userID
 * and userAuthID and records an idle-timeout logoff audit event.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuthnTerminate_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.Enumeration;
import java.util.TimerTask;

import javax.servlet.ServletContext;

public class UserSessionCleanerTask extends TimerTask {

	KMSDebug debug = KMSDebug.getDebug();		
	private String className = this.getClass().getCanonicalName();	
	Config config; 
	final static String REST_USER_INACTIVE_TIME = "rest.user.inactive_time";
	ServletContext servletContext;
	/**
	 * Default limit in minutes, kept when Config cannot be obtained or the configured value is not
	 * an integer.
	 */
	int userInactiveTime = 15;	
	
	public UserSessionCleanerTask(ServletContext sc){
		servletContext = sc;
		// Load the default inactive timeout for idle sessions (in minutes) from the config
		try {
			config = Config.getInstance();			
			try{
				// A null or non-numeric value makes parseInt throw NumberFormatException, which
				// leaves the default in place.
				userInactiveTime = Integer.parseInt((String)config.get(REST_USER_INACTIVE_TIME));
			}catch(NumberFormatException nfe){
				//Ignore and just use the default value of 15 minutes
			}
		}catch(KLMException ke) {
			debug.trace("server", className, "UserSessionCleanerTask()", "Error creating/using an instance of Config", ke);			
		} 	
	}
	
    @SuppressWarnings("unchecked")
	@Override
	public void run() {
		Enumeration<String> attrNames = servletContext.getAttributeNames();
		UserContext userContext;
		String userID = null;
		String userAuthID = null;
		
		while(attrNames.hasMoreElements()){			
			String attrName = attrNames.nextElement();
			Object attr = servletContext.getAttribute(attrName);
			if ( attr instanceof UserContext ) {
				userContext = (UserContext)attr;
				userID = userContext.userID;
				userAuthID = userContext.userAuthID;				
				// With the default of 15 minutes the limit is 900000 ms, so a session last used 16
				// minutes (960000 ms) ago is removed and one used 14 minutes ago stays.
				if ((System.currentTimeMillis() - userContext.userLastAccessTime.getTime()) >= userInactiveTime * 60 * 1000) {	
					servletContext.removeAttribute(userID);
					servletContext.removeAttribute(userAuthID);
					debug.trace("server", className, "run", "Logged off user - " + userContext.userID  + " due to inactivity...");
					System.out.println("Logged off user - " + userContext.userID  + " due to inactivity...");
				    //Log user logoff event
				    Audit audit = APIUtil.getAudit();
				    AuthnTerminate_Event event = new AuthnTerminate_Event(this, "idleTimeout", userContext.userID, "REST Service User Logoff due to inactivity", true);
				    // An audit failure is only printed; the session attributes have already been
				    // removed.
				    try {				        
				        audit.record(event);
				    } catch (KLMException e) {
				        e.printStackTrace();
				    }	 
				}//inactive user session removal
			}//UserContext type objects in the servlet context attributes
		}
	}//run() ends

}
