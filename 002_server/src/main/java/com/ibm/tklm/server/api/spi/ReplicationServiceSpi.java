/*
 * Interface for replicating to a host and port and for starting, stopping and querying
 * replication; start and stop return an int, while replicate and status return raw ArrayLists.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.ArrayList;

/*
 * Replication of the key server data to its clones.
 */
public interface ReplicationServiceSpi {
	public ArrayList replicate(KLMUserSession session, String hostName, Integer port) throws KLMException;
	public int startReplication(KLMUserSession session) throws KLMException;
	public int stopReplication(KLMUserSession session) throws KLMException;
	public ArrayList statusReplication(KLMUserSession session) throws KLMException;
}
