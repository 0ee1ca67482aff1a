/*
 * Gives callers one synchronized entry point to start, stop, query and run replication. Every
 * operation first writes two success audit records, using a message key from the messages bundle.
 * Start, stop and the two replicate methods then delegate to the ReplicationBackupDaemon singleton
 * and return its code or its result list. The status query instead reloads ReplicationConfig,
 * reads ReplicationStatus and the master flag, and packs them into a four-slot list whose order
 * callers rely on.
 */
package com.ibm.tklm.server.replication.handlers;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.replication.ReplicationBackupDaemon;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.ArrayList;
import java.util.Calendar;

public class ReplicationHandler {
	
	/**
	 * Shared across calls, and each status query overwrites it. A failed load leaves it null, so
	 * the last replication date then comes back null.
	 */
	private static ReplicationConfig rconfig = null;
	private static KMSDebug debug = KMSDebug.getDebug();
	private static String className = "com.ibm.tklm.server.replication.handlers.ReplicationHandler";
	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
	/**
	 * Audit message texts come from keys under this base name, formatted with no arguments.
	 */
	private PropertyResource resource = new PropertyResource(
			"com.ibm.tklm.messages.");
	private static ReplicationHandler theInstance = null;

	/**
	 * Created lazily on the first call; the class-level lock keeps two threads from building two
	 * instances.
	 */
	public static synchronized ReplicationHandler getInstance(){
		if(theInstance == null){
			theInstance = new ReplicationHandler();
		}
		return theInstance;
	}
	
	/**
	 * All public methods synchronize on the same instance, so requests through it run one at a
	 * time.
	 */
	public synchronized int startReplication()
			throws KLMException {
		debug.entry("replication", className, "startReplication");
		// Both audit records are written before the daemon is asked to start, so they appear even
		// if the start then throws.
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "startReplication(). ", resource.getFormattedString("CTGKM2239I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "startReplication(). ", resource.getFormattedString("CTGKM2239I", null));

		int rc = ReplicationBackupDaemon.getInstance().replicationStart();
		debug.exit("replication", className, "startReplication");
		return rc;
	}
	
	public synchronized int stopReplication()
	throws KLMException {
		debug.entry("replication", className, "stopReplication");
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "stopReplication(). ", resource.getFormattedString("CTGKM2240I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "stopReplication(). ", resource.getFormattedString("CTGKM2240I", null));

		int rc = ReplicationBackupDaemon.getInstance().replicationStop();
		debug.exit("replication", className, "stopReplication");
		return rc;
	}
	
	public synchronized ArrayList statusReplication()
	throws KLMException {
		debug.entry("replication", className, "statusReplication");
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "statusReplication(). ", resource.getFormattedString("CTGKM2241I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "statusReplication(). ", resource.getFormattedString("CTGKM2241I", null));

		try {
			// init runs only when an instance is returned. A KLMException from either call is
			// logged and nulls rconfig instead of failing the query.
			rconfig = ReplicationConfig.getInstance();
			if (rconfig != null){
				rconfig.init();
			}
		} catch (KLMException e) {
			rconfig = null;
			debug
					.trace(
							"replication",
							this.getClass().getName(),
							"statusReplication()",
							"Error getting instance of ReplicationStatus or "
									+ "ReplicationConfig.", e);
		}
		// Unlike the config load, a KLMException here is not caught and ends the status query.
		ReplicationStatus  rstat = ReplicationStatus.getInstance();
		Boolean replRunning = rstat.isReplicationRunning();
		Boolean isMaster = ReplicationConfigValidator.isMaster();
		
		String dateLastReplicated = null;
		try {
			dateLastReplicated = rconfig != null ? (String) rconfig.get("lastSuccessfulReplicationDate") : null;
		} catch (KLMException e1) {
			debug.trace("replication", this.getClass().getName(), "statusReplication()", "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", e1);
		}
		long timeOfNextCheckCycle = rstat.getTimeOfNextScheduledEvent();
		debug.trace("replication", this.getClass().getName(), "statusReplication()", "Scheduled time in millisecs is: "+ rstat.getTimeOfNextScheduledEvent()+" millisecs.");
		String nextEventTime = null;
		
		// Any other value is read as epoch milliseconds and formatted with Date.toString in the
		// default time zone. The timers set -1 when they fire, and the scheduler sets the current
		// time plus the delay.
		if(timeOfNextCheckCycle!=-1){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeOfNextCheckCycle);
			//a time of 0 leaves the next event time null
			if(timeOfNextCheckCycle!=0){			
				nextEventTime=cal.getTime().toString();
			}
		}
		//-1 means the scheduled time has been reached
		else {
			nextEventTime = "scheduledtimereached";
		}
		// Positions are fixed: 0 running flag, 1 master flag, 2 last success date or null, 3 next
		// event text or null.
		ArrayList status = new ArrayList();
		status.add(replRunning);
		status.add(isMaster);
		status.add(dateLastReplicated);
		status.add(nextEventTime);
		debug.exit("replication", className, "statusReplication");
		return status;
	}
	
	/**
	 * The CLI state is initialised with fileName and timingOut first, then replicationNow(true)
	 * runs, then the results gathered in that state are returned. The numeric status is only
	 * logged.
	 */
	public synchronized ArrayList replicateOne(String fileName, int timingOut)
	throws KLMException {
		debug.entry("replication", className, "replicateOne");
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "replicateOne(). ", resource.getFormattedString("CTGKM2242I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "replicateOne(). ", resource.getFormattedString("CTGKM2242I", null));
		debug.trace("replication", className, "replicateOne()", "Enter replicateOne().");

		ReplicationBackupDaemon rbd = ReplicationBackupDaemon.getInstance();
		int replStat =0;
		debug.trace("replication", className, "replicateOne()", "Initialize replicationNowCLI().");
		rbd.InitializeReplicationNowCLI(true, fileName, timingOut);
		debug.trace("replication", className, "replicateOne()", "Kick-off replicationNow().");
		replStat = rbd.replicationNow(true);
		debug.trace("replication", className, "replicateOne()", "Result from Replication Now() " + replStat);
		ArrayList replicateOneResults = rbd.getReplicationNowCLIResults();
		debug.trace("replication", className, "replicateOne()", "Back from resultReplication()");

		debug.exit("replication", className, "replicateOne");
		return replicateOneResults;
	}
	
	/**
	 * Same sequence as replicateOne, but initialised with false, no file name and a zero timeout;
	 * only the result list reaches the caller.
	 */
	public synchronized ArrayList replicateAll()
	throws KLMException {
		debug.entry("replication", className, "replicateAll");
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "replicateAll(). ", resource.getFormattedString("CTGKM2242I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "replicateAll(). ", resource.getFormattedString("CTGKM2242I", null));

		ReplicationBackupDaemon rbd = ReplicationBackupDaemon.getInstance();
		int replStat = 0;
		debug.trace("replication", className, "replicateAll()", "Initialize replicationNowCLI().");
		rbd.InitializeReplicationNowCLI(false, null, 0);
		replStat = rbd.replicationNow(true);
		ArrayList replicateAllResults = rbd.getReplicationNowCLIResults();
		debug.exit("replication", className, "replicateAll");
		return replicateAllResults;
	}
}
