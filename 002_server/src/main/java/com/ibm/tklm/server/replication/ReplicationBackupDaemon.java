/*
 * Runs one replication cycle: it takes an encrypted backup through BackupHandler, reads the newest
 * backup file into memory, encodes it with ReplicationProtocol, and pushes it over an SSL
 * transport to one clone or to every clone listed in the replication config. replicationNow owns
 * the flow and calls replicateClone once per target, which reads the shared encodedmessage and
 * host fields, so the message must be encoded before any clone is contacted. A replicating-now
 * flag in ReplicationStatus, set under a class-wide lock, blocks overlapping runs and is cleared
 * on each return of replicationNow after it is set. CLI callers first call
 * InitializeReplicationNowCLI and later read per-clone outcomes from getReplicationNowCLIResults,
 * both through static state.
 */
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.spi.impl.BackupServiceImpl;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.backup.BackupHandler;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.replication.scheduler.ReplicationScheduler;
import com.ibm.tklm.server.replication.transport.CreateSocket;
import com.ibm.tklm.server.replication.transport.ReplicationSSLTransport;
import com.ibm.tklm.server.replication.transport.ReplicationTransportMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLSocket;

/**
 * Holds per-instance handles to the two config singletons and the status object, plus the encoded
 * message reused for every clone in one run. CLI target settings and CLI results are static, so
 * every instance sees them, not just the one made by getInstance.
 */
public class ReplicationBackupDaemon {
	
	/**
	 * Shared status object that supplies the replicating-now flag, the running state, the
	 * clone-restore-immediately switch and the last success timestamp.
	 */
	ReplicationStatus rstat = null;
	ReplicationScheduler rsched = null;
	ReplicationConfig replicationConfig = null;
	/**
	 * Static and shared by all instances; each audited step makes a matching pair of calls, one
	 * general and one replication-specific.
	 */
	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
	Config config = null;
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Set by replicateClone from the resolved clone address, then used for the reachability check
	 * and for opening the socket, so it is overwritten for each clone.
	 */
	InetAddress host = null;
	int port = 0;
	/**
	 * Built once per replicationNow run, after the backup file is read, and sent unchanged to
	 * every clone that run reaches.
	 */
	byte[] encodedmessage = null;
	/**
	 * Encodes the backup payload before sending and decodes the clone's reply in the serialized
	 * path.
	 */
	ReplicationProtocol rp = new ReplicationProtocol();
	/**
	 * Filled on the first getInstance call and returned by every later call, whatever class name
	 * is passed then.
	 */
	private static ReplicationBackupDaemon RBDInstance = null;
	private PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");
	/**
	 * When true, replicationNow sends only to CLI_ReplicationNowIP and CLI_ReplicationNowPort
	 * instead of looping over the configured clones. These three fields are static and keep their
	 * values until InitializeReplicationNowCLI is called again.
	 */
	private static boolean CLI_isSingleReplication = false;
	private static String CLI_ReplicationNowIP = null;
	/**
	 * Fetched by the first constructor call that finds it null, then shared by all instances for
	 * releasing keys after backup or restore.
	 */
	protected static KeyCertManagement client = null;
	private static int CLI_ReplicationNowPort = -1;
	/**
	 * Flat list of triples in append order: clone address String, port Integer, result code
	 * Integer. Two clones give six entries. It is cleared at the start of each
	 * replicationNow(true) call.
	 */
	private static ArrayList<Object> CLI_ReplicationSuccessStatus = new ArrayList<Object>();
	
	// Return codes
	// REP_BACKUP_NOT_REQUIRED is returned if there are not any keys to replicate
	private final int REP_INITIALIZEDVALUE = -6;
	/**
	 * Zero means success and negative values are failures. replicationNow reports the value
	 * returned for a failing clone, and REP_BACKUP_FAILED also covers a reply that fails
	 * validation.
	 */
	private final int REP_SUCCESS = 0;
	/**
	 * Also returned when another run already holds the replicating-now flag, so callers cannot
	 * tell "nothing to do" from "busy".
	 */
	private final int REP_BACKUP_NOT_REQUIRED = 1;
	private final int REP_BACKUP_FAILED = -1;
	private final int REP_TRANSPORT_ERROR = -2;
	private final int REP_VALIDATION_ERROR = -3;
	/**
	 * Returned by replicateClone in the serialized path when no reply object arrives, whether
	 * receive threw or returned nothing.
	 */
	private final int REP_CLONE_RESPONSE_TIMEOUT = -4;
	private final int REP_OTHER_ERROR = -5;
	
	/**
	 * Used as the class name in every trace call and as the default name getInstance loads
	 * reflectively.
	 */
	private static final String REPBKPDAEMONCLASS = "com.ibm.tklm.server.replication.ReplicationBackupDaemon";

	/**
	 * Loads and initialises the replication config and the general config, gets ReplicationStatus
	 * and creates a scheduler. A KLMException here is only traced, so any field assigned after the
	 * failing call stays null. getInstance needs this public no-argument form to create the
	 * instance reflectively.
	 */
	public ReplicationBackupDaemon() {
		final String methodName = "ReplicationBackupDaemon()";
		final String className = REPBKPDAEMONCLASS;
		debug.entry("replication", className, methodName);
		try {	
		    replicationConfig = ReplicationConfig.getInstance();
		    if(replicationConfig != null) {
		        replicationConfig.init();
		    }
		    config = Config.getInstance();
            if (config != null) {
                config.init();
            }
		    rstat = ReplicationStatus.getInstance(); 
		    rsched = new ReplicationScheduler();  
		} catch (KLMException k) {
			debug.trace("replication", className, "replicationStart()", "Could not get instance for config files or ReplicationStatus or ReplicationScheduler.", k);
		} 
		
		// Obtain a KeyCertManagement object for releasing keys after backup
		if (client == null) {
			try {
				// Fetched only when the static field is still empty, so later instances reuse the
				// first client obtained.
				client = KeyCertManagement.getInstance();
			} catch (KLMException k) {
				debug.trace("replication", className, "replicationStart()", "Could not get instance for KeyCertManagement.", k);
			}
			debug.exit("replication", className, "replicationStart()");
		}
	}

	/**
	 * Delegates to ReplicationStatus.startReplication and passes its return code through
	 * unchanged. replicationNow also calls it to switch the service on when it finds it not
	 * running.
	 */
	public int replicationStart() {
		final String methodName = "replicationStart()";
		final String className = REPBKPDAEMONCLASS;
		debug.entry("replication", className, methodName);
		debug.trace("replication", className, methodName, "Replication Service Started.");
		int ret = rstat.startReplication();
		debug.exit("replication", className, methodName);
		return ret;
	}

	/**
	 * Delegates to ReplicationStatus.stopReplication and returns its code after tracing it.
	 */
	public int replicationStop() {
		final String methodName = "replicationStop()";
		final String className = REPBKPDAEMONCLASS;
		debug.entry("replication", className, methodName);
		int ret = rstat.stopReplication();
		debug.trace("replication", className, methodName, "Replication stop return code is: " + ret + ".");
		debug.exit("replication", className, methodName);
		return ret;
	}

	/**
	 * Scheduled form: passing false keeps the "skip if nothing new" check and lets the config
	 * decide whether to wait for clone restores.
	 */
	public int replicationNow() {
		return replicationNow(false);
	}
	
	/**
	 * Passing true marks a CLI run: it clears the CLI results, takes a backup even when every key
	 * is already backed up, forces serialized restores, and records each clone's result. The order
	 * is: claim the flag, decide whether a backup is needed, validate config, take and locate the
	 * backup, optionally release keys, encode, then send. It returns 0 when every attempted clone
	 * succeeded, otherwise a code from the steps before sending or the last failing clone's code.
	 */
	public int replicationNow(boolean checkBackupRequired) {
		
		final String methodName = "replicationNow()";
		final String className = REPBKPDAEMONCLASS;
		
		// Overwritten only by failing clone results inside the all-clones loop. For example, clone
		// 1 returns 0, clone 2 returns -2 and clone 3 returns -4, so the run returns -4.
		int totalReplicationResult = 0;
		boolean serializeFlag = false;
		int replicationResult = -1;
		String ip = null;
		
		
		debug.entry("replication", className, methodName);
		
		// Since we are starting a new replication operation, reset the results held from the
		// previous replicationNow CLI command
		if (checkBackupRequired == true) {
			debug.trace("replication", className, methodName, "Clear CLI_ReplicationSuccessStatus");
			CLI_ReplicationSuccessStatus.clear();
		}
		
		// Check to see if a backup is currently in progress. If it is, do not start a new backup.
		synchronized (ReplicationBackupDaemon.class) {
			if (rstat.getReplicatingNow()) {
				debug.trace("replication", className, methodName, "A replication backup is already in progress. Returning back to main replication loop without replicating again.");
				debug.exit("replication", className, methodName);
				return REP_BACKUP_NOT_REQUIRED;
			}
			// If not, then set to true to indicate that we're taking a backup.
			rstat.setReplicatingNowTrue();
		}
		
		//	Do this check only if the call to the backup is NOT from the CLI. If it is from the CLI, then even if
		// 	a backup has already been taken, take a second one.
		if (!checkBackupRequired) {
			// If every key and certificate has already been backed up, there is no need to replicate.
			try {
				debug.trace("replication", className, methodName, "Checking if a backup is required.");
				// Asks the backup service whether any key or certificate lacks a backup. If none
				// does, the flag is released and 1 is returned without touching the clones.
				boolean replicationRequired = new BackupServiceImpl().replicationExistKeyCertWithNoBackup();
				debug.trace("replication", className, methodName, "Backup required is set to: " + replicationRequired);
				if (!replicationRequired) {
					debug.trace("replication", className, methodName, "All keys already replicated. Backup not required.");
					rstat.setReplicatingNowFalse();
					debug.exit("replication", className, methodName);
					return REP_BACKUP_NOT_REQUIRED;
				}
			} catch (KLMException k) {
				debug.trace("replication", className, methodName, "Exception when checking if any unreplicated keys exist.", k);
				rstat.setReplicatingNowFalse();
				debug.exit("replication", className, methodName);
				return REP_OTHER_ERROR;
			}
		} else {
			debug.trace("replication", className, methodName, "ReplicationNow() called from CLI, so take a backup regardless if one isn't required.");
		}
		
		// Perform a validation on the config values in the config file..
		boolean valid = false;
		debug.trace("replication", className, methodName, "Validate config file.");
		// Checks the replication config as a whole before any of its values are read. On failure
		// it audits and returns -3 without taking a backup.
		ReplicationConfigValidator rcval = new ReplicationConfigValidator();
		valid = rcval.validateConfigFileValues();
		
		if (!valid) {
			auditObject.auditFailure_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));
			auditObject.auditFailure_Replication_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));
			debug.trace("replication", className, methodName, "Replication config file did not validate.");
			// Set replication running to false, since there was an error when validating the config file.
	        rstat.setReplicatingNowFalse();
	        debug.exit("replication", className, methodName);
	        return REP_VALIDATION_ERROR;
		}
		debug.trace("replication", className, methodName, "Replication config file validated successfully.");
		auditObject.auditSuccess_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));
		auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));
		
		// Check if the replication server is running. If it isn't running, then start the replication server.
		if (!rstat.isReplicationRunning()) {
			debug.trace("replication", className, methodName, "Start running replication server from previously non-running state.");
			replicationStart();
		}
		
		// Begin the process of performing the backup. Start by collecting the configuration values.
		String encryptionPassword = null;
		String encodedPassword = null;
		String backupSerializeRestore = null;
		String backupName = null;
		// The same producer string is passed to backup and to getResult, which pairs the result
		// lookup with this backup request.
		String producer = "replication";
		String producerID = "Replication Backup";
		String bkpDestDir = null;
		String db2DestDir = null;
		
		// 1. Read the replication.BackupDestDir from the replication configuration file and validate it.
		try {
			// Get the backup destination directory from the config file
			debug.trace("replication", className, methodName, "Validate BackupDestDir.");
			// Any missing, nonexistent, empty or non-directory value falls back to TKLM_ROOT plus
			// "/restore/". A config value naming an existing plain file is replaced by that
			// default instead of being used. A KLMException here is only traced.
			bkpDestDir = (String) replicationConfig.get("replication.BackupDestDir");
			
			if (bkpDestDir != null) {
				// Check if bkpDestDir exists
				if (new File(bkpDestDir).exists() == true) {
					if( new File(bkpDestDir).isDirectory() == true)
						debug.trace("replication", className, methodName, "replication.BackupDestDir is : " + bkpDestDir);
					else {
						// default to the restore directory if it is a file
						bkpDestDir = TKLMUtil.TKLM_ROOT + "/restore/";
						debug.trace("replication", className, methodName, "replication.BackupDestDir. Defaulting to: " + bkpDestDir);
					}
				} else {
					debug.trace("replication", className, methodName, "replication.BackupDestDir: " + bkpDestDir + " in the config file does not exist.");
					bkpDestDir = TKLMUtil.TKLM_ROOT + "/restore/";
					debug.trace("replication", className, methodName, "Defaulting to backup destination directory to: " + bkpDestDir);
				}
			} 
			// This null check comes before the empty-string test below, so equalsIgnoreCase is
			// never called on null.
			if (bkpDestDir == null) {
				bkpDestDir = TKLMUtil.TKLM_ROOT + "/restore/";
				debug.trace("replication", className, methodName, "replication.BackupDestDir in the config file is not valid. Defaulting to: " + bkpDestDir);
			}	
			
			if (bkpDestDir.equalsIgnoreCase("")) {
				bkpDestDir = TKLMUtil.TKLM_ROOT + "/restore/";
				debug.trace("replication", className, methodName, "replication.BackupDestDir in the config file is not valid. Defaulting to: " + bkpDestDir);
			}
			replicationConfig.get("replication.BackupDestDir");
		} catch (KLMException e) {
			debug.trace("replication", className, methodName, "Error reading replication.BackupDestDir from replication config file.", e);
		} 
		
		// Date.toString puts the current time into the name, so each run's backup gets a distinct
		// label down to the second.
		backupName = "Replication " + (new Date()).toString();
		
		// 3. Read the backup.ObfuscatedEncryptionPassword from the replication configuration file and validate it.
		try {
		    // The configured value is handed to the backup and the encoder unchanged as the
		    // encryption password. Null, empty or an unreadable value stops the run with -5 before
		    // any backup is taken.
		    encodedPassword = (String) replicationConfig.get("backup.ObfuscatedEncryptionPassword");
			if (encodedPassword == null) {
				debug.trace("replication", className, methodName, "Error! backup.ObfuscatedEncryptionPassword in replication config file is null." );
				rstat.setReplicatingNowFalse();
				debug.exit("replication", className, methodName);
				return REP_OTHER_ERROR;
			} else if (encodedPassword.equalsIgnoreCase("")) {
				debug.trace("replication", className, methodName, "Error! No backup.ObfuscatedEncryptionPassword found in replication config file.");
				rstat.setReplicatingNowFalse();
				debug.exit("replication", className, methodName);
				return REP_OTHER_ERROR;
			}
			encryptionPassword = encodedPassword;
		} catch (KLMException e) {
			debug.trace("replication", className, methodName, "Error reading password from replication config file", e);
			rstat.setReplicatingNowFalse();
			debug.exit("replication", className, methodName);
			return REP_OTHER_ERROR;
		}

		// 4. Read the tklm.backup.db2.dir from the tklm configuration file and validate it
		try {
			// The DB2 backup directory comes from the data store config. A bad directory is only
			// traced and still passed on, while null falls back to the backup destination
			// directory.
			db2DestDir = (String) DataStoreConfig.getInstance().get("tklm.backup.db2.dir");
			debug.trace("replication", className, methodName, "DB2 backup directory set to "+db2DestDir);
		}
		catch (KLMException e) {
			debug.trace("replication", className, methodName, "Error obtaining DB2 backup directory name", e);
			rstat.setReplicatingNowFalse();
			debug.exit("replication", className, methodName);
			return REP_OTHER_ERROR;
		}
		
		if (db2DestDir != null) {
			debug.trace("replication", className, methodName, "DB2 backup directory is not null, testing good directory");
			File dir = new File(db2DestDir);
			if (!dir.isDirectory() || (!dir.exists())) {
				debug.trace("replication", className, methodName, "Bad value in tklm.backup.db2.dir");
			}
		} else {
			db2DestDir = bkpDestDir;
			debug.trace("replication", className, methodName, "DB2 backup directory is null, default to backupDir");
		}
		
		// begin the process of taking the replication backup
		BackupHandler bkpHandler = BackupHandler.getInstance();
		int backupReturn = 0;
		try {
			debug.trace("replication", className, methodName, "Invoking replication backup handler code.");
			bkpHandler.backup(producer, backupName, bkpDestDir, db2DestDir, encryptionPassword, true);
			backupReturn = bkpHandler.getResult(producer);
		} catch (KLMException e) {
			auditObject.auditFailure_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null), e);
			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null), e);
			debug.trace("replication", className, methodName, "Error performing replication backup.", e);
			rstat.setReplicatingNowFalse();
			debug.exit("replication", className, methodName);
			return REP_BACKUP_FAILED;
		}
		// Polls once a second until the handler reports it is no longer running. An interrupt is
		// traced and the polling simply continues.
		while (bkpHandler.isRunning()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				debug.trace("replication", className, methodName, "Error occurred when performing sleep().", e);
			}
		}
		// Any nonzero handler result counts as a failed backup and gives -1 with failure audits.
		if (backupReturn != 0) {
			auditObject.auditFailure_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
			debug.trace("replication", className, methodName, "Replication backup failed.");
			debug.exit("replication", className, methodName);
			rstat.setReplicatingNowFalse();
			debug.exit("replication", className, methodName);
			return REP_BACKUP_FAILED;
		}
		auditObject.auditSuccess_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
		auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
		debug.trace("replication", className, methodName, "Replication backup succeeded.");
		
		// Backup was successfully taken. Obtain the files from the appropriate backup and send those.
		File lastUpdatedFile = BackupHandler.getLastUpdatedFile(bkpDestDir);
		if (lastUpdatedFile == null) {
			debug.trace("replication", className, methodName, "Replication backup files could not be found.");
			debug.exit("replication", className, methodName);
			rstat.setReplicatingNowFalse();
			debug.exit("replication", className, methodName);
			return REP_BACKUP_FAILED;
		}
		if (lastUpdatedFile.exists() == false) {
			debug.trace("replication", className, methodName, "Replication backup file does not exist. Missing file is: "+lastUpdatedFile.getAbsolutePath());
			debug.exit("replication", className, methodName);
			rstat.setReplicatingNowFalse();
			debug.exit("replication", className, methodName);
			return REP_BACKUP_FAILED;
		}
		
		// Check if keys need to be released or not
		debug.trace("replication", className, methodName, "Checking if the keys have to be released after backup or not.");
		// Keys are released here only when enableKeyRelease is "true", backup.ReleaseKeys is
		// "backup" and backup.keycert.before.serving is "true", all compared ignoring case. A null
		// or empty affirmation counts as "true", so enableKeyRelease=TRUE with ReleaseKeys=Backup
		// releases keys. A failed release or config read is only traced.
		try {
		    String enableKeyRelease = (String) config.get("enableKeyRelease");
			String affirmation = (String) config.get("backup.keycert.before.serving");
			String releaseKeys = (String) replicationConfig.get("backup.ReleaseKeys");
			if (affirmation == null) {
				affirmation = "true";
			} else if (affirmation.equalsIgnoreCase("")) {
				affirmation = "true";
			}
			if ((enableKeyRelease != null) && (releaseKeys != null)) {
				if ((affirmation.equalsIgnoreCase("true")) && (enableKeyRelease.equalsIgnoreCase("true")) && (releaseKeys.equalsIgnoreCase("backup"))) {
					debug.trace("replication", className, methodName, "keys are set to be released after taking backup.");
					debug.trace("replication", className, methodName, "Release the keys");
					try {
						client.releaseKeys();
						debug.trace("replication", className, methodName, "all the keys have been released.");
					} catch (KLMException e) {
						debug.trace("replication", className, methodName, "Error releasing the keys!." + e);
					}
				} else {
					debug.trace("replication", className, methodName, "Either enableKeyRelase or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
				}
			} else if (enableKeyRelease != null) {
				debug.trace("replication", className, methodName, "backup.ReleaseKeys was null.");
			} else {
				debug.trace("replication", className, methodName, "enableKeyRelease was null.");
			}
		} catch (KLMException e) {
			debug.trace("replication", className, methodName, "Exception when reading backup.ReleaseKeys from replication config file.", e);
		}
		
		debug.trace("replication", className, methodName, "Replication backup file exists. Preparing to send backup to clone(s).");
		
		String backupID = null;
		File backupFile = null;
		byte[] backupFilecontent;
		debug.trace("replication", className, methodName, "Read backup file into a byte array.");
		backupFile = lastUpdatedFile;
		try {
			// Reads the whole file into one array sized from its length cast to int, with a single
			// read call. The finally block closes the file whether or not the read throws.
			RandomAccessFile raf = new RandomAccessFile(backupFile.getAbsoluteFile(), "r");
			try {
				byte[] arr = new byte[(int)raf.length()];
				raf.read(arr);
				backupFilecontent = arr;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			debug.trace("replication", className, methodName, "Error reading backup file into a byte array.", e);
			rstat.setReplicatingNowFalse();
			debug.exit("replication", className, methodName);
			return REP_OTHER_ERROR;
		}
		// The backup ID is the 28 characters at positions 18 to 45 of the file name. The name must
		// therefore be at least 46 characters long, or substring throws.
		backupID = backupFile.getName().substring(18, 46);
		debug.trace("replication", className, methodName, "Successfully read backup file into a byte array.");
		
		// Now that we have the backup files as a byte[], create a valid replication protocol encoded message in order to send to the clone.
		debug.trace("replication", className, methodName, "Create a valid replication protocol encoded message for clone.");
		// Get the serialization setting from the replication config file
		try {
            // Resolving the flag: a null, empty or non-boolean value becomes "true" for CLI runs
            // and "false" otherwise. A CLI run is then forced to true even when the config says
            // "false". If reading the key throws, serializeFlag stays false, even for CLI runs.
            backupSerializeRestore = (String) replicationConfig.get("backup.SerializeRestores");
    		
			if ((backupSerializeRestore == null) || (backupSerializeRestore.equalsIgnoreCase(""))) {
				// If calling from the CLI, set the serialize flag setting to true.
				if (checkBackupRequired == true) {
					backupSerializeRestore = "true";
					debug.trace("replication", className, "replicateClone()", "Invoked from CLI, so setting backup.SerializeRestores to true.");
				} else {
					debug.trace("replication", className, "replicateClone()", "value for the backup.Serializerestores to clones not found in the config file. Using default of false.");
					backupSerializeRestore = "false";
					debug.trace("replication", className, "replicateClone()", "Not serializing restores to clones");
				}
			}
			
			if ((!backupSerializeRestore.equalsIgnoreCase("false")) && (!backupSerializeRestore.equalsIgnoreCase("true"))) {
				// If calling from the CLI, set the serialize flag setting to true.
				if (checkBackupRequired == true) {
					backupSerializeRestore = "true";
					debug.trace("replication", className, "replicateClone()", "Invoked from CLI, so setting backup.SerializeRestores to true.");
				} else {
					debug.trace("replication", className, "replicateClone()", "value for the backup.Serializerestores to clones in the config file is not valid. Using the default of false.");
					backupSerializeRestore = "false";
					debug.trace("replication", className, "replicateClone()", "Not serializing restores to clones");
				}
			}
			
			if (backupSerializeRestore.equalsIgnoreCase("true")) {
				debug.trace("replication", className, "replicateClone()", "Serialize restores to clones.");
				serializeFlag = true;
			} else {
				if (checkBackupRequired == true) {
					backupSerializeRestore = "true";
					serializeFlag = true;
					debug.trace("replication", className, "replicateClone()", "Invoked from CLI, so setting backup.SerializeRestores to true.");
				} else {
					debug.trace("replication", className, "replicateClone()", "Not serializing restores to clones");
				}
			}
        } catch (KLMException e) {
            debug.trace("replication", className, "replicateClone()", "Exception when reading backup.SerializeRestores from replication config file. Using default of false.", e);
        }
		
		// The last argument works out to serializeFlag AND checkBackupRequired. A scheduled run
		// with SerializeRestores=true therefore encodes false here, and only a serialized CLI run
		// encodes true.
		if (!serializeFlag) {
			encodedmessage = rp.encodeBackupMessage(backupFilecontent, backupID, encryptionPassword, false);
		} else {
			encodedmessage = rp.encodeBackupMessage(backupFilecontent, backupID, encryptionPassword, checkBackupRequired);
		}
		
		// Logs the first five bytes of the encoded message in hex, so the encoder must return at
		// least five bytes.
		debug.trace("replication", className, methodName, "encodedmessage header is: " + String.format("%02X", encodedmessage[0]) + " " + String.format("%02X", encodedmessage[1]) + " " + String.format("%02X", encodedmessage[2]) + " " + String.format("%02X", encodedmessage[3]) + " " + String.format("%02X", encodedmessage[4]) + ".");
		debug.trace("replication", className, methodName, "Successfully created a valid replication protocol encoded message for clone.");
		
		// Connect to the clones and send them the latest backup file.
		String backupClientPort;
		int BackupClientPort = 0;
		
		// Check to see if replicationNowCLI was run with the -c option (for a single replication) 
		// If so, don't perform the same procedure on all clones.
		if (CLI_isSingleReplication) {
			debug.trace("replication", className, methodName, "Process a single specified clone.");
			ip = CLI_ReplicationNowIP;
			
			debug.trace("replication", className, methodName, "Invoke file transfer to clone.");
			replicationResult = replicateClone(ip, CLI_ReplicationNowPort, checkBackupRequired); 
			debug.trace("replication", className, methodName, "After invoking file transfer to clone.");
			
			// Store the result of cli replicationNow for the current instance of the cli
			if (checkBackupRequired) {
				debug.trace("replication", className, methodName, "Save replication result.");
				AddReplicationNowCLIResult(ip, CLI_ReplicationNowPort, replicationResult);
			}
		} else {
			debug.trace("replication", className, methodName, "Process all clones.");
			debug.trace("replication", className, methodName, "Loop to send backup to all clones.");
	    	// Clone slots are numbered from 1 through getMaxclones inclusive, reading
	    	// backup.ClientIP<n> and backup.ClientPort<n>. With a maximum of 3, the loop reads
	    	// ClientIP1 to ClientIP3.
	    	for(int index = 1; index < ReplicationStatus.getMaxclones()+1; index++) {
	    	    
				try {
            	    debug.trace("replication", className, methodName, "Read backup.ClientIP from config file.");
    	            ip = (String) replicationConfig.get("backup.ClientIP"+String.valueOf(index));
    	            
    	            try {
		            	debug.trace("replication", className, methodName, "Reading in port from config file for backup.ClientPort"+String.valueOf(index));
    	                backupClientPort = (String) replicationConfig.get("backup.ClientPort"+String.valueOf(index));
    	                // A slot with no port is skipped before the address is used, and continue
    	                // also skips the result check below, so skipped slots never change the
    	                // total.
    	                if (backupClientPort == null) {
    	                	debug.trace("replication", className, methodName, "Null value for port from config file for backup.ClientPort"+String.valueOf(index)+". Skipping to next clone.");
		    				continue;
		    			}
    	                BackupClientPort = Integer.parseInt(backupClientPort);
    	            } catch (KLMException ee) {
    	            	debug.trace("replication", className, methodName, "Exception when reading in port from config file for backup.ClientPort"+String.valueOf(index)+". Skipping to next clone.", ee);
    	            	continue; 
    	            }
    	            
    	            // Transport the backup to the backup.ClientIP in ReplicationConfig
    	            debug.trace("replication", className, methodName, "Invoke replication for clone host: "+ ip + " and port: " + BackupClientPort + ".");
    				// Every clone gets the same encodedmessage built above. Calls run one after
    				// another, so a non-serialized clone holds up the next by its two-minute wait.
    				replicationResult = replicateClone(ip, BackupClientPort, checkBackupRequired); 
    	            debug.trace("replication", className, methodName, "After invoking replication to clone.");
    	            
    	            
    	            // Store the result of cli replicationNow for the current instance of the cli
    	            if (checkBackupRequired) {
    	            	debug.trace("replication", className, methodName, "Save replication result.");
    	            	AddReplicationNowCLIResult(ip, BackupClientPort, replicationResult);
    	            }
				} catch (KLMException e) {
	    		    // A config read failure for the address skips this slot, and continue also
	    		    // skips the result check below.
	    		    debug.trace("replication", className, methodName, "Exception reading backup.ClientIP" + ip + " from replication config file. Skipping to next clone", e);
	    		    continue;
	    		}
		    	// Replication with a single clone is complete. Check to see what the replication result was. If successful, do nothing. If not successful, then fail and return the result at end.
		    	if (replicationResult != REP_SUCCESS) {
		    		debug.trace("replication", className, methodName, "Replication result is not successful.");
		    		totalReplicationResult = replicationResult;
		    	} else {
		    		debug.trace("replication", className, methodName, "Replication result is a success.");
		    	}
			}
		}

		// Releases the in-progress flag claimed under the class lock so the next scheduled or CLI
		// run can start.
		rstat.setReplicatingNowFalse();
		debug.exit("replication", className, methodName);
		return totalReplicationResult;
	}
	
	/**
	 * Sends the shared encodedmessage to one clone: it resolves and pings the address, opens an
	 * SSL socket, initialises and opens the transport, then sends. Then it either sleeps and
	 * reports success, or waits for the clone's restore reply and checks it. Network failures
	 * before the send completes give -2, no reply gives -4 and a rejected reply gives -1. Only the
	 * two success paths record the last success time.
	 */
	private int replicateClone(String host_ip, int host_port, boolean checkBackupRequired) {
		
		String backupSerializeRestore;
		boolean serializeFlag = false;
		
		final String className = REPBKPDAEMONCLASS;
		final String methodName = "replicateClone()";
		debug.entry("replication", className, methodName);
		
		String ip = host_ip;
		int port = host_port;
		String ip_and_port = ip+", port: " + port;
		// Send the encoded backup to clones
		ReplicationTransportMessage rtm;
		debug.trace("replication", className, methodName, "Send the encoded backup to clones");
		InetAddress cloneAddrList;
		
		// Check that the clone addresses (IPv4 and IPv6) are valid
		try {
			// getByName accepts a host name or an IPv4 or IPv6 literal. The result is stored in
			// the shared host field that the next two steps read.
			cloneAddrList = InetAddress.getByName(ip);
        	host = cloneAddrList;
        } catch (UnknownHostException e) {
        	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null), e);
        	auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null), e);
		    debug.trace("replication", className, methodName, "Unknown host exception for when validating host backup.ClientIP" + ip + ". Skipping to next clone.", e);
		    debug.exit("replication", className, methodName);
		    return REP_TRANSPORT_ERROR;
        }
        
        // Check that the clone addresses are reachable
        try {
        	debug.trace("replication", className, methodName, "Check that clone address is valid");
		    // Gives the host 5000 ms to answer. No answer, or an IOException during the check,
		    // gives -2 before any socket is opened.
		    if (!host.isReachable(5000)) {
		    	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null));
			    auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null));
			    debug.trace("replication", className, methodName, "Host not reachable for when validating host backup.ClientIP" + ip + ". Skipping this host.");
			    debug.exit("replication", className, methodName);
			    return REP_TRANSPORT_ERROR;
        	}
        } catch (IOException e) {
		    auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null), e);
		    auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null), e);
	    	debug.trace("replication", className, methodName, "Network error IO exception when validating host backup.ClientIP" + ip + ". Skipping to next clone.", e);	
	    	debug.exit("replication", className, methodName);
	    	return REP_TRANSPORT_ERROR;
        }
		
		// Establish connection with the clone and send the new backup
    	// Here, begin actually connecting to and sending backups to the clone systems.
        SSLSocket sslSocket = null;
        
        debug.trace("replication", className, methodName, "Establish connect to clone");
		CreateSocket socketFactory = new CreateSocket();
        debug.trace("replication", className, methodName, "Open socket to clone.");
	    // openSocket signals failure by returning null rather than throwing, so the null check is
	    // the only guard.
	    sslSocket = socketFactory.openSocket(port, host);
	    if (sslSocket == null) {
	    	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null));
		    auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", (String)null));
		    debug.trace("replication", className, methodName, "Unable to open socket to clone: " + ip + " backup.ClientPort" + port + " " + this.port + ". Skipping to next clone.");
		    debug.exit("replication", className, methodName);
		    return REP_TRANSPORT_ERROR;
	    }
	    
		ReplicationSSLTransport sslTransport = new ReplicationSSLTransport(sslSocket);
		
		try {
			// init needs both config objects before open. On failure the transport is closed
			// through closeTransport so the socket is released before returning -2.
			sslTransport.init(replicationConfig, config);
			debug.trace("replication", className, methodName, "Open connection to clone server.");
			sslTransport.open();
        } catch (KLMException e) {
        	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()" + ".", resource.getFormattedString("CTGKM2226I", (String)null) + ip_and_port, e);
		    auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()" + ".", resource.getFormattedString("CTGKM2226I", (String)null) + ip_and_port, e);
		    debug.trace("replication", className, methodName, "Exception opening socket to clone. Skipping to next clone.", e);
		    closeTransport(sslTransport, methodName);
		    debug.exit("replication", className, methodName);
		    return REP_TRANSPORT_ERROR;
        }
        auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2226I", (String)null), ip_and_port);
		auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2226I", (String)null), ip_and_port);
			
		debug.trace("replication", className, methodName, "Send backup to clone");
		
		try {
			debug.trace("replication", className, methodName, "Create a transport message.");
			// The message wraps the bytes built by replicationNow, so replicationNow must have
			// encoded them before calling this method.
			rtm = new ReplicationTransportMessage(encodedmessage);
			rtm.getMessageHeader().getHeader();
			debug.trace("replication", className, methodName, "Successfully created a transport message.");
		} catch (KLMException e) {
			debug.trace("replication", className, methodName, "Exception creating a transport message to send to clone. Failing replication.", e);
			closeTransport(sslTransport, methodName);
			debug.exit("replication", className, methodName);
			return REP_TRANSPORT_ERROR;
		}
		try {
			debug.trace("replication", className, methodName, "Send transport message to clone.");
			// An IOException while sending closes the transport and gives -2, so later clones are
			// still tried by the caller.
			sslTransport.send(rtm);
			debug.trace("replication", className, methodName, "Successfully sent transport message to clone.");
			auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2225I", (String)null), ip_and_port);
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2225I", (String)null), ip_and_port);
		} catch (IOException e) {
		    auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2225I", (String)null) + ip_and_port, e);
			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2225I", (String)null) + ip_and_port, e);
			debug.trace("replication", className, methodName, "IOException when sending transport message to clone. Skipping to next clone.", e);
			closeTransport(sslTransport, methodName);
			debug.exit("replication", className, methodName);
			return REP_TRANSPORT_ERROR;
		}
		
		// Now that the backups have been sent to the clones, check if we should have clones send a response immmediately after restore or if we 
		// can send a message back immediately after backup has been received by the clone system.
		try {
            // Repeats the serialize resolution that replicationNow did. Here it decides whether to
            // wait for a reply, not how the message was encoded: CLI runs again end up true, and a
            // read failure leaves it false.
            backupSerializeRestore = (String) replicationConfig.get("backup.SerializeRestores");
        	
			if ((backupSerializeRestore == null) || (backupSerializeRestore.equalsIgnoreCase(""))) {
				// If calling from the CLI, set the serialize flag setting to true.
				if (checkBackupRequired == true) {
					backupSerializeRestore = "true";
					debug.trace("replication", className, "replicateClone()", "Invoked from CLI, so setting backup.SerializeRestores to true.");
				} else {
					debug.trace("replication", className, "replicateClone()", "value for the backup.Serializerestores to clones not found in the config file. Using default of false.");
					backupSerializeRestore = "false";
					debug.trace("replication", className, "replicateClone()", "Not serializing restores to clones");
				}
			}
			
			if ((!backupSerializeRestore.equalsIgnoreCase("false")) && (!backupSerializeRestore.equalsIgnoreCase("true"))) {
				// If calling from the CLI, set the serialize flag setting to true.
				if (checkBackupRequired == true) {
					backupSerializeRestore = "true";
					debug.trace("replication", className, "replicateClone()", "Invoked from CLI, so setting backup.SerializeRestores to true.");
				} else {
					debug.trace("replication", className, "replicateClone()", "value for the backup.Serializerestores to clones in the config file is not valid. Using the default of false.");
					backupSerializeRestore = "false";
					debug.trace("replication", className, "replicateClone()", "Not serializing restores to clones");
				}
			}
			
			if (backupSerializeRestore.equalsIgnoreCase("true")) {
				debug.trace("replication", className, "replicateClone()", "Serialize restores to clones.");
				serializeFlag = true;
			} else {
				if (checkBackupRequired == true) {
					backupSerializeRestore = "true";
					serializeFlag = true;
					debug.trace("replication", className, "replicateClone()", "Invoked from CLI, so setting backup.SerializeRestores to true.");
				} else {
					debug.trace("replication", className, "replicateClone()", "Not serializing restores to clones");
				}
			}
        } catch (KLMException e) {
            debug.trace("replication", className, "replicateClone()", "Exception when reading backup.SerializeRestores from replication config file. Using default of false.", e);
        }
		
		// The status switch forces waiting for a reply even when the config and caller would not.
		if (ReplicationStatus.getCloneRestoreImmediately()) {
			debug.trace("replication", className, "replicateClone()", "Get clone restore immediately.");
			serializeFlag = true;
		}
		
		// Non-serialized path: no reply is read and success is assumed once the data is sent and
		// the wait has passed.
		if (!serializeFlag) {
			// If the serializeFlag is set to false, close the connection.
			debug.trace("replication", className, methodName, "Backup was sent successfully.");
			debug.trace("replication", className, methodName, "Sleep to allow clone to completely receive the backup.");
			try {
				// 120 × 1000 ms is a two-minute wait per clone, so three non-serialized clones add
				// at least six minutes to a run.
				Thread.sleep(120 * 1000);
			} catch (InterruptedException e) {
				debug.trace("replication", className, methodName, "InterruptedException when waiting for backup to be received.", e);
				e.printStackTrace();
			}
			debug.trace("replication", className, methodName, "Replication will be completed at the time specified by" + "restore.DailyStartReplicationRestoreTime on the clone system:" + ip_and_port);
	        // Stores the current epoch-millisecond time in the status object, then writes its
	        // string form back into the replication config. sync persists the change, and a
	        // failure here is traced without changing the result.
	        Date date_temp = new Date();
	        long timestamp = date_temp.getTime();
	        rstat.setLastSuccessfulReplication(timestamp);
    		debug.trace("replication", className, methodName, "Update the replication config file with the last successful replication date.");
    		String lastreplication = rstat.getLastSuccessfulReplication();
    		try {
    		    replicationConfig.replace("lastSuccessfulReplicationDate", lastreplication);
    		    replicationConfig.sync();
    		} catch (KLMException keye) {
			    debug.trace("replication", className, methodName, "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", keye);
		    }
    		debug.trace("replication", className, methodName, "The replication config file updated with the last successful replication date.");

    		// Check if keys need to be released or not
			try {

			    // Same release rules as after the backup, but here backup.ReleaseKeys must be
			    // "restore". A run therefore releases keys at most at one of the two points for a
			    // given setting.
			    String enableKeyRelease = (String) config.get("enableKeyRelease");
				String affirmation = (String) config.get("backup.keycert.before.serving");
				String releaseKeys = (String) replicationConfig.get("backup.ReleaseKeys");
				if (affirmation == null) {
					affirmation = "true";
				} else if (affirmation.equalsIgnoreCase("")) {
					affirmation = "true";
				}
				if ((enableKeyRelease != null) && (releaseKeys != null)) {
					if ((affirmation.equalsIgnoreCase("true")) && (enableKeyRelease.equalsIgnoreCase("true")) && (releaseKeys.equalsIgnoreCase("restore"))) {
						debug.trace("replication", className, methodName, "keys are set to be released after restore.");
						debug.trace("replication", className, methodName, "Release the keys");
						try {
							client.releaseKeys();
							debug.trace("replication", className, methodName, "all the keys have been released.");
						} catch (KLMException e) {
							debug.trace("replication", className, methodName, "Error releasing the keys!." + e);
						}
					} else {
						debug.trace("replication", className, methodName, "Either enableKeyRelase or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
					}
				} else if (enableKeyRelease != null) {
					debug.trace("replication", className, methodName, "backup.ReleaseKeys was null.");
				} else {
					debug.trace("replication", className, methodName, "enableKeyRelease was null.");
				}
			} catch (KLMException e) {
				debug.trace("replication", className, methodName, "Exception when reading backup.ReleaseKeys from replication config file.", e);
			}

    		try {
    		    // An IOException on close is audited and traced but still leads to the 0 return
    		    // below.
    		    sslTransport.close();
    		    debug.trace("replication", className, methodName, "Connection to clone closed.");
    		} catch(IOException e) {
    		    auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port, e);
    			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port, e);
    			debug.trace("replication", className, methodName, "IOException when closing connection with clone.", e);
    		}
    		debug.trace("replication", className, methodName, "Transfer of replication backup to clone system was successful. Not listening for clone response immediately.");
			debug.exit("replication", className, methodName);
			auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2228I", (String)null) + ip_and_port);
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2228I", (String)null) + ip_and_port);
			auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2236I", (String)null), sslSocket.getInetAddress().getHostAddress());
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2236I", (String)null), sslSocket.getInetAddress().getHostAddress());
			return REP_SUCCESS;
		}
    	
    	// If the serializeFlag was set to true, wait for the clone to respond after its restore
    	debug.trace("replication", className, methodName, "Backup was sent successfully. Waiting for clone response. Should be immediately after restore has completed.");
    	
    	ReplicationTransportMessage rtmClonerestore = null;
    	debug.trace("replication", className, methodName, "Listen for clone response.");
		boolean exceptionOccur = false;
    	try {
    	    debug.trace("replication", className, methodName, "Checking for response from clone.");
    	    // Blocks until the clone answers. Both a KLMException and an IOException mark
    	    // exceptionOccur, which only changes the trace text below.
    	    rtmClonerestore = sslTransport.receive();
    	    debug.trace("replication", className, methodName, "Successfully read response from clone.");
    	    auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", (String)null), sslSocket.getInetAddress().getHostAddress());
    	    auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", (String)null), sslSocket.getInetAddress().getHostAddress());
        } catch (KLMException e) {
        	exceptionOccur = true;
	    	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", (String)null), sslSocket.getInetAddress().getHostAddress(), e);
		    auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", (String)null), sslSocket.getInetAddress().getHostAddress(), e);
	    	debug.trace("replication", className, methodName, "Data format Exception on clone's response to backup. Clone IP: " + sslSocket.getInetAddress().getHostAddress(), e);
    	} catch (IOException e) {
    		exceptionOccur = true;
    		auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", (String)null), sslSocket.getInetAddress().getHostAddress(), e);
    		auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", (String)null), sslSocket.getInetAddress().getHostAddress(), e);
    		debug.trace("replication", className, methodName, "Error reading data from clone response. Clone IP: " + sslSocket.getInetAddress().getHostAddress(), e);
    	}
    	// A missing reply, for any reason, closes the connection and returns -4, so the caller
    	// counts it as a failure.
    	if (rtmClonerestore == null) {
     		if (exceptionOccur) {
	    		debug.trace("replication", className, methodName, "Problems occurred when receiving response from clone. Clone IP: " + sslSocket.getInetAddress().getHostAddress());
    		} else {
    			debug.trace("replication", className, methodName, "No response from clone after sending backup. Clone IP: " + sslSocket.getInetAddress().getHostAddress());
    		}
    		// Close the connection to the clone.
    		try {
    		    sslTransport.close();
    		    debug.trace("replication", className, methodName, "Connection to clone closed.");
    		} catch(IOException e) {
    		    auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), sslSocket.getInetAddress().getHostAddress(), e);
    			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), sslSocket.getInetAddress().getHostAddress(), e);
    			debug.trace("replication", className, methodName, "IOException when closing connection with clone.", e);
    		}
    		auditObject.auditSuccess_ResourceMng(this, "execute","replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), sslSocket.getInetAddress().getHostAddress());
    		auditObject.auditSuccess_Replication_ResourceMng(this, "execute","replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), sslSocket.getInetAddress().getHostAddress());
    		debug.exit("replication", className, methodName);
    		return REP_CLONE_RESPONSE_TIMEOUT;
    	}
    	
    	// Success needs the decoder to accept the clone's reply. Then the timestamp, key release
    	// and close steps run exactly as in the non-serialized path.
    	if (rp.decodeCloneRestoreMessage(rtmClonerestore.getMessage())) {
			auditObject.auditSuccess_ResourceMng(this, "execute","replicateClone()." + resource.getFormattedString("CTGKM2236I", (String)null), sslSocket.getInetAddress().getHostAddress());
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute","replicateClone()." + resource.getFormattedString("CTGKM2236I", (String)null), sslSocket.getInetAddress().getHostAddress());
    	    debug.trace("replication", className, methodName, "Clone replication response validated. Clone IP: " + sslSocket.getInetAddress().getHostAddress());
	        Date date_temp = new Date();
	        long timestamp = date_temp.getTime();
	        rstat.setLastSuccessfulReplication(timestamp);
    		debug.trace("replication", className, methodName, "Update the replication config file with the last successful replication date.");
    		String lastreplication = rstat.getLastSuccessfulReplication();
    		try {
    		    replicationConfig.replace("lastSuccessfulReplicationDate", lastreplication);
    		    replicationConfig.sync();
    		} catch (KLMException keye) {
			    debug.trace("replication", className, methodName, "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", keye);
		    }
    		debug.trace("replication", className, methodName, "The replication config file updated with the last successful replication date.");

    		// Check if keys need to be released or not
			try {
			    String enableKeyRelease = (String) config.get("enableKeyRelease");
				String affirmation = (String) config.get("backup.keycert.before.serving");
				String releaseKeys = (String) replicationConfig.get("backup.ReleaseKeys");
				if (affirmation == null) {
					affirmation = "true";
				} else if (affirmation.equalsIgnoreCase("")) {
					affirmation = "true";
				}
				if ((enableKeyRelease != null) && (releaseKeys != null)) {
					if ((affirmation.equalsIgnoreCase("true")) && (enableKeyRelease.equalsIgnoreCase("true")) && (releaseKeys.equalsIgnoreCase("restore"))) {
						debug.trace("replication", className, methodName, "keys are set to be released after restore.");
						debug.trace("replication", className, methodName, "Release the keys");
						try {
							client.releaseKeys();
							debug.trace("replication", className, methodName, "all the keys have been released.");
						} catch (KLMException e) {
							debug.trace("replication", className, methodName, "Error releasing the keys!." + e);
						}
					} else {
						debug.trace("replication", className, methodName, "Either enableKeyRelase or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
					}
				} else if (enableKeyRelease != null) {
					debug.trace("replication", className, methodName, "backup.ReleaseKeys was null.");
				} else {
					debug.trace("replication", className, methodName, "enableKeyRelease was null.");
				}
			} catch (KLMException e) {
				debug.trace("replication", className, methodName, "Exception when reading backup.ReleaseKeys from replication config file.", e);
			}

    		try {
    		    sslTransport.close();
    		    debug.trace("replication", className, methodName, "Connection to clone closed.");
    		} catch(IOException e) {
    		    auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port, e);
    			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port, e);
    			debug.trace("replication", className, methodName, "IOException when closing connection with clone.", e);
    		}
    		debug.exit("replication", className, methodName);
    		auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port);
    		auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port);
    		return REP_SUCCESS;
    	} else {
    		auditObject.auditFailure_ResourceMng(this, "execute","replicateClone()." + resource.getFormattedString("CTGKM2237E", (String)null), sslSocket.getInetAddress().getHostAddress());
    		auditObject.auditFailure_Replication_ResourceMng(this, "execute","replicateClone()." + resource.getFormattedString("CTGKM2237E", (String)null), sslSocket.getInetAddress().getHostAddress());
    		debug.trace("replication", className, methodName, "Clone replication response failed validation. Clone IP: " + sslSocket.getInetAddress().getHostAddress());
    		// Close the connection to the clone, then return an error to the calling method.
    		try {
    		    sslTransport.close();
    		    debug.trace("replication", className, methodName, "Connection to clone closed.");
    		} catch(IOException e) {
    		    auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port, e);
    			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", (String)null), ip_and_port, e);
    			debug.trace("replication", className, methodName, "IOException when closing connection with clone.", e);
    		}
    		debug.exit("replication", className, methodName);
    		return REP_BACKUP_FAILED;
    	}
	}

	/**
	 * Used on error paths so a failing close is only traced and does not replace the error code
	 * the caller is about to return.
	 */
	private void closeTransport(ReplicationSSLTransport sslTransport, String methodName) {
		try {
			sslTransport.close();
		} catch (IOException e) {
			debug.trace("replication", REPBKPDAEMONCLASS, methodName, "IOException when closing connection with clone.", e);
		}
	}

	/**
	 * Must be called before a CLI replicationNow(true). The values are static and persist, and
	 * replicationNow checks CLI_isSingleReplication on every call, including scheduled ones.
	 */
	public void InitializeReplicationNowCLI(boolean isSingleReplication, String replicationNowIp, int replicationNowPort) {
		CLI_isSingleReplication = isSingleReplication;
		CLI_ReplicationNowIP = replicationNowIp;
		CLI_ReplicationNowPort = replicationNowPort;
	}
	
	/**
	 * Appends one triple to the static list. For example, host "cloneA", port 1111 and result -2
	 * add three entries in that order, and the Integer parameters autobox the int arguments.
	 */
	private void AddReplicationNowCLIResult(String replicationNowIp, Integer replicationNowPort, Integer replicationStatus) {
		debug.trace("replication", REPBKPDAEMONCLASS, "replicationNow()", "Write to CLI_ReplicationSuccessStatus");
		CLI_ReplicationSuccessStatus.add(replicationNowIp);
		CLI_ReplicationSuccessStatus.add(replicationNowPort);
		CLI_ReplicationSuccessStatus.add(replicationStatus);
	}
	
	/**
	 * Returns the static list itself, so the caller sees later appends and the clear at the next
	 * CLI run.
	 */
	public ArrayList<Object> getReplicationNowCLIResults() {
		return CLI_ReplicationSuccessStatus;
	}
	
	/**
	 * Creates the instance reflectively, which needs a public no-argument constructor. The three
	 * reflection failures are wrapped in KLMException. The name matters only on the first
	 * successful call, after which the stored instance is returned.
	 */
	public static ReplicationBackupDaemon getInstance(String className) throws KLMException {
		if (RBDInstance == null) {
			try {
				RBDInstance = (ReplicationBackupDaemon)Class.forName(className).newInstance();
			} catch (ClassNotFoundException e) {
				throw new KLMException(e);
			} catch (InstantiationException e) {
				throw new KLMException(e);
			} catch (IllegalAccessException e) {
				throw new KLMException(e);
			}
		}
		return RBDInstance;
	}
	
	/**
	 * Uses this class's own name, so the first call made through it fixes the singleton as a plain
	 * ReplicationBackupDaemon.
	 */
	public static ReplicationBackupDaemon getInstance() throws KLMException {
		return getInstance(REPBKPDAEMONCLASS);
	}
}
