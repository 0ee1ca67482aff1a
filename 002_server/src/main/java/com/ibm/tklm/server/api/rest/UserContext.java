/*
 * Plain data holder with public fields, read by UserSessionCleanerTask to find idle sessions.
 */
package com.ibm.tklm.server.api.rest;

import java.util.Date;

/**
 * Maintains user session context
 *
 */
public class UserContext {
 
    public String userID = "";
    public String userAuthID = "";
	public Date userLoginTime;
	public Date userLastAccessTime;
	
}
