/*
 * Declares three ways to get a TklmKeyServerStatus: with no arguments, for a user and HTTP
 * session, and through a separate UI call.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;

import javax.servlet.http.HttpSession;

/*
 * Status of the key server.
 */
public abstract class KeyServerServiceSpi {
	public abstract TklmKeyServerStatus getKeyServerStatus() throws KLMException;
	public abstract TklmKeyServerStatus getKeyServerStatus(KLMUserSession session, HttpSession httpSession) throws KLMException;
	public abstract TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException;
}
