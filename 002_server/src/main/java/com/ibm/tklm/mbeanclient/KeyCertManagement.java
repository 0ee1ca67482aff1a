package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ReplicationServiceFactory;

/** Key and certificate operations that replication runs as the server itself. */
public class KeyCertManagement {

	private static final KeyCertManagement instance = new KeyCertManagement();

	public static KeyCertManagement getInstance() throws KLMException {
		return instance;
	}

	/** Lets the keys be served: sets the release date to that of the last backup. */
	public void releaseKeys() throws KLMException {
		ReplicationServiceFactory.getKeyOperationService().releaseKeys(null);
	}
}
