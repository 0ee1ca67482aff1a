/*
 * Holds the replication subsystem's shared runtime state in static fields behind a lazily created
 * instance, and starts and stops the thread obtained from ReplicationConfigPoller.
 * startReplication takes a fresh thread from the poller, starts it and then marks replication as
 * running. stopReplication clears that mark and the scheduled-backup flag, interrupts the thread,
 * stops the listener, and waits for the thread to end before resetting every runtime flag through
 * cleaningUpafterStopReplication. Because nearly every field is static, any instance and the
 * static accessors read and write the same values; the instance itself holds only the message
 * resource used for audit text. Each start or stop outcome is recorded twice through the audit
 * collector, once as a general resource event and once as a replication event.
 */
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.replication.transport.ReplicationSSLTransport;

import java.util.Date;

public class ReplicationStatus  {

	/**
	 * The single instance handed out by getInstance; it is created on the first call and never
	 * reset afterwards.
	 */
	private static ReplicationStatus RSInstance = null;
	/**
	 * Assigned by startReplication and set back to null only by the cleanup that follows a stop
	 * finishing within its wait.
	 */
	private static Thread rcpThread = null; // reference to the parked Replication Thread
	private static Config config = null; // config handle
	/**
	 * Milliseconds since the epoch; zero means no success has been recorded, and
	 * getLastSuccessfulReplication then returns null.
	 */
	private static long lastSuccessfulReplication = 0;  //time last successful replication occurred
	private static KMSDebug debug = KMSDebug.getDebug();  // KMS Debug object
	private final static String REPSTATCLASS  = "com.ibm.tklm.server.replication.ReplicationStatus"; // used for debug tracing
	/**
	 * Null until set; clearBackupPW sets it to an empty string rather than back to null.
	 */
	private static String bkpPassword = null;  // password to be used for encrypting backup
	/**
	 * Shared by both the ident accessors and the filename accessors, so either setter overwrites
	 * the value returned by both getters.
	 */
	private static String bkpIdent = null; // ident value to be used for encrypting backup
	private static ReplicationSSLTransport repMasterSSLTransport  = null; // replication master SSL handle
	private static String repMasterAddress = null;  // the address of the Master
	private static boolean cloneRestoreImmediately = false;
	/**
	 * Set true by startReplication once the thread has started, or by setReplicationRunningTrue;
	 * stopReplication clears it before interrupting the thread.
	 */
	private static boolean replicationRunning = false; // flag indicating that the replication thread is running.
	private static boolean listenerRunning = false;
	private static boolean replicatingNow = false;
	private static boolean restoringNow = false;
	private static boolean scheduledBackup = false;
	private static long timeOfNextScheduledEvent = 0;
	/**
	 * Starts as the four-character text "null" rather than a null reference, so a reference check
	 * against null is never true before a value is set.
	 */
	private static String MasterDB2Instance = "null";
	/**
	 * Instance field used only to format the message keys passed to the audit calls.
	 */
	private PropertyResource resource =  new PropertyResource("com.ibm.tklm.messages.");
	/**
	 * Defaults to 10 and changes only through setMaxclones.
	 */
	private static int maxclones = 10;
	private static boolean listenerReceivingNow = false;  // a runtime only flag that notes the listener is receiving
	/**
	 * Cleared at the start of every startReplication call and set true by the cleanup after a
	 * completed stop.
	 */
	private static boolean replicationExitFinished = false;  // a runtime flag that notes the RCP poller has shutdown

	/**
	 * Static, although the audit calls reach it through this.
	 */
	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();

	private static ReplicationConfig rconfig = null;
	
	/**
	 * getInstance builds the object by reflection, so this public no-argument constructor is
	 * required. A KLMException from Config is only traced, so an instance is still returned even
	 * when configuration could not be loaded.
	 */
	public ReplicationStatus(){
		try {
			config = Config.getInstance();
			if (config != null)
				config.init();
		} catch (KLMException e) {	
			debug.trace("replication", REPSTATCLASS, "ReplicationStatus()", "Error getting instance of required classes.", e);
		}

	}
	/**
	 * This method stops the replication thread.
	 * Return values are as follows:<br>
	 * <ul>
	 * <li> 0 - Success<br>
	 * <li> 1 - Timed out<br>
	 * <li> -1 - Already stopped<br>
	 * </ul>
	 */
	public int stopReplication() {
		// A stale thread reference with the running flag already cleared also returns -1 here,
		// without that thread being interrupted or joined.
		debug.entry("replication", REPSTATCLASS, "stopReplication()");

		// if replication is not running, then return.
		if ((replicationRunning == false || rcpThread == null)) {
			debug.trace("replication", REPSTATCLASS, "stopReplication()", "Replication thread already stopped.");
			return -1;
		}
	
		debug.trace("replication", REPSTATCLASS, "stopReplication()", "Issuing stop to replication thread.");	
		// stop the Replication Thread and its listener: its loop ends once these flags are cleared
		replicationRunning = false;
		setScheduledBackup(false);
		// The first interrupt breaks the thread out of any wait or sleep so it can see the cleared
		// flags; the listener is stopped right after.
		rcpThread.interrupt();
		ReplicationConfigPoller.stopListener();

		//give it a second to settle out.
		try {
			// One-second pause so the thread can leave its first wait before the second interrupt
			// reaches the sleep that follows it.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			debug.trace("replication", REPSTATCLASS, "stopReplication()", "Sleep interrupted.", e);
		}
		// wait up to five minutes for the thread to finish
		try {
			// wakes the thread from the sleep it takes after leaving the scheduled backup's wait
			rcpThread.interrupt();
			// join returns as soon as the thread dies or after at most 300000 ms (5 minutes). If
			// this wait is itself interrupted, control falls through to the isAlive check below.
			rcpThread.join(300000); //5 minutes
		} catch (InterruptedException e) {
			debug.trace("replication", REPSTATCLASS, "stopReplication()", "Wait interrupted.", e);
		}
		//check if we timed out by looking at whether the thread is still alive.
		if (rcpThread.isAlive()) {
			// On timeout the cleanup is skipped: rcpThread stays assigned and flags such as
			// replicatingNow keep their values. replicationRunning is already false, so a later
			// stopReplication returns -1 and a later startReplication creates a new thread.
			debug.trace("replication", REPSTATCLASS, "stopReplication()", "stopReplication has timed out!");
			// Both failure audits carry message CTGKM2124E; the success path below uses
			// CTGKM2208I.
			this.auditObject.auditFailure_ResourceMng(this, "execute", "stopReplication. ", this.resource.getFormattedString("CTGKM2124E", null));
			this.auditObject.auditFailure_Replication_ResourceMng(this, "execute", "stopReplication. ", this.resource.getFormattedString("CTGKM2124E", null));
			debug.exit("replication", REPSTATCLASS, "stopReplication()");
			return 1;
		}

		// clean up and bring all flags and statuses to their defaults
		cleaningUpafterStopReplication();
		this.auditObject.auditSuccess_ResourceMng(this, "execute", "stopReplication. ", this.resource.getFormattedString("CTGKM2208I", null));
		this.auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "stopReplication. ", this.resource.getFormattedString("CTGKM2208I", null));
		debug.exit("replication", REPSTATCLASS, "stopReplication()");
		return 0;
	}

	/*
	 * This method cleans up some flags and statuses
	 */
	private void cleaningUpafterStopReplication() {
		// Reached only after join has confirmed the thread is no longer alive, so nothing else
		// should be writing these flags at that point.
		debug.entry("replication", REPSTATCLASS, "cleanUpafterStopReplication()");		
		// clean up
		// NULL the Thread reference
		rcpThread = null;
		setReplicationExitFinished(true);  // we need to set this flag so that the main config poller loop can tell that the replication thread exited.
		// Each reset goes through its setter, so the debug trace records every flag change.
		setRestoringNowFalse();
		setReplicatingNowFalse();
		setListenerReceivingNow(false);
		setScheduledBackup(false);
		setListenerRunning(false);	
		// reset cloneRestoreImmediately flag
		setCloneRestoreImmediately(false);
		debug.exit("replication", REPSTATCLASS, "cleanUpafterStopReplication()");		
	}


	/**
	 * Returns 0 when a new thread is started, 1 when the poller cannot supply one, and -1 when
	 * replication is already marked running. replicationExitFinished is cleared before the check,
	 * so it is cleared even on the -1 path.
	 */
	public int startReplication() {
		debug.entry("replication", REPSTATCLASS, "startReplication()");
		// reset the replicationExitFinished flag
		setReplicationExitFinished(false);
		if (replicationRunning == false) {
			// create new config poller object
			try {
				debug.trace("replication", REPSTATCLASS, "startReplication()", "Creating a new Replication thread.");
				// Thread.start below throws IllegalThreadStateException on a thread that has
				// already been started, so this call must return a thread that has not yet run.
				rcpThread = ReplicationConfigPoller.replaceExistingInstance();	
			} catch (KLMException e) {
				this.auditObject.auditFailure_ResourceMng(this, "execute", "ReplicationStatus. ", this.resource.getFormattedString("CTGKM2234I", null), e);
				this.auditObject.auditFailure_Replication_ResourceMng(this, "execute", "ReplicationStatus. ", this.resource.getFormattedString("CTGKM2234I", null), e);
				debug.trace("replication", REPSTATCLASS, "startReplication()", "Exception when getting instance of ReplicationConfigPoller.", e);
				debug.exit("replication", REPSTATCLASS, "startReplication()");
				// On failure rcpThread keeps its previous value and replicationRunning stays
				// false.
				return 1;
			}
			// The success audits are written before start() is called, so they record that a
			// thread was obtained, not that it started running.
			this.auditObject.auditSuccess_ResourceMng(this, "execute", "ReplicationStatus. ", this.resource.getFormattedString("CTGKM2234I", null));
			this.auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "ReplicationStatus. ", this.resource.getFormattedString("CTGKM2234I", null));
			//initialized the new config poller thread
			debug.trace("replication", REPSTATCLASS, "startReplication()", "Start the new replication loop thread.");
			rcpThread.start();
		} else {				
			debug.trace("replication", REPSTATCLASS, "startReplication()", "Replication Thread already started.");
			debug.exit("replication", REPSTATCLASS, "startReplication()");
			return -1;
		}
		debug.exit("replication", REPSTATCLASS, "startReplication()");
		// The running flag is set only after start() returns; until then isReplicationRunning
		// still reports false.
		replicationRunning = true;
		return 0;
	}


	/**
	 * className must name this class or a subclass with a public no-argument constructor; any
	 * other class fails at the cast with an unwrapped ClassCastException. Once an instance exists,
	 * className is ignored and that same object is returned.
	 */
	public static ReplicationStatus getInstance(String className) throws KLMException {
	
		if (RSInstance == null) {
			try {
				// Class.newInstance runs the constructor, which loads and initialises Config as a
				// side effect.
				RSInstance = (ReplicationStatus)Class.forName(className).newInstance();
			} catch (ClassNotFoundException e) {				
				throw new KLMException(e);
			} catch (InstantiationException e) {
				throw new KLMException(e);
			} catch (IllegalAccessException e) {
				throw new KLMException(e);
			}	
		}
		return RSInstance;
	}

	public static ReplicationStatus getInstance() throws KLMException {
		// Uses this class's own name, so the default call always builds a plain ReplicationStatus.
		return getInstance("com.ibm.tklm.server.replication.ReplicationStatus");
	}

	/**
	 * Formats the stored time with Date.toString in the JVM's default time zone. When nothing has
	 * been recorded it returns null before the exit trace, so that path logs an entry without an
	 * exit.
	 */
	public String getLastSuccessfulReplication() {
		debug.entry("replication", REPSTATCLASS, "getLastSuccessfulReplication()");
		Date date = new Date();

		if (lastSuccessfulReplication == 0)
			return null;

		date.setTime(lastSuccessfulReplication);
		debug.exit("replication", REPSTATCLASS, "getLastSuccessfulReplication()");
		return date.toString();
	}

	public boolean isReplicationRunning() {
		debug.entry("replication", REPSTATCLASS, "isReplicationRunning()");
		debug.exit("replication", REPSTATCLASS, "isReplicationRunning()");
		return replicationRunning;
	}

	public void setReplicationRunningTrue() {
		debug.entry("replication", REPSTATCLASS, "setReplicationRunningTrue()");
		debug.exit("replication", REPSTATCLASS, "setReplicationRunningTrue()");
		replicationRunning = true;
	}

	public void setReplicatingNowTrue() {
		debug.entry("replication", REPSTATCLASS, "setReplicatingNowTrue()");
		debug.exit("replication", REPSTATCLASS, "setReplicatingNowTrue()");
		replicatingNow = true;
	}

	public void setReplicatingNowFalse() {
		debug.entry("replication", REPSTATCLASS, "setReplicatingNowFalse()");
		debug.exit("replication", REPSTATCLASS, "setReplicatingNowFalse()");
		replicatingNow = false;
	}

	public boolean getReplicatingNow() {
		return replicatingNow;
	}

	public void setRestoringNowTrue() {
		debug.entry("replication", REPSTATCLASS, "setRestoringNowTrue()");
		debug.exit("replication", REPSTATCLASS, "setRestoringNowTrue()");
		restoringNow = true;
	}

	public void setRestoringNowFalse() {
		debug.entry("replication", REPSTATCLASS, "setRestoringNowFalse()");
		debug.exit("replication", REPSTATCLASS, "setRestoringNowFalse()");
		restoringNow = false;
	}

	public boolean getRestoringNow() {
		return restoringNow;
	}

	/**
	 * Takes milliseconds since the epoch, the unit getLastSuccessfulReplication passes to
	 * Date.setTime; a value of 0 makes it report no success again.
	 */
	public void setLastSuccessfulReplication(long replicationTime) {
		debug.entry("replication", REPSTATCLASS, "setLastSuccessfulReplication()", new Object[] { "receiving parameter: " + replicationTime });		
		lastSuccessfulReplication = replicationTime;
		debug.exit("replication", REPSTATCLASS, "setLastSuccessfulReplication()");
	}

	/**
	 * @return the bkpPassword
	 */
	public static String getBackupPW() {
		debug.entry("replication", REPSTATCLASS, "getBackupPW()");
		debug.exit("replication", REPSTATCLASS, "getBackupPW()");
		return bkpPassword;
	}

	/**
	 * @param backupPassword the bkpPassword to set
	 */
	public static void setBackupPW(String backupPassword) {
		debug.entry("replication", REPSTATCLASS, "setBackupPW()");
		bkpPassword = backupPassword;
		debug.exit("replication", REPSTATCLASS, "setBackupPW()");
	}

	/**
	 * Resets the backup password to an empty string.
	 */
	public static void clearBackupPW() {
		debug.entry("replication", REPSTATCLASS, "clearBackupPW()");
		// After this call, callers see an empty string instead of null.
		bkpPassword = "";
		debug.exit("replication", REPSTATCLASS, "clearBackupPW()");
	}

	/**
	 * @return the bkpIdent
	 */
	public static String getBackupIdent() {
		debug.entry("replication", REPSTATCLASS, "getBackupIdent()");
		debug.exit("replication", REPSTATCLASS, "getBackupIdent()");
		return bkpIdent;
	}

	/**
	 * @param backupIdent the bkpIdent to set
	 */
	public static void setBackupIdent(String backupIdent) {
		debug.entry("replication", REPSTATCLASS, "setBackupIdent()");
		bkpIdent = backupIdent;
		debug.exit("replication", REPSTATCLASS, "setBackupIdent()");
	}

	/**
	 * @return the bkpIdent
	 */
	public static String getBackupFilename() {
		debug.entry("replication", REPSTATCLASS, "getBackupFilename()");
		debug.exit("replication", REPSTATCLASS, "getBackupFilename()");
		return bkpIdent;
	}

	/**
	 * @param backupIdent the bkpIdent to set
	 */
	public static void setBackupFilename(String backupIdent) {
		debug.entry("replication", REPSTATCLASS, "setBackupFilename()");
		// Overwrites the value getBackupIdent returns as well.
		bkpIdent = backupIdent;
		debug.exit("replication", REPSTATCLASS, "setBackupFilename()");
	}

	/**
	 * @return the repMasterAddress
	 */
	public static String getMasterAddress() {
		debug.entry("replication", REPSTATCLASS, "getMasterAddress()");
		debug.exit("replication", REPSTATCLASS, "getMasterAddress()");
		return repMasterAddress;
	}

	/**
	 * @param masterAddress the repMasterAddress to set
	 */
	public static void setMasterAddress(String masterAddress) {
		debug.entry("replication", REPSTATCLASS, "setMasterAddress()");
		// Stored as given, with no check; null is accepted.
		repMasterAddress = masterAddress;
		debug.exit("replication", REPSTATCLASS, "setMasterAddress()");
	}

	/**
	 * @return the repMasterSSLTransport
	 */
	public static ReplicationSSLTransport getMasterSSLTransport() {
		debug.entry("replication", REPSTATCLASS, "getMasterSSLTransport()");
		debug.exit("replication", REPSTATCLASS, "getMasterSSLTransport()");
		return repMasterSSLTransport;
	}

	/**
	 * @param masterSSLTransport the repMasterSSLTransport to set
	 */
	public static void setMasterSSLTransport(ReplicationSSLTransport masterSSLTransport) {
		debug.entry("replication", REPSTATCLASS, "setMasterSSLTransport()");
		repMasterSSLTransport = masterSSLTransport;
		debug.exit("replication", REPSTATCLASS, "setMasterSSLTransport()");
	}

	/**
	 * @return the cloneRestoreImmediately
	 */
	public static boolean getCloneRestoreImmediately() {
		debug.entry("replication", REPSTATCLASS, "getCloneRestoreImmediately()");
		debug.exit("replication", REPSTATCLASS, "getCloneRestoreImmediately()");
		// Reset to false by the cleanup after every stop that completes within its wait.
		return cloneRestoreImmediately;
	}

	/**
	 * @param immediatelyFlag the cloneRestoreImmediately flag to set
	 */
	public static void setCloneRestoreImmediately(boolean immediatelyFlag){
		debug.entry("replication", REPSTATCLASS, "setCloneRestoreImmediately()");
		cloneRestoreImmediately = immediatelyFlag;
		debug.exit("replication", REPSTATCLASS, "setCloneRestoreImmediately()");
	}

	/**
	 * Untraced, unlike most accessors here.
	 */
	public static boolean isReplicationExitFinished() {
		return replicationExitFinished;
	}

	public static void setReplicationExitFinished(boolean replicationExitFinished) {
		debug.entry("replication", REPSTATCLASS, "setReplicationExitFinished()");
		ReplicationStatus.replicationExitFinished = replicationExitFinished;
		debug.exit("replication", REPSTATCLASS, "setReplicationExitFinished()");
	}
	
	/**
	 * An instance method, yet it reads the static flag, so any instance gives the same answer.
	 */
	public boolean getListenerRunning() {
		return listenerRunning ;
	}

	public void setListenerRunning(boolean listenerRunning) {
		debug.entry("replication", REPSTATCLASS, "setListenerRunning()");
		// Static field assignment through an instance setter; this updates the value seen by every
		// caller.
		ReplicationStatus.listenerRunning = listenerRunning;
		debug.exit("replication", REPSTATCLASS, "setListenerRunning()");
	}

	public static boolean isScheduledBackup() {
		return scheduledBackup;
	}

	/**
	 * stopReplication calls this with false before interrupting the thread, and the cleanup calls
	 * it with false again.
	 */
	public static void setScheduledBackup(boolean scheduledBackup) {
		debug.entry("replication", REPSTATCLASS, "setScheduledBackup()");
		ReplicationStatus.scheduledBackup = scheduledBackup;
		debug.exit("replication", REPSTATCLASS, "setScheduledBackup()");
	}

	public static int getMaxclones() {
		debug.entry("replication", REPSTATCLASS, "getMaxclones()");
		debug.exit("replication", REPSTATCLASS, "getMaxclones()");
		return maxclones;
	}

	/**
	 * No range check, so zero or a negative count is stored as given.
	 */
	public static void setMaxclones(int nbrOfClones) {
		debug.entry("replication", REPSTATCLASS, "setMaxclones()");
		maxclones = nbrOfClones;
		debug.exit("replication", REPSTATCLASS, "setMaxclones()");
	}

	/**
	 * Zero until setTimeOfNextScheduledEvent is called; the value is only stored and returned
	 * here.
	 */
	public long getTimeOfNextScheduledEvent() {
		debug.entry("replication", REPSTATCLASS, "getTimeOfNextScheduledEvent()");
		debug.exit("replication", REPSTATCLASS, "getTimeOfNextScheduledEvent()");
		return timeOfNextScheduledEvent;
	}

	public void setTimeOfNextScheduledEvent(long nextScheduledEventTime) {
		debug.entry("replication", REPSTATCLASS, "setTimeOfNextScheduledEvent()");
		timeOfNextScheduledEvent = nextScheduledEventTime;
		debug.exit("replication", REPSTATCLASS, "setTimeOfNextScheduledEvent()");
	}

	public static boolean isListenerReceivingNow() {
		debug.entry("replication", REPSTATCLASS, "isListenerReceivingNow()");
		debug.exit("replication", REPSTATCLASS, "isListenerReceivingNow()");
		return listenerReceivingNow;
	}

	/**
	 * Called with false by the cleanup after a completed stop; other callers use it to mark that
	 * the listener is receiving.
	 */
	public static void setListenerReceivingNow(boolean isReceivingNow) {
		debug.entry("replication", REPSTATCLASS, "setListenerReceivingNow()");
		listenerReceivingNow = isReceivingNow;
		debug.exit("replication", REPSTATCLASS, "setListenerReceivingNow()");
	}
	
	/**
	 * Replaces the initial "null" text; passing an actual null reference is also stored as given.
	 */
	public void setMasterDB2Instance(String sMasterDB2Instance) {
		debug.entry("replication", REPSTATCLASS, "setMasterDB2Instance()");
		MasterDB2Instance = sMasterDB2Instance;
		debug.exit("replication", REPSTATCLASS, "setMasterDB2Instance()");
	}

	public String getMasterDB2Instance() {
		debug.entry("replication", REPSTATCLASS, "getMasterDB2Instance()");
		debug.exit("replication", REPSTATCLASS, "getMasterDB2Instance()");
		return MasterDB2Instance;
	}
}
