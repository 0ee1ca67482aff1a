/*
 * Reports key server status by forwarding to the KeyServerServiceSpi held in spi, either for a
 * user and HTTP session or, with no arguments, for the UI.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;

import javax.servlet.http.HttpSession;

public class KeyServerService implements KLMService{
	private KeyServerServiceSpi spi = null;
	KeyServerService(KeyServerServiceSpi keySvrSpi){
		this.spi = keySvrSpi;
	}
	/**
	 * TKLM Status information 
	 */
	public TklmKeyServerStatus getKeyServerStatus(KLMUserSession session, HttpSession hsession) throws KLMException{
		return spi.getKeyServerStatus(session, hsession);
	}
	/**
	 * TKLM Status information 
	 */
	public TklmKeyServerStatus getKeyServerStatusForUI() throws KLMException{
		// Takes no session, so the spi builds the status without any caller identity.
		return spi.getKeyServerStatusForUI();
	}	

}
