/*
 * Creates one backup archive at a time from the configuration files, the keystore file and, unless
 * disabled, a database backup, and writes them into a password-protected jar with a manifest
 * describing each item. backup is the only public entry point that does work: it claims the
 * singleton under BACKUP_RESTORE_LOCK, then runs initialize, the collectors, createManifest via
 * createBackupJar, and finally cleanup. The instance fields hold the state of the current run and
 * are cleared by cleanup, so a single instance serves successive runs. Replication backups use
 * their own file name and prune old replication archives in the target folder before the new one
 * is written.
 */
package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.CannotUpdateLastBackupInfoException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.FileUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMBackupFileItem;
import com.ibm.tklm.common.vobjects.KLMBackupItem;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Only one instance exists, created lazily by getInstance. isRunning, progress and result let
 * callers poll a run that another thread started.
 */
public class BackupHandler {

	/**
	 * Refreshed from BackupRestoreUtils on every initialize; createManifest and cleanup both read
	 * it, so it must be set before either runs.
	 */
	private boolean disableDatabaseBackup = false;

	private static final String CLASS_NAME = BackupHandler.class.getName();

	/**
	 * Leading part of the standard archive name and of the tail of replication archive names;
	 * CheckBackupFileNum and getLastUpdatedFile rebuild names from it.
	 */
	public static final String BACKUP_FILENAME_PREFFIX = "sklm_v";

	public static final String BACKUP_FILENAME_SUFFIX = "backup";

	/**
	 * Eighteen characters including the following underscore, which is why the replication
	 * timestamp is read with substring(18, 32).
	 */
	public static final String REPLICATION_BACKUP_FILENAME_PREFFIX = "replicationBackup";

	private static final String BACKUP_FILENAME_EXTENSION = ".jar";
	
	/**
	 * Pattern for the timestamp stored in backupInfo, always formatted in GMT by initialize.
	 */
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ";
	
	/**
	 * Used when the caller gives no description or it becomes null after checkManifestAttribute.
	 */
	private static final String DEFAULT_DESCRIPTION = new PropertyResource().getOemString("default_backup_description");

	private static KMSDebug debug = KMSDebug.getDebug();

	private static BackupHandler theInstance = null;

	/**
	 * Working directory for the run, created in initialize and deleted in cleanup.
	 */
	private File tempDirFile = null;

	private String backupRootDir = null;

	/**
	 * Archive name without the .jar extension; replaced after initialize for replication runs.
	 */
	private String backupFileName = null;

	/**
	 * Full path of the archive, exposed by getBackupFilePath and written into the manifest as
	 * FILE-PATH.
	 */
	private String backupFilePath = null;

	private Date startTimestamp = null;

	/**
	 * Metadata of the run that is being built; the collectors add their items to it and
	 * createManifest reads them back.
	 */
	private KLMBackup backupInfo = null;

	/**
	 * Copied from the password argument of backup and passed to JarFileUtils.write; null when no
	 * password was given.
	 */
	private char[] passwordChars = null;

	private Boolean replica = false;

	private String description = BackupHandler.DEFAULT_DESCRIPTION;	

	private String backupId = null;

	private String databaseBackupDirectory = null;

	/**
	 * Guarded by this instance's monitor; set in backup and cleared in the finally block even if
	 * cleanup fails.
	 */
	private boolean isRunning = false;

	/**
	 * Ordinal of BackupService.BACKUP_PROGRESS, advanced stage by stage in backup and returned to
	 * IDLE by cleanup.
	 */
	private int progress = BackupService.BACKUP_PROGRESS.IDLE.ordinal();

	/**
	 * Minus one while a run is active or before any run; otherwise an ordinal of
	 * BackupService.RESULT.
	 */
	private int result = -1;
	
	/**
	 * Shared by all callers; reloaded by each getInstance call and read by CheckBackupFileNum for
	 * replication.MaxBackupNum.
	 */
	static ReplicationConfig replicationConfig = null;
	
	private static PropertyResource resource = null;
	
	static {
		// Message bundle fixed to the US locale so that traced messages do not depend on the
		// server locale.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}
	
	/**
	 * backup synchronizes on this string constant before it checks the restore and backup running
	 * flags, so those checks and the claiming of the instance happen as one step.
	 */
	protected static final String BACKUP_RESTORE_LOCK = "BACKUP_RESTORE_LOCK";
	
	/**
	 * Retrieve the singleton instance of BackupHandler.
	 */
	public static synchronized BackupHandler getInstance() {
		// For backup replication initialize the replication configuration
		try {
			// The replication configuration is re-read on every call, not only when the instance
			// is first created.
			replicationConfig = ReplicationConfig.getInstance();
			if (null != replicationConfig ){
				replicationConfig.init();
			}
		} catch (KLMException e) {
			// A configuration failure is only printed; the singleton is still created and
			// returned.
			e.printStackTrace();
		}
		
		if (theInstance == null) {
			theInstance = new BackupHandler();
		}
		return theInstance;
	}

	private BackupHandler() {
	}

	/**
	 * Prepares the per-run state in a fixed order: startTimestamp is needed by
	 * createBackupFileName, and backupFileName is needed by createTempDir. It then fills
	 * backupInfo with product, platform, creator, encryption algorithm and database instance data.
	 */
	private void initialize() throws KLMException, IOException {
		this.startTimestamp = new Date();

		// A null result from the resolver means no usable backup directory, and the run stops with
		// CTGKM0901E before any file is created.
		if (null == (this.backupRootDir = BackupRestoreUtils.resolveBackupDirectory(this.backupRootDir))) {
			String key = "CTGKM0901E";
			Object[] params = { this.backupRootDir };
			PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");
			resource.setLocale(Locale.US);
			
		
			debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(key, params));
			throw new KLMException(key, params);
		}
		this.databaseBackupDirectory = BackupRestoreUtils.resolveDatabaseBackupDirectoryPath(this.databaseBackupDirectory);
		this.backupFileName = createBackupFileName();
		// Called while backupRootDir may still end in a separator, because removeEndingSlash runs
		// only afterwards.
		this.tempDirFile = createTempDir();
		this.backupInfo = new KLMBackup();
		this.backupRootDir = removeEndingSlash(this.backupRootDir);
		// For a root of "/b/" and a name N, removeEndingSlash first gives "/b", so the path
		// becomes "/b/N.jar".
		this.backupFilePath = new File(this.backupRootDir, this.backupFileName + BACKUP_FILENAME_EXTENSION).toString();
		this.backupInfo.setBackupFilePath(this.backupFilePath);

		this.backupInfo.setProductVersion("2.5.0.1 201402040817");
		this.backupInfo.setSourceOSType(BackupRestoreUtils.getOS());
		this.backupInfo.setSourceOSDescription(BackupRestoreUtils.getOSDetails());
		// The timestamp in the archive metadata is in GMT, while createBackupFileName formats the
		// same instant with the default time zone.
		String timestamp = BackupRestoreUtils.getFormattedTimestamp(DATE_FORMAT, this.startTimestamp, TimeZone.getTimeZone("GMT"));
		this.backupInfo.setTimestamp(timestamp);
		String sklmHome = BackupRestoreUtils.getConfigLocation();
		this.backupInfo.setProductHomeDir(sklmHome);
		String creator = TKLMUtil.getCallerId();
		this.backupInfo.setCreatedBy(creator);

		// A default that is kept unless the configuration file has a non-null
		// tklm.encryption.pbe.algorithm entry.
		String algorithm = "PBEWithMD5AndTripleDES";
		try {
			String configFileName = TKLMUtil.getConfigFile();
			// Load the encryption algorithm first
			Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
			config.init(configFileName);
			Object configuredAlgorithm = config.get("tklm.encryption.pbe.algorithm");
			if (null != configuredAlgorithm) {
				algorithm = (String) configuredAlgorithm;
			}
		} catch (Exception e) {
			// Any failure while reading the configuration is traced and the default algorithm is
			// kept, so it never stops the backup.
			debug.trace("klmapi", CLASS_NAME, "initialize",
					"failed to get encryption algorithm from config file, use default algorithm.");
		}
		this.backupInfo.setPBEAlgorithm(algorithm);

		// For replication backup, store the local DB2 instance
		// Get the local DB2 instance. Note if the instance info cannot be determine, the following method will return null.
		String localDB2Instance = getDB2Instance();
	
		if (localDB2Instance != null){
			debug.trace("replication", CLASS_NAME, "initialize", "Setting local DB2 instance in backup to: " + localDB2Instance);
			backupInfo.setDB2Instance(localDB2Instance);
		}
		else{
			// There is no instance information, set the instance name to "null" 
			debug.trace("replication", CLASS_NAME, "initialize", "Setting local DB2 instance in backup to: " + "\"null\"");
			// The literal text "null" is stored rather than a null value, so the DB2INSTANCE
			// manifest attribute always has a value.
			backupInfo.setDB2Instance("null");
		}

		// Read last, so a failure earlier in initialize leaves the value from the previous run.
		this.disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();
	}

	/**
	 * Builds a location from TKLM_DB_HOME and TKLM_DB_ADMIN in the properties returned by
	 * TKLMUtil.getTipProperties. It returns null if the properties cannot be read or if either
	 * value is missing or empty.
	 */
	public static String getDB2Instance(){
		debug.entry("replication", CLASS_NAME, "getDB2Instance");
		
		// Read the instance from the tip.properties file.
		debug.trace("replication", CLASS_NAME, "getDB2Instance", "Reading tip.properties for DB2 instance.");
		Properties tipProperties = null;
		
		try {
			// Get the TKLM DB home location.
			tipProperties = TKLMUtil.getTipProperties();
		} catch (Exception e) {
			debug.trace("replication", CLASS_NAME, "getDB2Instance", "Error reading tip.properties for DB2 instance.",e);
			return null;
		}
		
		String DB2InstancePath = tipProperties.getProperty("TKLM_DB_HOME"); // retrieve from tip.properties
		String DB2InstanceName = tipProperties.getProperty("TKLM_DB_ADMIN"); // retrieve from tip.properties
		debug.trace("replication", CLASS_NAME, "getDB2Instance", "TKLM_DB_HOME is: " + DB2InstancePath);
		debug.trace("replication", CLASS_NAME, "getDB2Instance", "TKLM_DB_ADMIN is: " + DB2InstanceName);
		if (isEmptyString(DB2InstancePath) || isEmptyString(DB2InstanceName)){
			debug.exit("replication", CLASS_NAME, "getDB2Instance");
			return null;
		}
		debug.trace("replication", CLASS_NAME, "getDB2Instance", "TKLM_DB_HOME and TKLM_DB_ADMIN are not empty.");
		debug.exit("replication", CLASS_NAME, "getDB2Instance");
		// With TKLM_DB_HOME "/h" and TKLM_DB_ADMIN "a" the result is "/h/a"; a forward slash is
		// used on every platform.
		return DB2InstancePath + "/" + DB2InstanceName;
	}
	
	// Performs checks for an empty string on the given parameter.
	private static boolean isEmptyString(String s){
		if (s == null){
			return true;
		}
		else if (s.equalsIgnoreCase(""))
			return true;
		else
			return false;
	}
	
	public synchronized boolean isRunning() {
		return this.isRunning;
	}

	public synchronized int getProgress() {
		return this.progress;
	}

	/**
	 * The argument is ignored; the result of the last or current run is returned whatever is
	 * passed.
	 */
	public synchronized int getResult(String arg0) {
		return this.result;
	}

	/**
	 * Not synchronized; after cleanup it still returns the path of the last run, because cleanup
	 * does not reset this field.
	 */
	public String getBackupFilePath() {
		return this.backupFilePath;
	}

	/**
	 * Runs a full backup synchronously and returns the RESULT ordinal. A restore or another backup
	 * in progress leads to a warning exception. If a database backup was started and the run
	 * fails, the last backup date is reset to its earlier value. Cleanup, releasing the write lock
	 * and timing are done in finally on every path.
	 */
	public int backup(String backupId, String description, String backupRootDir, String databaseBackupDirectory, String password, Boolean replica) throws KLMException {
		Date backupStartTimestamp = new Date();
		Object args[] = { backupId, description, backupRootDir };
		debug.entry("klmapi", CLASS_NAME, "backup", args);

		// Acquire the backupRestore lock to ensure that we don't run two or more
		// backup/restore requests simultaneously
		synchronized(BackupHandler.BACKUP_RESTORE_LOCK){
			
			// Checked inside the shared lock so a restore cannot start between this check and
			// setting isRunning.
			if (RestoreHandler.getInstance().isRunning()) {
				String key = "CTGKM0903W";
				Object[] params = null;
				debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(key, params));
				throw new KLMException(key, params);
			}

			// default indicator
			if(replica == null)
				replica = false;			

			// A null replica argument has already been turned into false, so the later if
			// (replica) cannot unbox a null.
			synchronized (this) {
				if (isRunning()) {
					String key = "CTGKM0904W";
					Object[] params = null;
					debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(key, params));
					throw new KLMException(key, params);
				}
				// The caller's values replace those of the previous run; cleanup does not reset
				// passwordChars, replica or databaseBackupDirectory, so these assignments are what
				// refreshes them.
				this.backupId = backupId;
				this.description = description;
				this.backupRootDir = backupRootDir;
				this.databaseBackupDirectory = databaseBackupDirectory;
				this.replica = replica;

				if (null != password) {
					this.passwordChars = password.toCharArray();
				} else {
					this.passwordChars = null;
				}
				this.isRunning = true;
				// Resets the result so that pollers do not see the previous run's outcome during
				// this run.
				this.result = -1;
			}
		}	

		DataStoreLocal dataStore = BackupRestoreUtils.getDataStore();
		// Captured before any change so the catch block can put the old date back.
		Date lastBackupDate = dataStore.getLastBackupDate();
		// Becomes true only after updateLastBackupDate has succeeded, so the rollback runs only
		// when the date was actually changed.
		boolean dbBackupStarted = false;
		debug.trace("KLMLOCKS", CLASS_NAME, "backup", "acquire backupRestoreWriteLock lock");
		
		try {
			// Acquire the backupRestoreWriteLock to ensure that we don't run two independent backups
			// or backup/restore requests simultaneously
			KLMLock.backupRestoreWriteLock.tryLock();
			// Each progress value is set before its stage starts, so getProgress shows the stage
			// in progress, not the last one finished.
			this.progress = BackupService.BACKUP_PROGRESS.INITIALIZE.ordinal();
			initialize();
			this.progress = BackupService.BACKUP_PROGRESS.BACKUP_CONFIG_FILES.ordinal();
			Collection<KLMBackupFileItem> configFileItems = null;	// collection of configuration files
			
			// separate method for replication
			if (replica)
			{
				configFileItems = backupReplicationConfigurationFiles();
				// Replaces the name chosen in initialize; the temp directory keeps the earlier
				// name because it was already created.
				this.backupFileName = createReplicationBackupFileName();
				
				// check the number of the backup files
				debug.trace("KLMLOCKS", CLASS_NAME, "backup", "calling method to check the number of the backup files. ");
				// Old replication archives are pruned before the new path is built, so the new
				// archive is not counted.
				CheckBackupFileNum(this.backupRootDir);
				
				// Rebuilt because backupFilePath and backupInfo still hold the standard name set
				// by initialize.
				this.backupFilePath = new File(this.backupRootDir, this.backupFileName + BACKUP_FILENAME_EXTENSION).toString();
				this.backupInfo.setBackupFilePath(this.backupFilePath);
			}
			// full backup
			else
			{
				configFileItems = backupConfigurationFiles();
			}
			this.backupInfo.setConfigFileItems(configFileItems);
			this.progress = BackupService.BACKUP_PROGRESS.BACKUP_KEYSTORES.ordinal();
			Collection<KLMBackupItem> keystoreItems = backupKeystores();
			this.backupInfo.setKeystoreItems(keystoreItems);
			this.progress = BackupService.BACKUP_PROGRESS.BACKUP_DATABASE.ordinal();
			
			// Check if a database backup should be performed
			if (disableDatabaseBackup) {
				// Set No Database Backup file item
				this.backupInfo.setDatabaseMetaDataItem(null);
				debug.trace("klmapi", CLASS_NAME, "backup", "-> Database backup disabled");
			} else {
				// Set the backup date before performing any actual database backup related work
				dataStore.updateLastBackupDate(new Date());
				dbBackupStarted = true;
				KLMBackupDatabaseItem databaseMetaDataItem = backupDatabase();
				this.backupInfo.setDatabaseMetaDataItem(databaseMetaDataItem);
			}

			this.progress = BackupService.BACKUP_PROGRESS.CREATE_BACKUP_JAR.ordinal();

			// Must come after all collectors, because createManifest reads every item that they
			// stored in backupInfo.
			createBackupJar();
			// Only reached when the jar was written; the backup directory property is then
			// recorded only if the root directory exists.
			this.result = BackupService.RESULT.SUCCESS.ordinal();

			File backupRootDirFile = null;
			if (this.backupRootDir != null) {
				backupRootDirFile = new File(this.backupRootDir);
			}

			if ((backupRootDirFile != null) && backupRootDirFile.exists()) {
				BackupRestoreUtils.updateBackupDirProperty(this.backupRootDir);
			}

		} catch (Throwable t) {
			// If the old date cannot be restored, the rollback exception replaces the original
			// failure and the result is FAILURE.
			if (dbBackupStarted) {
				try {
					// restore the previous last backup date
					dataStore.updateLastBackupDate(lastBackupDate);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "backup", "unable to rollback previous lastbackupdate = "
							+ lastBackupDate);
					this.result = BackupService.RESULT.FAILURE.ordinal();
					throw e;
				}
			}
			// This failure type sets its own result and is not rethrown, so backup returns
			// WRITE_LASTBACKUPINFO_FAILED instead of throwing.
			if (t instanceof CannotUpdateLastBackupInfoException) {
				this.result = BackupService.RESULT.WRITE_LASTBACKUPINFO_FAILED.ordinal();
				debug.trace("klmapi", CLASS_NAME, "backup", "Cannot write the information about last successful backup. Exception=", t);
			}
			else {
				this.result = BackupService.RESULT.FAILURE.ordinal();
				// A KLMException propagates unchanged; any other Throwable is wrapped as
				// CTGKM0905E with the archive path and the message.
				if(t instanceof KLMException){
					throw (KLMException)t;
				}
				String key = "CTGKM0905E";
				Object[] params = { this.backupInfo.getBackupFilePath(), t.getMessage() };
				debug.trace("klmapi", CLASS_NAME, "backup", t);
				debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(key, params));
				throw new KLMException(key, params);
			}
		} finally {
			// Runs after the catch block has set result, so cleanup can tell a FAILURE and delete
			// the partial archive.
			synchronized (this) {
				try {
					this.progress = BackupService.BACKUP_PROGRESS.CLEANUP.ordinal();
					cleanup();
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// In an inner finally so a cleanup error cannot leave the handler marked as
					// running and block every later backup.
					this.isRunning = false;
					this.progress = BackupService.BACKUP_PROGRESS.COMPLETED.ordinal();
				}
			}
		
			debug.trace("KLMLOCKS", CLASS_NAME, "backup", "release backupRestoreWriteLock lock");
			// Released after cleanup and on every path, including early failures in initialize.
			KLMLock.backupRestoreWriteLock.unlock();

			Date backupEndTimestamp = new Date();
			
			debug.trace("klmapi", CLASS_NAME, "backup", "Total time: {0} seconds",
					new Object[] { Double.valueOf((backupEndTimestamp.getTime() - backupStartTimestamp.getTime()) / 1000.0) });
			debug.exit("klmapi", CLASS_NAME, "backup", this.result);
		}
		return this.result;
	}

	/**
	 * Lists the config folder under the configuration location with TklmConfigFileNameFilter and
	 * makes one CONFIG item per matching file. A path that cannot be made canonical is printed and
	 * the item is still added without a path.
	 */
	private Collection<KLMBackupFileItem> backupConfigurationFiles() throws KLMException {
		String configFilesPathname = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		File[] configFiles = new File(configFilesPathname).listFiles(new TklmConfigFileNameFilter());
		Collection<KLMBackupFileItem> backupItems = new ArrayList<KLMBackupFileItem>(configFiles.length);
		for (File configFile : configFiles) {
			KLMBackupFileItem kbfi = new KLMBackupFileItem();
			try {
				kbfi.setOriginalFilePath(configFile.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// For "a.xml" the entry name is "CONFIG-" plus a random UUID, "_" and "a.xml"; the
			// UUID keeps names unique inside the jar.
			kbfi.setJarEntryName(KLMBackupItem.ITEM_TYPE.CONFIG.name() + "-" + (UUID.randomUUID() + "_" + configFile.getName()));
			kbfi.setItemType(KLMBackupItem.ITEM_TYPE.CONFIG);
			backupItems.add(kbfi);
		}
		return backupItems;
	}	
	
	
	
	/**
	 * Used for creating a replication backup file.
	 * Collects the configuration files, excluding the replication config file.
	 * @return Collection of KLMBackupFileItems for the configuration files.
	 * @throws KLMException
	 */
	private Collection<KLMBackupFileItem> backupReplicationConfigurationFiles() throws KLMException {
		// Same as backupConfigurationFiles, except that the file with the same name as the
		// replication configuration file is skipped.
		String configFilesPathname = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		File[] configFiles = new File(configFilesPathname).listFiles(new TklmConfigFileNameFilter());
		Collection<KLMBackupFileItem> backupItems = new ArrayList<KLMBackupFileItem>(configFiles.length);
		
		// exclude the replication.config from the backup and restore. 
		String replicationConfigFileName = new File(TKLMUtil.getReplicationConfigFile()).getName();
			
		// The comparison uses only the file name, so any config file with that name is left out.
		for (File configFile : configFiles) {
			//ignore replication.config file in backup and restore of replication backups.
			if (!replicationConfigFileName.equals(configFile.getName())) {
				KLMBackupFileItem kbfi = new KLMBackupFileItem();
				try {
					kbfi.setOriginalFilePath(configFile.getCanonicalPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				kbfi.setJarEntryName(KLMBackupItem.ITEM_TYPE.CONFIG.name() + "-" + (UUID.randomUUID() + "_" + configFile.getName()));
				kbfi.setItemType(KLMBackupItem.ITEM_TYPE.CONFIG);
				backupItems.add(kbfi);
			}
		}
		
		return backupItems;
	}
	
	/**
	 * Delegates the database backup to the data store with the directory resolved in initialize,
	 * then names its jar entry.
	 */
	private KLMBackupDatabaseItem backupDatabase() throws KLMException {
		
		KLMBackupDatabaseItem databaseBackupItem = new KLMBackupDatabaseItem();
				
		databaseBackupItem = BackupRestoreUtils.getDataStore().backup(this.databaseBackupDirectory);

		// With an accessible local file "x.bak" the entry is "META_DATA_x.bak"; otherwise the
		// backup timestamp follows "META_DATA_".
		String entry = KLMBackupItem.ITEM_TYPE.META_DATA + "_";
		if (databaseBackupItem.isLocalBackupFilePathAccessible()) {
			String databaseBackupFilePath = databaseBackupItem.getBackupFilePath();
			File databaseBackupFile = new File(databaseBackupFilePath);
			entry = entry + databaseBackupFile.getName();
		} else {
			entry = entry + databaseBackupItem.getBackupTimestamp();
		}

		databaseBackupItem.setJarEntryName(entry);
		databaseBackupItem.setItemType(KLMBackupItem.ITEM_TYPE.META_DATA);
		return databaseBackupItem;
	}

	/**
	 * Looks only for the keystore file under the keystore folder of the product home recorded in
	 * backupInfo; if it does not exist the returned list is empty.
	 */
	private Collection<KLMBackupItem> backupKeystores() throws KLMException {
		Collection<KLMBackupItem> keystoreItems = new ArrayList<KLMBackupItem>();
		String productHomeDir = this.backupInfo.getProductHomeDir();
		String keystorePathname = productHomeDir + File.separator + "keystore" + File.separator
				+ "tklmKeystore.jceks";
		KLMBackupFileItem kbfi = new KLMBackupFileItem();
		kbfi.setOriginalFilePath(keystorePathname);
		File keystoreFile = new File(keystorePathname);
		if (keystoreFile.exists()) {
			// The name contains "!INTERNAL", which createManifest detects to add the EXTRA_ATTR
			// attribute.
			kbfi.setJarEntryName(KLMBackupItem.ITEM_TYPE.KEYSTORE + "!" + "INTERNAL" + "-"
					+ UUID.randomUUID() + "_" + keystoreFile.getName());
			kbfi.setItemType(KLMBackupItem.ITEM_TYPE.KEYSTORE);
			keystoreItems.add(kbfi);
		}

		return keystoreItems;
	}

	/**
	 * The name holds the start time in the default time zone with its offset, from the pattern
	 * yyyyMMddHHmmssZ, and has no extension yet.
	 */
	private String createBackupFileName() throws KLMException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
		String timestamp = sdf.format(startTimestamp);
		
		return BACKUP_FILENAME_PREFFIX + "2.5.0.1" + "_" + timestamp + "_" + BACKUP_FILENAME_SUFFIX;
	}
	
	private String createReplicationBackupFileName() throws KLMException {
		debug.entry("replication",
				CLASS_NAME,
				"createReplicationBackupFileName");
		
		// Takes a new start time, so the replication name can differ from the one initialize
		// derived.
		startTimestamp = new Date();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Fourteen digits in GMT, placed right after the 18-character prefix; other methods read
		// them back with substring(18, 32).
		sdf.setTimeZone(TimeZone.getTimeZone("GMT:00"));
		
		String timestamp = sdf.format(startTimestamp);
		String productVersion = "2.5.0.1";
		debug.trace("replication",
				CLASS_NAME,
				"createReplicationBackupFileName",
				"Creating file name for the replication backup file.");
		
		// The result is "replicationBackup_", the 14 digits, "_" and BACKUP_FILENAME_PREFFIX with
		// the version; the first 32 characters end with the timestamp.
		String replicationFileName = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + timestamp + "_" + 
				BACKUP_FILENAME_PREFFIX + productVersion;
		
		
		debug.exit("replication", CLASS_NAME, "createReplicationBackupFileName");
		
		return replicationFileName;
	}

	/**
	 * The manifest must be built first, since it reads file sizes and dates from the source files
	 * that JarFileUtils.write then packs.
	 */
	private void createBackupJar() throws IOException, KLMException {
		Manifest manifest = createManifest();

		JarFileUtils.write(this.backupInfo, manifest, this.passwordChars, this.tempDirFile);
	}

	/**
	 * Builds the jar manifest: main attributes from backupInfo, one named section per file item,
	 * and one for the database item when database backup is enabled.
	 */
	private Manifest createManifest() throws IOException, KLMException {
		Collection allFileItems = this.backupInfo.getAllFileItems();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		Map<String, Attributes> entryAttributesMap = manifest.getEntries();

		// Add the manifest version attribute
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");

		// Add the content type attribute
		mainAttributes.put(Attributes.Name.CONTENT_TYPE, "TKLM BACKUP");

		// Add the archive description to the manifest
		description = checkManifestAttribute(description);
		
		// The description is normalized first, and only a null result falls back to the default.
		if (description == null){
			description = DEFAULT_DESCRIPTION;
		}	

		mainAttributes.put(new Attributes.Name("DESCRIPTION"), this.description);
		mainAttributes.put(new Attributes.Name("FILE-PATH"), this.backupInfo.getBackupFilePath());
		mainAttributes.put(new Attributes.Name("PRODUCT-VERSION"), this.backupInfo.getProductVersion());
		mainAttributes.put(new Attributes.Name("SOURCE-OS-DESCRIPTION"), this.backupInfo.getSourceOSDescription());
		mainAttributes.put(new Attributes.Name("SOURCE-OS-TYPE"), this.backupInfo.getSourceOSType());
		mainAttributes.put(new Attributes.Name("BACKUP_TIMESTAMP"), this.backupInfo.getTimestamp());

		mainAttributes.put(new Attributes.Name("BACKUP-VERSION"), this.backupInfo.getBackupVersion());
		mainAttributes.put(new Attributes.Name("PRODUCT-HOME"), this.backupInfo.getProductHomeDir());
		mainAttributes.put(new Attributes.Name("CREATED-BY"), this.backupInfo.getCreatedBy());
		mainAttributes.put(new Attributes.Name("PBE_ALGORITHM"), this.backupInfo.getPBEAlgorithm());
		mainAttributes.put(new Attributes.Name("DB2INSTANCE"), this.backupInfo.getDB2Instance());

		// Assumes every item from getAllFileItems is a KLMBackupFileItem; the cast is not checked
		// until each element is read.
		for (KLMBackupFileItem kbfi : (Collection<KLMBackupFileItem>) allFileItems) { // For each item in the
														// backup collection.
			String originalFilePathname = kbfi.getOriginalFilePath();
			File originalFile = new File(originalFilePathname);
			Attributes entryAttributes = new Attributes();
			// A missing file gives a size of 0 and a date from time 0, since File.length and
			// lastModified return 0 for it.
			entryAttributes.put(new Attributes.Name("FILE-SIZE"), String.valueOf(originalFile.length()));
			entryAttributes.put(new Attributes.Name("FILE-DATE"), new Date(originalFile.lastModified()).toString());
			entryAttributes.put(new Attributes.Name("ORIGINAL-FILE-PATH"), originalFilePathname);
			entryAttributes.put(new Attributes.Name("BACKUP-TYPE"), kbfi.getBackupType().name());
			entryAttributes.put(new Attributes.Name("ITEM-TYPE"), kbfi.getItemType().name());

			String jarEntryName = kbfi.getJarEntryName();
			// A greater-than-zero test: the marker must follow at least one character, as in the
			// keystore entry names.
			if (jarEntryName.indexOf("!INTERNAL") > 0) {
				entryAttributes.put(new Attributes.Name("EXTRA_ATTR"), "INTERNAL");
			}
			entryAttributesMap.put(kbfi.getJarEntryName(), entryAttributes);

		}

		// Avoid trying to create a manifest entry for the database backup file
		// if a database backup is not required.
		if (!disableDatabaseBackup) {
			// Read only when database backup is enabled, because that is when backup stored a
			// database item.
			KLMBackupDatabaseItem kbdi = this.backupInfo.getDatabaseMetaDataItem();
			Attributes additionalAttributes = new Attributes();			
			String timestamp = kbdi.getBackupTimestamp();
			additionalAttributes.put(new Attributes.Name("TIMESTAMP"), timestamp);
			String databaseBackupDirectory = kbdi.getBackupDirectoryPath();
			additionalAttributes.put(new Attributes.Name("BACKUP_DIRECTORY"), databaseBackupDirectory);
			String rolllforwardStopTime = kbdi.getRollforwardStopTime();
			additionalAttributes.put(new Attributes.Name("ROLLFORWARD_STOPTIME"), rolllforwardStopTime);
			
			// Size, date and path are added only for a local file that exists; otherwise only the
			// timestamp, directory and type data describe it.
			if (kbdi.isLocalBackupFilePathAccessible()) {
				String databaseBackupFilePathname = kbdi.getBackupFilePath();
				File databaseBackupFile = new File(databaseBackupFilePathname);
				if (databaseBackupFile.exists()) {
					additionalAttributes.put(new Attributes.Name("FILE-SIZE"), String.valueOf(databaseBackupFile.length()));
					additionalAttributes.put(new Attributes.Name("FILE-DATE"), new Date(databaseBackupFile.lastModified()).toString());
					additionalAttributes.put(new Attributes.Name("ORIGINAL-FILE-PATH"), databaseBackupFilePathname);
				}
			}
			additionalAttributes.put(new Attributes.Name("DBTYPE"), kbdi.getDatabaseType().name());
			additionalAttributes.put(new Attributes.Name("DBVERSION"), kbdi.getDBVersion());
			additionalAttributes.put(new Attributes.Name("BACKUP-TYPE"), kbdi.getBackupType().name());
			additionalAttributes.put(new Attributes.Name("ITEM-TYPE"), kbdi.getItemType().name());
			entryAttributesMap.put(kbdi.getJarEntryName(), additionalAttributes);
		} else {
			debug.trace("klmapi", CLASS_NAME, "backupKeystores", "-> NOT performing backup on database because disableDatabaseBackup was true");
		}

		return manifest;
	}
	
	// Replaces line breaks with spaces and trims the result.
	private String checkManifestAttribute(String item){
	
		// A null description is returned unchanged so that createManifest can substitute the
		// default.
		if (item == null){
			return item;
		}
		
		char itemChars[] = item.toCharArray();

		StringBuffer nameBuffer = new StringBuffer(description.length());
		for (char aChar : itemChars){
			// Only line feeds become spaces; for "a\nb\n" the loop gives "a b " and trim returns
			// "a b".
			if (aChar == '\n'){
				nameBuffer.append(" ");
				continue;
			}
			nameBuffer.append(aChar);
		}
		
		return nameBuffer.toString().trim();		
	}

	/**
	 * Created inside the backup root and named after backupFileName, so it must be called after
	 * both are set.
	 */
	private File createTempDir() throws KLMException {
		return BackupRestoreUtils.createTempDirectory(backupRootDir, backupFileName);
	}

	/**
	 * Deletes the temp directory, deletes the local database backup file when it is reachable, and
	 * deletes the archive when the run failed. It then resets the per-run fields so the next
	 * initialize starts from empty values.
	 */
	private void cleanup() {
		// Depending on whether the database backup was backed up to a remote
		// location or not then some cleanup will be necessary.
		File f = null;

		if (tempDirFile != null && tempDirFile.exists()) {
			FileUtil.deleteDirectory(this.tempDirFile);
		}

		// If a database backup is disabled then there is no work in cleaning up
		// anything up.
		if (disableDatabaseBackup) {
			debug.trace("klmapi", CLASS_NAME, "cleanup", "-> Not cleaning up databaseMetaDataItem because disableDatabaseBackup was true");
		} else if (backupInfo != null) {
			// The archive has already been written by now, so the separate local database backup
			// file is removed.
			KLMBackupDatabaseItem databaseMetaDataItem = backupInfo.getDatabaseMetaDataItem();
			if (databaseMetaDataItem != null && databaseMetaDataItem.isLocalBackupFilePathAccessible()) {
				String backupFilePath = databaseMetaDataItem.getBackupFilePath();
				f = new File(backupFilePath);

				if (f.exists()) {
					f.delete();
				}
			}
		}

		// Only FAILURE triggers removal; with WRITE_LASTBACKUPINFO_FAILED the archive that was
		// written is kept.
		if (this.result == BackupService.RESULT.FAILURE.ordinal() && backupInfo != null) {
			String backupFilePath = backupInfo.getBackupFilePath();
			if (backupFilePath != null) {
				f = new File(backupFilePath);
				if (f.exists()) {
					f.delete();
				}
			}
		}

		// The description is reset to a fixed literal, while backupFilePath keeps its value.
		tempDirFile = null;
		backupRootDir = null;
		startTimestamp = null;
		backupInfo = null;
		backupFileName = null;
		backupId = null;
		description = "TKLM BACKUP";	
		this.progress = BackupService.BACKUP_PROGRESS.IDLE.ordinal();
	}

	/**
	 * Accepts names ending in .properties or .xml, case-sensitively.
	 */
	private static final class TklmConfigFileNameFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			String[] configFileExtensions = new String[] { ".properties", ".xml" };
			for (String ext : configFileExtensions) {
				// The trimmed name must be longer than the extension, so "a.xml" (5 > 4) passes
				// while ".xml" alone does not.
				if (name != null && (name.trim().length() > ext.length())
						&& name.substring(name.length() - ext.length()).equals(ext)) {
					return true;
				}
			}
			return false;
		}

	}
	
    /**
     * Removes at most one trailing '\' (92) or '/' (47), so "dir//" becomes "dir/".
     */
    private String removeEndingSlash(String s) {
        int i = s.length() - 1;
        char c = s.toCharArray()[i];
        if (c == 92 || c == 47)
            s = s.substring(0, i);
        return s;
    }
    
	/**
	 * Resolves the replication backup folder, falling back to restore under TKLM_ROOT when it is
	 * missing or not a directory. It then deletes the oldest replication archives until fewer than
	 * MaxBackupNum remain, leaving room for the archive about to be written.
	 */
	private void CheckBackupFileNum( String backupFolder)
	{
		debug.entry("replication", CLASS_NAME, "CheckBackupFileNum");
		
		/**
		 * check the backupFolder number of value; 
		 */
		if (backupFolder != null)
		{
			File backupFolderFile = new File(backupFolder);
			boolean exists = backupFolderFile.exists();
			if (exists)
			{
				if (backupFolderFile.isDirectory())
				{
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
							"replication.BackupDestDir" +" is : " + backupFolder);
				}
				else
				{
					// A path that exists but is a file is replaced by the default folder.
					backupFolder = TKLMUtil.TKLM_ROOT + "/restore/";
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
							"replication.BackupDestDir" + ". " + "Defaulting to: " + backupFolder);

				}
								
			}
			
			if (!exists)
			{
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
						"replication.BackupDestDir" + ": " + backupFolder + " in the config file does not exist.");
				backupFolder = TKLMUtil.TKLM_ROOT + "/restore/";
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
						"Defaulting to backup destination directory to: " + backupFolder);
			}
		}

		// Runs after the existence checks, so only a null argument reaches this default.
		if (backupFolder == null )
		{
			backupFolder = TKLMUtil.TKLM_ROOT + "/restore/";
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
					"replication.BackupDestDir" +" in the config file is not valid. Defaulting to: " + backupFolder);
		}
		
		// An empty path is replaced as well; new File("") would not name a usable folder.
		if (backupFolder.equalsIgnoreCase(""))
		{
			backupFolder = TKLMUtil.TKLM_ROOT + "/restore/";
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
					"replication.BackupDestDir" +" in the config file is not valid. Defaulting to: " + backupFolder);
		}	
		
		/**
		 * Read the number of the backup files from the selected folder 
		 * and compare with the MaxBackupNum from the config and delete the oldest backup files;
		 * */
		boolean checked = false;
		// do loop for deleting the oldest backup files
		while (!checked)
		{
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Checking the number of the replication backup files.");
			ArrayList<String> backupFileNames = new ArrayList<String>();
			File backupDir = new File(backupFolder); 
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The backup dir is: " + backupDir);			
			// A folder that cannot be listed ends pruning at once instead of looping.
			File files[] = backupDir.listFiles();
			if (files == null)
				break;
			
			for (int i = 0; i < files.length; i++)
			{   
				if (files[i].isFile())
				{   
					// Any file whose name starts with the prefix is counted; for
					// "replicationBackup_" plus 14 digits, characters 18 to 31 give those digits.
					String fileName = files[i].getName();
					
					// the timestamp follows "replicationBackup_" in the file name
					if (fileName.startsWith(REPLICATION_BACKUP_FILENAME_PREFFIX))
						backupFileNames.add(fileName.substring(18, 32));
				}
			}
			
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Finding the oldest backup file.");

			Calendar timestamp1 = Calendar.getInstance();
			Calendar timestamp2 = Calendar.getInstance();
			long oldestTimestamp = 0;		
			
			int num = backupFileNames.size();
			// Read the MaxBackupNum from the config.
			
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Retrieving the " + "replication.MaxBackupNum" + " from the config file.");
			
			// Re-read on every pass; values outside 2 to 10, or no value, give 10.
			int MaxBackupNum = 10;
		    String maxNumStr = null;
		    
			try {
				if (null != replicationConfig)
					maxNumStr = (String)replicationConfig.get("replication.MaxBackupNum");
			} catch (KLMException e) {
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Exception when retrieving the " + "replication.MaxBackupNum" + " from the config file", e);
			}
			// If the MaxBackupNum in the config exists, read the value. Otherwise, use the default value which is 10.
			if (maxNumStr != null)
			{
				MaxBackupNum = Integer.parseInt(maxNumStr);
				
				if (2 > MaxBackupNum || MaxBackupNum > 10)
				{
					MaxBackupNum = 10;
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "replication.MaxBackupNum" + " in the config file is not valid. Defaulting to " + 10);
				}
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "replication.MaxBackupNum" + " from the config file is: " + MaxBackupNum + ".");
			}
			else{
				MaxBackupNum = 10;
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "replication.MaxBackupNum" + " doesn't exist in replication config file. Defaulting to: " + MaxBackupNum + ".");
			}
			
			// With MaxBackupNum 10 and 10 archives present, one is deleted so that 9 remain and
			// the new one makes 10; fewer than 10 ends the loop.
			if (num > (MaxBackupNum - 1))
			{
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Found more replication backup files than specified in MaxBackupNum.");
				// The fixed-width yyyyMMddHHmmss digits are compared as numbers, so the smallest
				// number is the earliest stamp.
				oldestTimestamp = Long.valueOf(backupFileNames.get(0));
				for (int i = 1; i < backupFileNames.size(); i++) 
				{
					timestamp1.setTimeInMillis(oldestTimestamp);
					
					long stamp2 = Long.valueOf((String) backupFileNames.get(i));
					timestamp2.setTimeInMillis(stamp2);
					
					if (timestamp1.after(timestamp2)) {
						oldestTimestamp = stamp2;
					}
				}
				
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Deleting the oldest backup file.");
				// Only the first 32 characters of this rebuilt name are used for matching below.
				String backupFileToDelete = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + oldestTimestamp + "_" + BACKUP_FILENAME_PREFFIX + "2.5.0.1" + BACKUP_FILENAME_EXTENSION;
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The file found is: " + backupFileToDelete);
				if (backupFileToDelete != null)
				{	
				    File f[] = new File(backupFolder).listFiles();
				    boolean deleted = false;
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The list of files is: " + f);
					
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The list of files lenght is: " + f.length);
					
					for (int j=0 ;j < f.length; j++)
					{   
					    if (f[j].isFile())
					    {   
					    	debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The selected file name from the list of file is : " + f[j]);	
						 	String fileNm = f[j].getName();	
						 	debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The file which compares with  the old file is : " + fileNm);
						 	// Compares the first 32 characters without regard to case, so every
						 	// file with the oldest timestamp is deleted whatever its suffix.
						 	if (fileNm.regionMatches(true, 0, backupFileToDelete, 0, 32) )
						 	{   
							 	debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "the file name to be deleted " + fileNm.toString()); 
	
							 	File file = new File (backupFolder + "/" + fileNm);
							 	debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "the oldest file name to be deleted " + file); 	      
							   
								boolean success = file.delete();
								if (success)
									deleted = true;
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "the oldest file deleted."); 
			
								if (!success)
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Error! deleting of " + "the replication backup file: " + file + "failed." ); 
							 
						   }
			
					    }
					}
					// If nothing could be deleted the loop stops, so an undeletable file cannot
					// cause an endless retry.
					if (!deleted)
						checked = true;
				}
				else
				{
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "No backup file found to delete.");
					checked = true;
				}	
				
			}
			else
				checked = true;
			
		}				
		debug.exit("replication", CLASS_NAME, "CheckBackupFileNum");
		
	}

	/**
	 * Returns a File for the replication archive with the highest 14-digit timestamp in the
	 * folder, or null when none is found. The path is rebuilt from the name pattern and its
	 * existence is not checked.
	 */
	public static File getLastUpdatedFile( String backupFolder){
		debug.entry("replication", CLASS_NAME, "getLastUpdatedFile");
		
		File latestBackupFile;
		
		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
				"backupDir is: " + backupFolder);
		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
				"Checking the list of the backup files.");
		ArrayList<String> backupFileNames = new ArrayList<String>();
		File backupDir = new File(backupFolder);
		File files[] = backupDir.listFiles();
		
		for (int i = 0; i < files.length; i++)
		{   
			if (files[i].isFile())
			{   
				String fileName = files[i].getName();
				debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
						"Found file: " + fileName + ".");
				
				if (fileName.startsWith(REPLICATION_BACKUP_FILENAME_PREFFIX)){
					debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
							"File is a replication backup file. Parsing date from file.");
					// Characters 18 to 31 are the digits written by
					// createReplicationBackupFileName.
					String dateFromFile = fileName.substring(18, 32);
					debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
							"Date parsed from file is:" + dateFromFile + ".");
					backupFileNames.add(dateFromFile);
				}
			}
		}
		
		// backupFileNames holds the timestamps parsed from the replication backup file names.
		if (backupFileNames.size() == 0){
			debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
					"Could not find any replication backup files.");
			return null;
		}
		
		
		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
				"Retrieving the latest backup file.");
		Calendar timestamp1 = Calendar.getInstance();
		Calendar timestamp2 = Calendar.getInstance();
		long newestTimestamp = 0;
		long buffer = 0;
		String timeFromLatestFile = null;
		
		if (backupFileNames.size() > 0)
			newestTimestamp = Long.valueOf(backupFileNames.get(0));
		
		// With a single stamp the loop below does not run, so the result is set here.
		if (backupFileNames.size() == 1){
			debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
					"Only one backup file found, using that as latest backup file.");
			timeFromLatestFile = String.valueOf(newestTimestamp);
		}
		
		// A larger number means a later stamp; when several are present each pass leaves
		// timeFromLatestFile at the current maximum.
		for (int i=1; i<backupFileNames.size(); i++){	
			timestamp1.setTimeInMillis(newestTimestamp);
			buffer = Long.valueOf(backupFileNames.get(i));
			timestamp2.setTimeInMillis(buffer);
			
			// Case where the current buffer has a later timestamp than timestamp 1.
			if (timestamp1.before(timestamp2)){
				newestTimestamp = buffer;
				timeFromLatestFile = String.valueOf(newestTimestamp);
			}
			// Case where timestamp1 already holds the latest timestamp.
			else{
				timeFromLatestFile = String.valueOf(newestTimestamp);
			}
			
		}
		
		// The name is rebuilt with the current version suffix, so an archive made with another
		// suffix but the newest stamp gives a path that may not exist.
		String latestBackupFileName = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + timeFromLatestFile + "_" + BACKUP_FILENAME_PREFFIX + "2.5.0.1" + BACKUP_FILENAME_EXTENSION;
		if (latestBackupFileName == null){
			debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
					"Error retrieving the latest backup file!");
			return null;
		}
		// A forward slash joins folder and name on every platform.
		latestBackupFile = new File(backupFolder + "/" + latestBackupFileName);
		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
				"latestBackupFile is: " + latestBackupFile.getAbsolutePath());
		debug.exit("replication", CLASS_NAME, "getLastUpdatedFile()");
		return latestBackupFile;
	}
	
}
