package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.scheduler.ReplicationScheduler;
import com.ibm.tklm.server.replication.transport.ReplicationSSLListener;
import com.ibm.tklm.server.replication.transport.ReplicationTransportUndefinedException;

import java.util.Calendar;

/**
 * Runs pollReplicationConfigLoop on its own thread until the ReplicationStatus running flag is
 * cleared. Most state is static, so a replacement instance shares the listener, configs and stored
 * instance.
 */
public class ReplicationConfigPoller extends Thread {

	/*
	 * This class is responsible for polling the Replication config file and
	 * making updates as necessary. If a poll detects the file has been changed
	 * The Configuration file is parsed and delivered to ReplicationConfigValidator.
	 * The ReplicationConfigValidator then validates the file and returns a true or
	 * false value.
	 * 
	 * If false - error messages will be logged. If true the config file is loaded.
	 * 
	 * This class, once running, will continue to poll the file once a minute.
	 *  
	 */
	
	private final static String REPCONFPOLL_CLASS = "com.ibm.tklm.server.replication.ReplicationConfigPoller";
	/**
	 * Kept only for the accessors below; the polling loop never reads them.
	 */
	private	long replicationConfigPrevLastModified = 0;
	private long replicationConfigCurrLastModified = 0;

	/**
	 * Value in seconds from the scheduler. -1 means no backup is scheduled; any other value of
	 * zero or less ends the loop.
	 */
	int timeTillNextBackup = -1;
	
	ReplicationStatus rstat = null;
	
	private static KMSDebug debug = KMSDebug.getDebug();
	private static Thread replicationSSLListenerThread = null;
	private static ReplicationSSLListener replicationSSLListener = null;
	// TODO not sure we need this as a reference
	private static ReplicationConfig rconfig = null;
	private static Config config = null;
	private static ReplicationConfigPoller replicationConfigPollerInstance = null;

	/**
	 * TODO Don't we really want a singleton here?
	 */
	public ReplicationConfigPoller() {
		debug.entry("replication", REPCONFPOLL_CLASS, "ReplicationConfigPoller()");
		
		try {
			rstat = ReplicationStatus.getInstance();
			rconfig = ReplicationConfig.getInstance();
			if (rconfig != null) {
				rconfig.init();
			}
			config = Config.getInstance();
			if (config != null) {
				config.init();
			}
			// TODO: Any contra indications to having this as a singleton?
			replicationSSLListener = ReplicationSSLListener.getInstance();
		} catch (KLMException e) {
			debug.trace("replication", REPCONFPOLL_CLASS, "ReplicationConfigPoller()", "Error getting instance of ReplicationStatus.", e);
		}

		// Every construction, including from replaceExistingInstance, sets the running flag, so
		// the loop is entered on start.
		rstat.setReplicationRunningTrue();
		debug.exit("replication", REPCONFPOLL_CLASS, "ReplicationConfigPoller()");

	}

	/**
	 * Poll the config file for changes. If its state is valid, load it.
	 */
	public void pollReplicationConfigLoop () {
		debug.entry("replication", REPCONFPOLL_CLASS, "pollRelicationConfigLoop()");

		ReplicationConfigValidator repConfigValidator = new ReplicationConfigValidator();
		ReplicationScheduler repScheduler = new ReplicationScheduler();
		// Exits only when the running flag is cleared, or through a break on a bad schedule or an
		// unknown role. After stopReplication the exit comes at the next check, up to a minute
		// later.
		while (rstat.isReplicationRunning()) {
			debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Polling if replication config file has changed.");
			// If we are not currently backup or restoring, we can process the config file
			if (!(rstat.getReplicatingNow() || rstat.getRestoringNow())) {
				// Has the SSL cert been defined?
				if (isSSLCertDefined()) {
					// Is there a config file?
					if (ReplicationConfigValidator.existsConfigFile()) {
						// Has it changed?
						if (repConfigValidator.checkForChangedConfigFile()) {
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication Config file was modified/read...processing...");
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Validating the replication config file.");
							// Is its content valid?
							if (!repConfigValidator.validateConfigFileValues()) {
								// No? stop
								debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()",
										"Replication config file was invalid. Replication loop stopped. Correct the config file and restart TKLM to reenable replication.");
								// Each continue skips the sleep at the bottom of the loop, so it
								// sleeps first to keep the wait at one minute, not zero.
								rstat.setReplicatingNowFalse();
								sleepForAMin();
								continue;
							}
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication config file is valid.");
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Reloading the replication config file to find any changes.");
							try {
								// reload must come before init so init works on the new file
								// contents.
								rconfig.reload();
								rconfig.init();
							} catch (KLMException e) {
								debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Error reloading or initializing the replication config file.");
								sleepForAMin();
								continue;
							}
							/* Start Replication SSL Listener if not already running */
							if (!rstat.getListenerRunning()) {
								try {
									replicationSSLListener.init(config, rconfig, ReplicationConfigValidator.isMaster());
									replicationSSLListenerThread = new Thread(replicationSSLListener);
									replicationSSLListenerThread.start();
									rstat.setListenerRunning(true);
								} catch (ReplicationTransportUndefinedException e) {
									debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "ReplicationTransportUndefinedException when initializing SSLListener", e);
									debug.exit("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()");
								} catch (KLMException e) {
									debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "KLMException when initializing SSLListener", e);
									debug.exit("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()");
								}
							}
							/* If this is a Master, schedule the next backup */
							if (ReplicationConfigValidator.isMaster()) {
								debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Scheduling replication backup.");
								// Example: 3600 schedules the backup one hour ahead.
								timeTillNextBackup = repScheduler.getBackupTimeUntilNextScheduledEvent(); 
								if (timeTillNextBackup > 0) {
									Calendar calendar_backup = Calendar.getInstance();
									calendar_backup.add(Calendar.SECOND,timeTillNextBackup);
									// Any earlier schedule is cancelled before the flag is set and
									// the new one is placed, so only one backup is pending.
									repScheduler.cancelReplicationBackupSchedule();
									ReplicationStatus.setScheduledBackup(true);
									repScheduler.scheduleBackup(timeTillNextBackup);
									// Blocks the poller in one-second steps until the
									// scheduled-backup flag is cleared, so no config change is
									// read before that. An interrupt is logged and the wait goes
									// on.
									while (ReplicationStatus.isScheduledBackup()) {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "ReplicationConfigPoller thread interrupted.");
											e.printStackTrace();
										}
									}
								} else if (timeTillNextBackup != -1) {
									debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Invalid replication backup schedule time or interval specified. Check the value specified in the replication config file. Terminating replication.");
									break;
								}
							}
							/* If this is not a clone or master, there is a problem */
							else if (!ReplicationConfigValidator.isClone()) {			
								debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Error determining replication role.  Replication loop stopped. Correct the config file and restart TKLM to reenable replication.");
								rstat.setReplicatingNowFalse();
								break;
							}
						} else {
							// Unchanged file: sleep here, since continue skips the bottom sleep.
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication Config file was not modified... continue monitoring...");
							sleepForAMin();
							continue;
						}
					} else {
						// Missing file or missing certificate: the pass falls through to the
						// bottom sleep and retries.
						debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication config file was not found.");
					}
				} else {
					debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "SSL Certificate was not found in config file. Please create one to enable the TKLM replication.");
				}
			// Processing actual replication
			} else {
				debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication is currently running. Waiting until replication has completed.");
			}
			sleepForAMin();
		/* While replication is running */
		}
		// Reached on every exit path, whether by break or by the running flag being cleared.
		rstat.setReplicationExitFinished(true);
		debug.exit("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()");
	}

	/**
	 * Sleep the thread for a minute
	 */
	private void sleepForAMin() {
		debug.entry("replication", REPCONFPOLL_CLASS, "sleepForAMin()");
		// Sleep before next poll.
		try {
			debug.trace("replication", REPCONFPOLL_CLASS, "sleepForAMin()", "Sleep for 1 minute.");
			// 60 * 1000 ms = 60000 ms. An interrupt cuts the sleep short and polling resumes
			// early; the interrupt status is not restored.
			Thread.sleep(60*1000);
		} catch (InterruptedException e) {
			debug.trace("replication", REPCONFPOLL_CLASS, "sleepForAMin()", "ReplicationConfigPoller thread interrupted.", e);
		}
		debug.exit("replication", REPCONFPOLL_CLASS, "sleepForAMin()");
	}

	/**
	 * Entry point for the thread. Essentially calls pollReplicationConfigLoop()
	 */
	public void run() {
		debug.entry("replication", REPCONFPOLL_CLASS, "run()");
		pollReplicationConfigLoop();
		debug.exit("replication", REPCONFPOLL_CLASS, "run()");
	}

	/**
	 * Method to stop replication running
	 */
	public void stopReplication() {
		debug.entry("replication", REPCONFPOLL_CLASS, "stopReplication()");
		rstat.stopReplication();
		debug.exit("replication", REPCONFPOLL_CLASS, "stopReplication()");
	}

	/**
	 * Closes the listener's port and ends its thread, whether it waits in accept or sleeps while
	 * a connection is marked running, so that the next start binds the port again.
	 */
	static void stopListener() {
		debug.entry("replication", REPCONFPOLL_CLASS, "stopListener()");
		if (replicationSSLListenerThread != null) {
			replicationSSLListener.shutdown();
			replicationSSLListenerThread.interrupt();
		}
		debug.exit("replication", REPCONFPOLL_CLASS, "stopListener()");
	}

	/**
	 * getInstance with which to initialize the poller
	 * @param className
	 * @return
	 * @throws KLMException
	 */
	public static ReplicationConfigPoller getInstance(String className) throws KLMException{
		debug.entry("replication", REPCONFPOLL_CLASS, "getInstance()", new Object[]{"receiving parameter: " + className });
		
		// className is used only on the first call; later calls return the stored instance
		// whatever name is passed.
		if (replicationConfigPollerInstance == null) {
			try {
				// The class needs a public no-argument constructor. A class that is not a
				// ReplicationConfigPoller throws ClassCastException, which is not wrapped in
				// KLMException.
				replicationConfigPollerInstance = (ReplicationConfigPoller) Class.forName(className).newInstance();
			} catch (ClassNotFoundException e) {
				throw new KLMException(e);
			} catch (InstantiationException e) {
				throw new KLMException(e);
			} catch (IllegalAccessException e) {
				throw new KLMException(e);
			}
		}
		
		debug.exit("replication", REPCONFPOLL_CLASS, "getInstance()");
		return replicationConfigPollerInstance;
	}

	/**
	 * Brand new instance of this poller
	 * @return
	 * @throws KLMException
	 */
	public static ReplicationConfigPoller replaceExistingInstance() throws KLMException {
		debug.entry("replication", REPCONFPOLL_CLASS, "replaceExistingInstance()");

		try {
			// Always builds a new instance and overwrites the stored one; the constructor re-runs
			// init on the shared configs. A thread already running on the old instance is not
			// stopped here.
			replicationConfigPollerInstance = (ReplicationConfigPoller) Class.forName(REPCONFPOLL_CLASS).newInstance();
		} catch (ClassNotFoundException e) {
			throw new KLMException(e);
		} catch (InstantiationException e) {
			throw new KLMException(e);
		} catch (IllegalAccessException e) {
			throw new KLMException(e);
		}
		debug.exit("replication", REPCONFPOLL_CLASS, "replaceExistingInstance()");
		return replicationConfigPollerInstance;
	}

	/**
	 * Get a reference to this singleton...
	 * @return
	 * @throws KLMException
	 */
	public static ReplicationConfigPoller getInstance() throws KLMException{
		debug.entry("replication", REPCONFPOLL_CLASS, "getInstance()");
		// Exit is logged before the delegate call, so its entry and exit traces appear nested
		// after this one.
		debug.exit("replication", REPCONFPOLL_CLASS, "getInstance()");
		return getInstance(REPCONFPOLL_CLASS);
	}

	public long getReplicationConfigPrevLastModified() {
		debug.entry("replication", REPCONFPOLL_CLASS, "getReplicationConfigPrevLastModified()");

		debug.exit("replication", REPCONFPOLL_CLASS, "getReplicationConfigPrevLastModified()");
		return replicationConfigPrevLastModified;
	}

	public void setReplicationConfigPrevLastModified(
			long replicationConfigPrevLastModified) {
		debug.entry("replication", REPCONFPOLL_CLASS, "setReplicationConfigPrevLastModified()", new Object[]{"receiving parameter: " + replicationConfigPrevLastModified });
		debug.exit("replication", REPCONFPOLL_CLASS, "setReplicationConfigPrevLastModified()");
		this.replicationConfigPrevLastModified = replicationConfigPrevLastModified;
	}

	public long getReplicationConfigCurrLastModified() {
		debug.entry("replication", REPCONFPOLL_CLASS, "getReplicationConfigCurrLastModified()");

		debug.exit("replication", REPCONFPOLL_CLASS, "getReplicationConfigCurrLastModified()");
		return replicationConfigCurrLastModified;
	}

	public void setReplicationConfigCurrLastModified(
			long replicationConfigCurrLastModified) {
		debug.entry("replication", REPCONFPOLL_CLASS, "setReplicationConfigCurrLastModified()", new Object[]{"receiving parameter: " + replicationConfigCurrLastModified });
		debug.exit("replication", REPCONFPOLL_CLASS, "setReplicationConfigCurrLastModified()");
		this.replicationConfigCurrLastModified = replicationConfigCurrLastModified;
	}

	/**
	 * Has an SSL cert been defined?
	 * @return
	 */
	private boolean isSSLCertDefined() {
		debug.entry("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()");
		// TODO: is this the right way to check the SSL cert alias?
		String certAlias = null;
		try {
			// Any non-null alias counts as defined; a lookup failure is logged and treated as no
			// certificate.
			certAlias = (String) config.get("config.keystore.ssl.certalias");
		} catch (KLMException e) {
			debug.trace("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()", "Error retreiving SSL_CERT_ALIAS from config file", e);
		}

		if (certAlias == null) {
			debug.exit("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()");
			return false;
		}
		debug.exit("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()");
		return true;

	}
}
