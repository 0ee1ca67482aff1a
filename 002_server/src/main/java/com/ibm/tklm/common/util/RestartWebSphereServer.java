package com.ibm.tklm.common.util;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.ServerStartListener;
import com.ibm.tklm.server.replication.handlers.ReplicationHandler;

/**
 * Restart after a restore, in process: the parts set up at start from the config files (config,
 * trace, audit, the replication poller and its listener) are set up again from the restored files.
 * Nothing here relaunches an exited JVM.
 */
public class RestartWebSphereServer {

	public static void restart() throws KLMException {
		Config config = Config.getInstance();
		config.reload();
		KMSDebug.getInstance().refresh(config);
		Audit.getInstance().init(config);
		ReplicationHandler.getInstance().stopReplication();
		ServerStartListener.startReplication();
	}
}
