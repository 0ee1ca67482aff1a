/*
 * Thin facade over a ReplicationServiceSpi: each method passes the session and its arguments
 * unchanged to the SPI and returns its result, adding no checks of its own.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.ReplicationServiceSpi;

import java.util.ArrayList;

public class ReplicationService implements KLMService
{
  private ReplicationServiceSpi spi = null;

  /**
   * Package-private, so only code in this package can create the facade around an SPI.
   */
  ReplicationService(ReplicationServiceSpi spi)
  {
    this.spi = spi;
  }

  public ArrayList replicate(KLMUserSession session, String daemon, Integer unitID)
          throws KLMException
  {
    return spi.replicate(session, daemon, unitID);
  }
  
  public int startReplication(KLMUserSession session) throws KLMException{
	  return spi.startReplication(session);
  }
  
  public int stopReplication(KLMUserSession session) throws KLMException{
	  return spi.stopReplication(session);
  }

	public ArrayList statusReplication(KLMUserSession session) throws KLMException {
		return spi.statusReplication(session);
	  }

}
