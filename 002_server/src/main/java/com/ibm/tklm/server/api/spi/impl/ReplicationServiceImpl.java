/*
 * Exposes replication control through a service interface: pushing replication to every replica or
 * to one host, starting and stopping it, and reading its status. Each operation first checks that
 * the session holds the Backup permission, using the authorization service fetched once in the
 * constructor, then delegates to the shared ReplicationHandler instance and returns its result
 * unchanged.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.ReplicationServiceSpi;
import com.ibm.tklm.server.replication.handlers.ReplicationHandler;

import java.util.ArrayList;

public class ReplicationServiceImpl implements ReplicationServiceSpi {
	private static final String CLASS_NAME = ReplicationServiceImpl.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	private AuthorizationService authService;

	/**
	 * Traces a failure to obtain the authorization service and rethrows the same exception, so
	 * construction fails instead of producing an instance without a service.
	 */
	public ReplicationServiceImpl() throws KLMException {
		try {
			this.authService = ServiceFactory.getAuthorizationService();
		} catch (KLMException e) {
			debug.trace("replication", CLASS_NAME, "ReplicationServiceImpl()", e);
			throw e;
		}
	}

	// Replicates to all replicas when hostName is null, otherwise to the given host and port
	@Override
	public ArrayList replicate(KLMUserSession session, String hostName, Integer port) throws  KLMException {
		final String METHOD_NAME = "replicate";
		debug.entry("replication", CLASS_NAME, METHOD_NAME);
		// The permission check sits outside the try, so a denial propagates without the exit
		// trace.
		authService.checkPermission(session, KLMOperation.Backup, null);
		ArrayList result = null;
		try {
			if(hostName == null) {
				result = ReplicationHandler.getInstance().replicateAll();
			} else {
				result = ReplicationHandler.getInstance().replicateOne(hostName, port);
				// single-host result: host, port, return code
				String dereferencedHost = (String) result.get(0);
				debug.trace("replication", CLASS_NAME, "replicate()",
						"result - host = " + dereferencedHost);
				int dereferencedPort = (Integer) result.get(1);
				debug.trace("replication", CLASS_NAME, "replicate()",
						"result - port = " + dereferencedPort);
				int dereferencedResultCode = (Integer) result.get(2);
				debug.trace("replication", CLASS_NAME, "replicate()",
						"result - rc = " + dereferencedResultCode);
			}
		} catch (KLMException e) {
			// Traces the exit together with the exception before rethrowing, so debug logs show
			// that replicate ended in failure.
			debug.exit("replication", CLASS_NAME, METHOD_NAME, e);
			throw e;
		}
		debug.exit("replication", CLASS_NAME, METHOD_NAME);
		return result;
	}
	
	@Override
	public int startReplication(KLMUserSession session) throws KLMException {
		final String METHOD_NAME = "startReplication";
		debug.entry("replication", CLASS_NAME, METHOD_NAME);
		authService.checkPermission(session, KLMOperation.Backup, null);
		// The handler's return code is passed back as is; an exception from the check or the
		// handler skips the exit trace.
		int result = ReplicationHandler.getInstance().startReplication();
		debug.exit("replication", CLASS_NAME, METHOD_NAME);
		return result;
	}

	@Override
	public int stopReplication(KLMUserSession session) throws KLMException {
		final String METHOD_NAME = "stopReplication";
		debug.entry("replication", CLASS_NAME, METHOD_NAME);
		authService.checkPermission(session, KLMOperation.Backup, null);
		int result = ReplicationHandler.getInstance().stopReplication();
		debug.exit("replication", CLASS_NAME, METHOD_NAME);
		return result;
	}
	
	@Override
	public ArrayList statusReplication(KLMUserSession session) throws KLMException {
		final String METHOD_NAME = "statusReplication";
		debug.entry("replication", CLASS_NAME, METHOD_NAME);
		authService.checkPermission(session, KLMOperation.Backup, null);
		// The status list comes straight from the handler and is not inspected here.
		ArrayList result = ReplicationHandler.getInstance().statusReplication();
		debug.exit("replication", CLASS_NAME, METHOD_NAME);
		return result;
	}
}
