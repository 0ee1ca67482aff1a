package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.FileUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMBackupFileItem;
import com.ibm.tklm.common.vobjects.KLMBackupItem;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.Restore;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.replication.ReplicationStatus;
import com.ibm.tklm.server.scheduler.SchedulerService;
import com.ibm.tklm.server.scheduler.TaskDueDateComparator;
import com.ibm.tklm.server.wsadmin.WebsphereAdminAdapter;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.security.auth.Subject;

/**
 * <p>Handles restoration of the SKLM software environment, including all
 * configuration files and keystores and content of the SKLM database.</p>
 */
public class RestoreHandler {
	
	// Default for backup and restore is database enabled.
	private boolean disableDatabaseBackup = false;
	
	// Used for debugging
	private static final String CLASS_NAME = RestoreHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	
	// Progress and result reporting members
	private boolean isRunning = false;
	private int progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
	private int result = -1;
	
	// Handler state members
	private String restoreFilePath = null;
	private String restoreId = null;
	private char [] encryptionPassword = null;
	private Date startTime = null;
	private File restoreFile = null;		// JAR file being restored
	private File tempDirFile = null;		// Temporary directory for holding extracted files - if necessary
	private KLMBackup backupInfo = null;	// Configuration information from the backup file
	private KLMRestore restoreInfo = null;	// Configuration information from the system where restore is performed
	
	/** Singleton instance */
	private static RestoreHandler theInstance = null;
	
	/** Resource object used for retrieving NLS message resources */
	private static PropertyResource resource = null;
	static {
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	} 
	
	private static final String TKLM_SCHEDULER_JNDI_NAME = "sched/sklmScheduler";
	private static final String TKLM_DATASOURCE_NAME =  "SKLM DataSource";
	private static final String TKLM_SCHEDULER_XA_DATASOURCE_NAME = "SKLM scheduler XA Datasource";
	
	/*
	 * Constructor
	 */
	private RestoreHandler(){
	}
	
	/**
	 * Gets the singleton instance
	 * @return The singleton instance
	 */
	public static synchronized RestoreHandler getInstance() {
		
		if( theInstance == null){
			theInstance = new RestoreHandler();
		}
		
		return theInstance;
	}
	
	/**
	 * Indicates whether a restore operation is in progress.
	 * @return true if restore is running, or false otherwise.
	 */
	public synchronized boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Returns progress information on a running restore operation.
	 * @return progress information on a running restore operation.
	 */
	public synchronized int getProgress() {
		return progress;
	}	
	
	/**
	 * Indicates result of the completed restore operation.
	 * @return result of the completed restore operation.
	 */
	public synchronized int getResult(String encryptionPassword) {
		return result;
	}
	
	/**
	 * Gets the full path to the restore file.
	 * @return the full path to the restore file.
	 */
	public String getRestoreFilePath() {
		return restoreFilePath;
	}
	
	/**
	 * Restores the entire SKLM system from the specified backup file, which must reside locally on the system.
	 * 
	 * @param restoreFilePath    The full path to a restore file to use as the restore source.  The specified
	 *                        file must reside on a local file system.
	 * @param encryptionPassword The password to use for decryption of backup files, or null if the backup file is not password protected.
	 * @return The result of the restore operation, as a constant value defined in {@link com.ibm.tklm.mbeanclient.BackupService.RESULT}
	 * @throws KLMException If there is a failure during the restore
	 */
	public int restore(String restoreId, String restoreFilePath, String encryptionPassword)throws KLMException {
			
		//Initialize the inputs
		startTime = new Date();
		
		Object[] objArray = {restoreId,  restoreFilePath };
		final String METHOD_NAME = "restore";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, objArray);
		
		synchronized("BACKUP_RESTORE_LOCK") {
			if (BackupHandler.getInstance().isRunning()) {
				String msgKey = "CTGKM0904W";
				Object[] msgArgs = null;
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(msgKey, msgArgs));
				throw new KLMException(msgKey, msgArgs);
			}
			synchronized( this ) {
				if (this.isRunning()) {
					String msgKey = "CTGKM0903W";
					Object[] msgArgs = null;
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(msgKey, msgArgs));
					throw new KLMException(msgKey, msgArgs);
				} else {
					
					this.restoreId=restoreId;
					this.restoreFilePath = restoreFilePath;
					isRunning = true;
					if(encryptionPassword != null){
						this.encryptionPassword = encryptionPassword.toCharArray();
					} else {
						this.encryptionPassword = null;
					}
					result = -1;
				}
			}
		}
		
		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire backupRestoreWriteLock lock");
		try{
			KLMLock.backupRestoreWriteLock. tryLock();
		
			ConnectionFactory.restrictAccess = true;
			
			// Stop the scheduler and pause the data sources while restoring
			this.stopDB2ResourcesAndScheduler();
			
			progress = BackupService.RESTORE_PROGRESS.INITIALIZE.ordinal();
			initialize();
			
			//Check OS, version compatibility and decryption password
			checkPreconditions();
			
			//Restore the database
			progress = BackupService.RESTORE_PROGRESS.RESTORE_DATABASE.ordinal();
			if (disableDatabaseBackup) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "-> Database restore disabled");
			} else {
				restoreDatabase();
			}
			
			//Restore configuration files
			progress = BackupService.RESTORE_PROGRESS.RESTORE_CONFIG_FILES.ordinal();
			restoreConfigurationFiles();

			try {
				// Make sure this is done after configuration files have been restored!
				KSKeyStoreInterface.getInstance().keystoreChanged();
			} catch (Exception ex) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, ex.toString());
				throw new KLMException("Shadow keystore not initialized.");
			}
			
			cleanUpPreviousInternalKeystoreFile();
			
			//Restore keystores
			progress = BackupService.RESTORE_PROGRESS.RESTORE_KEYSTORES.ordinal();
			restoreKeystores();
			
			// No exception was thrown, so mark restore as successful.
			result = BackupService.RESULT.SUCCESS.ordinal();
			
		} catch (Throwable e) {
			
			// Mark restore as unsuccessful.
			result = BackupService.RESULT.FAILURE.ordinal();
			
			if (e instanceof KLMException) {
				throw (KLMException) e;
			}
			
			// Throw the exception
			String msgKey = "CTGKM0907E";
			Object[] msgArgs = { restoreFilePath, e.getMessage() };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(msgKey, msgArgs));
			throw new KLMException(msgKey, msgArgs);
			
		} finally {
			
			synchronized( this ) {
				try {
					progress = BackupService.RESTORE_PROGRESS.CLEANUP.ordinal();
					try {
						this.startDB2Resources();
					} catch (Throwable e) {
						result = BackupService.RESULT.FAILURE.ordinal();
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
					}
					ConnectionFactory.restrictAccess = false;
					
					cleanup();
					//Start the scheduler
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "restart the scheduler");
					this.startScheduler();
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "scheduler starts");
				} catch (Throwable e){
					e.printStackTrace();
				} finally {
					progress = BackupService.RESTORE_PROGRESS.COMPLETED.ordinal();
					isRunning = false;
					ConnectionFactory.restrictAccess = false;
				}
				
				Date endTime = new Date();
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Total time: {0} seconds", new Object[]{ (endTime.getTime() - startTime.getTime())/1000.0 });
				debug.exit("klmapi", CLASS_NAME, METHOD_NAME, result);
			}
			
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release backupRestoreWriteLock lock");
			KLMLock.backupRestoreWriteLock.unlock();
		
		}
		
		// Return the result
		return result;
	}
	
	/**
	 * Initializes the restore handler object.
	 * @throws KLMException If there is an unrecoverable data error
	 */
	private void initialize() throws KLMException, IOException {
		
		this.restoreFile = new File(restoreFilePath);
		if (this.restoreFile == null || this.restoreFile.isDirectory() || !this.restoreFile.exists()){
			
			String msgKey = "CTGKM0906E";
			Object[] msgArgs = { restoreFilePath };
			debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(msgKey, msgArgs));
			throw new KLMException(msgKey, msgArgs);
		}
		
		//Create a temp directory (to be used when decrypting files from the JAR file)
		tempDirFile = createTempDir();
		
		// Read the manifest
		backupInfo = readBackupDescriptor(this.restoreFile);
		
		// Set up the version info for this instance
		restoreInfo = createRestoreInfo();
		
		this.disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();
	}
	
	/**
	 * Restores all of the keystores specified in the backup file,
	 * to their original locations.
	 * @throws KLMException If there is an unrecoverable data error
	 */
	private void restoreKeystores() throws KLMException {
		Collection<KLMBackupItem>keystoreItems = this.backupInfo.getKeystoreItems();
		JarFile restoreJarFile = null;
		
		try {
			
			//Open the JAR file
			try{ restoreJarFile = new JarFile(restoreFile); } catch (IOException e){ e.printStackTrace(); }
			
			for( KLMBackupItem item : keystoreItems ){
				if( item instanceof KLMBackupFileItem ){
					String destination = resolveDestinationForKeystoreFile( (KLMBackupFileItem)item );
					JarFileUtils.extract(restoreJarFile, (KLMBackupFileItem)item, destination, encryptionPassword, tempDirFile, backupInfo.getPBEAlgorithm());
				}
			}
		} finally {
			try { if( restoreJarFile != null ){ restoreJarFile.close(); }
			} catch (IOException e){ e.printStackTrace(); }
		}
	}
	
	/**
	 * Resolves the destination directory for an keystore file in the backup file set.
	 * @param keystoreItem The keystore item entry for which to resolve the destination directory.
	 * @return The full file path to the destination file for the specified keystore file
	 * @throws KLMException If there is an unrecoverable data error.
	 */
	private String resolveDestinationForKeystoreFile(KLMBackupFileItem keystoreItem) throws KLMException {
		
		String destination = null;
		
		// If the item entry is an internal file, use the CONFIG/keystore location
		if( keystoreItem.getJarEntryName().indexOf("!INTERNAL") > -1){
			String fileName = (new File(keystoreItem.getOriginalFilePath())).getName();
			destination = BackupRestoreUtils.getConfigLocation() + File.separator + "keystore" + File.separator + fileName;
		// Otherwise, use the recorded directory path.	
		} else {
			destination = keystoreItem.getOriginalFilePath();
		}
		
		// Make sure that directory for destination file exists
		File destDir = new File((new File(destination)).getParentFile().getAbsolutePath());
		if( !destDir.exists() ){ destDir.mkdirs(); }
		
		// Return the destination
		return destination;
	}
	
	/**
	 * Reads the backup info file for a given backup file set, and constructs a
	 * backup information object from it.
	 * @param backupFile The file set from which to read
	 * @return A backup information object, with the info read from the backup file
	 * @throws KLMException If the backup info descriptor was unable to be read
	 */
	public static KLMBackup readBackupDescriptor(File backupFile) throws KLMException {
		final String METHOD_NAME = "readBackupDescriptor";
		KLMBackup backupInfo = new KLMBackup();
		
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		JarFile backupFileSet = null;
		try {
			
			//
			// Get the manifest file from the backup file, and parse it into the validation info object.
			//
			backupFileSet = new JarFile(backupFile);
			Manifest manifest = backupFileSet.getManifest();
			if(manifest==null){
				throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME, JarFile.MANIFEST_NAME);
			}
			
			Collection<KLMBackupFileItem> configFiles = new ArrayList<KLMBackupFileItem>();
			backupInfo.setConfigFileItems(configFiles);
			
			Collection<KLMBackupItem> keystoreItems = new ArrayList<KLMBackupItem>();
			backupInfo.setKeystoreItems(keystoreItems);
			
			//Set fields from the main attributes section
			Attributes manifestValues = manifest.getMainAttributes();
			
			String description = manifestValues.getValue(new Attributes.Name( "DESCRIPTION" ));
			if( description != null ){ backupInfo.setDescription( description ); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":DESCRIPTION", JarFile.MANIFEST_NAME+":DESCRIPTION");
			
			String backupFilePath = manifestValues.getValue(new Attributes.Name( "FILE-PATH" ));
			if( backupFilePath != null ){ backupInfo.setBackupFilePath(backupFilePath); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":FILE-PATH", JarFile.MANIFEST_NAME+":FILE-PATH");
			
			String productVersion = manifestValues.getValue(new Attributes.Name( "PRODUCT-VERSION" ));
			if( productVersion != null ){ backupInfo.setProductVersion(productVersion); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":PRODUCT-VERSION", JarFile.MANIFEST_NAME+":PRODUCT-VERSION");
			
			String osDescription = manifestValues.getValue(new Attributes.Name( "SOURCE-OS-DESCRIPTION" ));
			if( osDescription != null ){ backupInfo.setSourceOSDescription(osDescription); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":SOURCE-OS-DESCRIPTION", JarFile.MANIFEST_NAME+":SOURCE-OS-DESCRIPTION");
			
			String os = manifestValues.getValue(new Attributes.Name( "SOURCE-OS-TYPE" ));
			if( os != null ){ backupInfo.setSourceOSType(os); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":SOURCE-OS-TYPE", JarFile.MANIFEST_NAME+":SOURCE-OS-TYPE");
			
			String backupTimestamp = manifestValues.getValue(new Attributes.Name( "BACKUP_TIMESTAMP" ));
			if( backupTimestamp != null){ backupInfo.setTimestamp(backupTimestamp); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":BACKUP_TIMESTAMP", JarFile.MANIFEST_NAME+":BACKUP_TIMESTAMP");
			
			String backupVersion = manifestValues.getValue(new Attributes.Name( "BACKUP-VERSION" ));
			if( backupVersion != null ){ backupInfo.setBackupVersion(backupVersion); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":BACKUP-VERSION", JarFile.MANIFEST_NAME+":BACKUP-VERSION");
			
			String productHome = manifestValues.getValue(new Attributes.Name( "PRODUCT-HOME" ));
			if( productHome != null ){ backupInfo.setProductHomeDir(productHome); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":PRODUCT-HOME", JarFile.MANIFEST_NAME+":PRODUCT-HOME");
			
			String createdBy = manifestValues.getValue(new Attributes.Name( "CREATED-BY" ));
			if( createdBy != null ){ backupInfo.setCreatedBy(createdBy); }
			else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":CREATED-BY", JarFile.MANIFEST_NAME+":CREATED-BY");
			
			String pbeAlgorithm = manifestValues.getValue(new Attributes.Name( "PBE_ALGORITHM" ));
			if( pbeAlgorithm == null ){ pbeAlgorithm = "PBEWithMD5AndDES"; }
			backupInfo.setPBEAlgorithm(pbeAlgorithm);
			
			//Set DB2 Instance info get from the manifest file
			String db2instance = manifestValues.getValue(new Attributes.Name( "DB2INSTANCE" ));
			ReplicationStatus replStatus = ReplicationStatus.getInstance();
			if(db2instance != null){
				backupInfo.setDB2Instance(db2instance);
				replStatus.setMasterDB2Instance(db2instance);
				debug.trace("replication", CLASS_NAME, METHOD_NAME, "DB2Instance in backup file is: " + db2instance);
			}else{
				debug.trace("replication", CLASS_NAME, METHOD_NAME, "DB2Instance in backup file was null.");
				replStatus.setMasterDB2Instance("null");
			}
			
			//
			// Get the named attributes sections from the JAR file
			//
			
			Set<Map.Entry<String, Attributes>> jarEntrySet = manifest.getEntries().entrySet();
			
			for(Map.Entry<String, Attributes> entry : jarEntrySet){
				
				String jarEntryName = entry.getKey();
				Attributes jarEntryAttributes = entry.getValue();
				
				String typeDescriptor = jarEntryAttributes.getValue(new Attributes.Name( "BACKUP-TYPE" ));
				if( typeDescriptor == null ){ throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":BACKUP-TYPE", JarFile.MANIFEST_NAME+":BACKUP-TYPE"); }
				
				String itemType = jarEntryAttributes.getValue(new Attributes.Name( "ITEM-TYPE" ));
				if( itemType == null ){ throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":ITEM-TYPE", JarFile.MANIFEST_NAME+":ITEM-TYPE"); }
				
				KLMBackupItem itemObject = null;
				String originalFilePath = jarEntryAttributes.getValue(new Attributes.Name( "ORIGINAL-FILE-PATH" ));
				if( originalFilePath == null ){ throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":ORIGINAL-FILE-PATH", JarFile.MANIFEST_NAME+":ORIGINAL-FILE-PATH"); }
				
				JarEntry jarEntry = backupFileSet.getJarEntry(jarEntryName);
				if( jarEntry == null ) { throwInvalidJarException(backupFileSet.getName(), jarEntryName, originalFilePath); }
				
				if( typeDescriptor.equals(KLMBackupItem.BACKUP_TYPE.DATABASE.name() )){
					// Create a database item object
					itemObject = new KLMBackupDatabaseItem();
					
					KLMBackupDatabaseItem dbItem = (KLMBackupDatabaseItem)itemObject;
					
					String dbType = jarEntryAttributes.getValue(new Attributes.Name( "DBTYPE" ));
					if( dbType != null ){ dbItem.setDatabaseType(KLMBackupDatabaseItem.DB_TYPE.getDB_TYPE(dbType)); }
					else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":DBTYPE", JarFile.MANIFEST_NAME+":DBTYPE");
					
					String dbVersion = jarEntryAttributes.getValue(new Attributes.Name( "DBVERSION" ));
					if( dbVersion != null ){ dbItem.setDBVersion(dbVersion); }
					else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":DBVERSION", JarFile.MANIFEST_NAME+":DBVERSION");
					
					String timestamp = jarEntryAttributes.getValue(new Attributes.Name( "TIMESTAMP" ));
					if( timestamp != null ){ dbItem.setBackupTimestamp(timestamp); }
					else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":TIMESTAMP", JarFile.MANIFEST_NAME+":TIMESTAMP");
					
					String rollforwardStopTime = jarEntryAttributes.getValue(new Attributes.Name( "ROLLFORWARD_STOPTIME" ));
					if( rollforwardStopTime != null ){ dbItem.setRollforwardStopTime(rollforwardStopTime); }
					else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":ROLLFORWARD_STOPTIME", JarFile.MANIFEST_NAME+":ROLLFORWARD_STOPTIME");
					
					String backupDirectoryPath = jarEntryAttributes.getValue(new Attributes.Name( "BACKUP_DIRECTORY" ));
					if( backupDirectoryPath != null ){ dbItem.setBackupDirectoryPath(backupDirectoryPath); }
					else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":BACKUP_DIRECTORY", JarFile.MANIFEST_NAME+":BACKUP_DIRECTORY");
					
					dbItem.setBackupFilePath(originalFilePath); // Original file path for DB backup is set to location of backup on ORIGINATING system
					
					if (itemType.equals(KLMBackupItem.ITEM_TYPE.META_DATA.name())) {
						backupInfo.setDatabaseMetaDataItem(dbItem);
					} else {
						keystoreItems.add(dbItem);
					}
					
				}	else if( typeDescriptor.equals(KLMBackupItem.BACKUP_TYPE.FILE.name() )){
					
					// Create a file item object
					itemObject = new KLMBackupFileItem();
					
					KLMBackupFileItem fileItem = (KLMBackupFileItem)itemObject;
					
					fileItem.setOriginalFilePath(originalFilePath);
					
					String fileDate = jarEntryAttributes.getValue(new Attributes.Name( "FILE-DATE" ));
					if( fileDate != null ){ fileItem.setFileDate(fileDate); }
					else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":FILE-DATE", JarFile.MANIFEST_NAME+":FILE-DATE");
					
					String fileSize = jarEntryAttributes.getValue(new Attributes.Name( "FILE-SIZE" ));
					if( fileSize != null ){ fileItem.setFileSize(fileSize); }
					else throwInvalidJarException(backupFile.getAbsolutePath(), JarFile.MANIFEST_NAME+":FILE-SIZE", JarFile.MANIFEST_NAME+":FILE-SIZE");
					
					// Add to the appropriate list in the validation info
					if (itemType.equals(KLMBackupItem.ITEM_TYPE.CONFIG.name())) {
						configFiles.add(fileItem);
					} else {
						keystoreItems.add(fileItem);
					}
					
					//Set the checksum (CRC32) of the JAR file entry, if it is available
					long checksum = jarEntry.getCrc();
					if( checksum > 0) {
						fileItem.setChecksum(String.valueOf(checksum));
					}
				}
				
				itemObject.setBackupType(KLMBackupItem.BACKUP_TYPE.getBACKUP_TYPE(typeDescriptor));
				itemObject.setItemType(KLMBackupItem.ITEM_TYPE.getITEM_TYPE(itemType));
				itemObject.setJarEntryName(jarEntryName);
			}
			
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME, backupInfo);
			
		} catch (IOException e) {
			
			try {
				// Throw the exception
				String msgKey = "CTGKM0908E";
				Object[] msgArgs = { backupFile.getCanonicalPath() };
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(msgKey, msgArgs));
				throw new KLMException(msgKey, msgArgs);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		} finally {
			try { if (backupFileSet!=null) { backupFileSet.close(); }
			} catch (IOException e) { e.printStackTrace(); }
		}
		return backupInfo;
	}

	/**
	 * Gets the restore information object for this server instance.  This object
	 * is composed of information such as product version, operating system, release
	 * info, etc. and is used to validate the restore source with the originating
	 * machine.
	 * @return The restore information for this system
	 * @throws KLMException
	 */
	private KLMRestore createRestoreInfo() throws KLMException {
		final String METHOD_NAME = "createRestoreInfo";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		
		// Get information about the environment on THIS system.
		String os = BackupRestoreUtils.getOS();
		String productHomeDir = BackupRestoreUtils.getConfigLocation();
		String osDescription = BackupRestoreUtils.getOSDetails();
		String productVersion = Config.getProductVersion();
		
		KLMRestore info = new KLMRestore();
		info.setProductVersion(productVersion);
		info.setSourceOSDescription(osDescription);
		info.setProductHomeDir(productHomeDir);
		info.setSourceOSType(os);
		
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME, info);
		return info;
	}
	
	/**
	 * <p>Restores all of the configuration files specified in the backup file,
	 * to their original locations.</p>
	 */
	private void restoreConfigurationFiles() throws KLMException {
		
		Collection<KLMBackupFileItem>configItems = this.backupInfo.getConfigFileItems();
		JarFile restoreJarFile = null;
		
		boolean isExactRestore = this.restoreInfo.matches(this.backupInfo);
		
		try {
			//Open the JAR file
			try{ restoreJarFile = new JarFile(restoreFile); } catch(IOException e){ e.printStackTrace(); }
			
			for( KLMBackupFileItem item : configItems ){
				String destination = null;
				File destFile = null;
				if(isExactRestore){
					 destFile = new File(item.getOriginalFilePath());
				}else{
					destination = resolveDestinationForConfigFile(item);
					destFile = new File(destination);
				}
				// Keep a backup of the file being replaced
				if (destFile.exists()) {
					String backupFilePath = null;
					
					//Create a backup in the same directory as the existing file
					String backupLocation = destFile.getParent();
					
					UUID uuid = UUID.randomUUID();
					backupFilePath = destFile.getName() + "_" + uuid + ".backup";
					backupFilePath = backupLocation + File.separator + backupFilePath;
					
					File backupFile = new File(backupFilePath);
					
					try {
						FileUtil.copy(destFile, backupFile);
					} catch (IOException e) {
						String msgKey = "CTGKM0909E";
						Object[] msgArgs = { destFile.getAbsolutePath() };
						debug.trace("klmapi", CLASS_NAME, "restoreConfigurationFiles", e);
						debug.trace("klmapi", CLASS_NAME, "restoreConfigurationFiles", resource.getFormattedString(msgKey, msgArgs));
						throw new KLMException(msgKey, msgArgs);
					}
					backupFile.setLastModified(destFile.lastModified());
				}
				JarFileUtils.extract(restoreJarFile, item, destination, encryptionPassword, tempDirFile, backupInfo.getPBEAlgorithm());
			}
			
			// Refresh the configuration object with the newly-restored configuration info.
			Config.getInstance().reload();
			DataStoreConfig.getInstance().reload();
			
		} finally {
			
			try { if( restoreJarFile != null ){ restoreJarFile.close(); }
			} catch (IOException e){ e.printStackTrace(); }
		}
	}

	/**
	 * Resolves the destination directory for an configuration file in the backup file set.
	 * @param configItem The configuration item entry for which to resolve the destination directory.
	 * @return The full file path to the destination file for the specified configuration file
	 * @throws KLMException If there is an unrecoverable data error.
	 */
	private String resolveDestinationForConfigFile(KLMBackupFileItem configItem) throws KLMException {
		
		String originalFilePath = configItem.getOriginalFilePath();
		String filename = (new File(originalFilePath)).getName();
		String destination = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		destination = destination + File.separator + filename;
		
		return destination;
	}
	
	/**
	 * @return The temp directory created for restore
	 * @throws KLMException If the temp directory could not be created
	 */
	private File createTempDir() throws KLMException, IOException {
		
		String backupDir = BackupRestoreUtils.resolveBackupDirectory(null);
		String restoreFileName = restoreFile.getName();
		return BackupRestoreUtils.createTempDirectory(backupDir, restoreFileName + "_restore");
	}
	
	/**
	 * <p>Restores the contents of the SKLM database from the backup contained in the
	 * already-validated backup file.</p>
	 * 
	 * <p>If the backup file set does not contain a database backup file, the database
	 * portion of the restore operation is not performed.</p>
	 * 
	 * @throws KLMException If database restore was not successful
	 */
	private void restoreDatabase() throws KLMException {
		
		KLMBackupDatabaseItem databaseMetaData = this.backupInfo.getDatabaseMetaDataItem();
		
		if( databaseMetaData != null ){
			//Extract the DB2 backup file when its local backup file path is accessible
			if( databaseMetaData.isLocalBackupFilePathAccessible()) {
				extractDB2BackupFile();
			}
			//Restore the database
			Restore.getInstance().restore( databaseMetaData );
			
		} else {
			debug.trace("klmapi", CLASS_NAME, "restoreDatabase", "Backup file set does not contain database - database restore will be skipped");
		}
		
	}
	
	/**
	 * <p>Extracts the DB2 backup file to the locally-accessible backup file location.</p>
	 * 
	 * @throws KLMException If restore failed for any reason
	 */
	private void extractDB2BackupFile() throws KLMException {
		
		//Extract the DB2 backup file to the backup directory
		KLMBackupDatabaseItem databaseMetaData = this.backupInfo.getDatabaseMetaDataItem();
		
		String dbBackupDirectoryPath = BackupRestoreUtils.resolveDatabaseBackupDirectoryPath(databaseMetaData.getBackupDirectoryPath());
		
		//If the resolved database backup directory path is null or empty, use the pre-restore path, or the temp directory path if that does not exist
		if(dbBackupDirectoryPath == null || dbBackupDirectoryPath.trim().length() == 0){
			
			dbBackupDirectoryPath = null;
			String preRestoreDirPath = databaseMetaData.getBackupDirectoryPath();
			if( preRestoreDirPath != null ){
				File backupDir = new File(preRestoreDirPath);
				if( backupDir.exists() && backupDir.isDirectory()){
					//If path exists, use that path
					dbBackupDirectoryPath = preRestoreDirPath;
				}
			}
			
			//If the pre-restore path could not be resolved, use the temporary folder
			if(dbBackupDirectoryPath == null){
				dbBackupDirectoryPath = tempDirFile.getAbsolutePath();
			}
		}
		
		//Extract the DB2 backup file
		JarFile backupFileSet = null;
		try {
			KLMBackupFileItem extractionEntry = new KLMBackupFileItem();
			extractionEntry.setJarEntryName(databaseMetaData.getJarEntryName());
			extractionEntry.setOriginalFilePath(databaseMetaData.getBackupFilePath());
			extractionEntry.setItemType(KLMBackupItem.ITEM_TYPE.META_DATA);
			extractionEntry.setBackupType(KLMBackupItem.BACKUP_TYPE.DATABASE);
			
			backupFileSet = new JarFile(restoreFile);
			JarEntry backupFileEntry = backupFileSet.getJarEntry(extractionEntry.getJarEntryName());
			long backupFileCRC32 = backupFileEntry.getCrc();
			if(backupFileCRC32 > 0) {extractionEntry.setChecksum(String.valueOf(backupFileCRC32));}
			
			File originalDB2BackupFile = new File(databaseMetaData.getBackupFilePath());
			JarFileUtils.extract(backupFileSet, extractionEntry, dbBackupDirectoryPath+File.separator+originalDB2BackupFile.getName(), encryptionPassword, tempDirFile, backupInfo.getPBEAlgorithm());
			
		} catch (IOException e){
			debug.trace("klmapi", CLASS_NAME, "extractDB2BackupFile", e);
			throw new KLMException(e);
		} finally {
			try{
				if( backupFileSet != null ){
					backupFileSet.close();
				}
			} catch (IOException e){
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Performs final cleanup tasks for restoring the backup.
	 */
	private void cleanup() {
		
		try {
			try {
				recreateSchedulerTasks();
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, "cleanup", "Error recreating scheduled tasks", e);
			}
			
			// Delete the temp directory
			if ((tempDirFile != null) && (tempDirFile.exists())){
				FileUtil.deleteDirectory(tempDirFile);
			}
			
			if(!disableDatabaseBackup){
				
				if( backupInfo!=null ){
					
					KLMBackupDatabaseItem databaseMetaData = backupInfo.getDatabaseMetaDataItem();
					
					if(databaseMetaData != null && databaseMetaData.isLocalBackupFilePathAccessible()){
						
						String tempDB2BackupFilePath = databaseMetaData.getBackupFilePath();
						File tempDB2BackupFile = new File(tempDB2BackupFilePath);
						if( tempDB2BackupFile.exists() ){
							tempDB2BackupFile.delete();
						}
					}
				}
			} else {
				debug.trace("klmapi", CLASS_NAME, "cleanup", "-> Not cleaning up databaseMetaDataItem because disableDatabaseBackup was true");
			}
			
		} finally {
			// Release handler state
			tempDirFile = null;
			restoreFile = null;
			backupInfo = null;
			restoreInfo = null;
			restoreId=null;
			progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
		}
	}
	
	
	/**
	 * Recreates scheduled tasks, for rotated keys in the restored system.
	 * @throws KLMException If an error occurs recreating the tasks.
	 */
	private void recreateSchedulerTasks() throws KLMException {
		
		SchedulerService schedulerService = SchedulerService.getInstance();
		
		Collection<KLMSchedulerTaskStatus>taskStatusList = schedulerService.listTasks("%");
		if( taskStatusList == null || taskStatusList.size() == 0){
			return;
		}
		
		Set<KLMSchedulerTask> ltoRolloverTasks = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		Set<KLMSchedulerTask> jagDefaultRolloverTasks = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		Set<KLMSchedulerTask> jagPartnerRolloverTasks = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		for(KLMSchedulerTaskStatus status : taskStatusList){ 
			String taskId = status.getTaskId();
			// Get the task themself
			KLMSchedulerTask task = schedulerService.getTaskInfo(taskId);
			String taskType = task.getTaskType();
			
			
			if(taskType.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")){
				ltoRolloverTasks.add(task);
			} else if(taskType.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")){
				jagDefaultRolloverTasks.add(task);
			} else if(taskType.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")){
				jagPartnerRolloverTasks.add(task);
			} else {
				// For all other tasks, we just recreate the task
				try {
					schedulerService.cancelTask(taskId, true); 
					schedulerService.submitTask(task);
				} catch (KLMException e){
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerTasks", e);
				}
			}
		}
		
		// Rollover tasks are handled separately, keeping only one past rollover per type
		long nowTimeMillis = (new Date()).getTime();
		
		recreateSchedulerRolloverTasks(ltoRolloverTasks, nowTimeMillis);
		recreateSchedulerRolloverTasks(jagDefaultRolloverTasks, nowTimeMillis);
		recreateSchedulerRolloverTasks(jagPartnerRolloverTasks, nowTimeMillis);
		
		return;
	}
	
	/**
	 * Recreates all scheduled rollover tasks in the specified rollover tasks set. Tasks starting after
	 * the given time are recreated; of the others, only the first one is recreated and the rest are canceled.
	 * 
	 * @param rolloverTasks The set of rollover tasks to include
	 * @param minActivationTime The reference time, in milliseconds since epoch.
	 * @throws KLMException If any of the rollover tasks cannot be recreated.
	 */
	private void recreateSchedulerRolloverTasks(Set<KLMSchedulerTask> rolloverTasks, long minActivationTime) throws KLMException {
		
		// Only ONE past rollover task is kept, so we must discard extras...
		boolean keyGroupTaskCreated = false;
		SchedulerService schedulerService = SchedulerService.getInstance();
		
		if(rolloverTasks==null || rolloverTasks.size() == 0) return;
		
		for(KLMSchedulerTask rolloverTask : rolloverTasks){
			String taskId = rolloverTask.getTaskId();
			
			if(rolloverTask.getStartTime().getTime() > minActivationTime ){
				try {
					schedulerService.cancelTask(taskId, true);
					schedulerService.submitTask(rolloverTask);
				} catch (KLMException e){
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			} else if( keyGroupTaskCreated == false )  {
				try {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Setting latest rollover to:\n" + rolloverTask);
					schedulerService.cancelTask(taskId, true);
					schedulerService.submitTask(rolloverTask);
					keyGroupTaskCreated = true;
				} catch (KLMException e){
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			// Remove rollover tasks in the past
			} else {
				try {
					schedulerService.cancelTask(taskId, true);
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Canceling invalid rollover:\n" + rolloverTask);
				} catch (KLMException e){
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			}
		}	
		return;
	}
	
	/**
	 * Stops the scheduler and pauses the data sources, so that neither the database
	 * nor the scheduler is accessed while the restore is running.
	 * 
	 * @throws KLMException
	 */
	private void stopDB2ResourcesAndScheduler()  throws KLMException {
	
		Subject serverSubject;
		try {
			serverSubject = ContextManagerFactory.getInstance().getServerSubject();
		} catch (WSSecurityException e1) {
			debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e1.getMessage());
			throw new KLMException(e1);
		}
		
		try {
			ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction(){

				public Object run() throws Exception {
					WebsphereAdminAdapter wsAdmin = new WebsphereAdminAdapter();
					wsAdmin.stopScheduler(TKLM_SCHEDULER_JNDI_NAME);
					wsAdmin.pauseDataSource(TKLM_DATASOURCE_NAME);
					wsAdmin.pauseDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					return null;
				}
				
			});
			
		} catch (PrivilegedActionException pae){
			Exception e = pae.getException();
			if ( e instanceof KLMException){
				throw (KLMException)e;
			}else{
				debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
				throw new KLMException(e);
			}
		}

	}

	private void startDB2Resources()  throws KLMException{
		Subject serverSubject;
		try {
			serverSubject = ContextManagerFactory.getInstance().getServerSubject();
		} catch (WSSecurityException e1) {
			debug.trace("klmapi", CLASS_NAME, "startDB2Resources, without starting scheduler", e1.getMessage());
			throw new KLMException(e1);
		}
		
		try {
			ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction(){

				public Object run() throws Exception {
					WebsphereAdminAdapter wsAdmin = new WebsphereAdminAdapter();
					wsAdmin.resumeDataSource(TKLM_DATASOURCE_NAME);
					wsAdmin.resumeDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					return null;
				}
				
			});
			
		} catch (PrivilegedActionException pae){
			Exception e = pae.getException();
			if ( e instanceof KLMException){
				throw (KLMException)e;
			}else{
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources", e.getMessage());
				throw new KLMException(e);
			}
		}
	}

	
	private void startScheduler()  throws KLMException{
		Subject serverSubject;
		try {
			serverSubject = ContextManagerFactory.getInstance().getServerSubject();
		} catch (WSSecurityException e1) {
			debug.trace("klmapi", CLASS_NAME, "startScheduler", e1.getMessage());
			throw new KLMException(e1);
		}
		
		try {
			ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction(){

				public Object run() throws Exception {
					WebsphereAdminAdapter wsAdmin = new WebsphereAdminAdapter();
					wsAdmin.startScheduler(TKLM_SCHEDULER_JNDI_NAME);
					return null;
				}
				
			});
			
		} catch (PrivilegedActionException pae){
			Exception e = pae.getException();
			if ( e instanceof KLMException){
				throw (KLMException)e;
			}else{
				debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
				throw new KLMException(e);
			}
		}	
	}
	
	/**
	 * Checks that the backup file can be restored on this system: the operating system
	 * must match, the versions must be compatible, and the configuration file in the
	 * backup must be decryptable with the given password.
	 * 
	 * @throws KLMException If a precondition is not met
	 */
	private void checkPreconditions() throws KLMException {
		
		//First, check OS first
		if(!this.restoreInfo.matchesOS(this.backupInfo)){
			throw new KLMException("The backup file is invalid for the target platform");
		}
		
		//Next, check the backup compatability
		if (!RestoreCompatibilityResolver.isCompatible(this.restoreInfo, this.backupInfo)) {
			String msgKey = "CTGKM0907E";
			
			String buildVersion = backupInfo.getProductVersion();
			
			StringTokenizer tok = new StringTokenizer(buildVersion, " ");
			String displayVersion;
			if (tok.hasMoreTokens()) {
				displayVersion = tok.nextToken();
			} else {
				displayVersion = "?";
			}
			String reason = "Backup system version " + displayVersion + " is not compatible with restore system version " + Config.getProductVersion();
			Object[] msgArgs = { restoreFilePath, reason };
			debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(msgKey, msgArgs));
			throw new KLMException(msgKey, msgArgs);
		}
		
		//Next, check if we can successfully decrypt the tklmgrconfig in the backup file
		Collection<KLMBackupFileItem>configItems = this.backupInfo.getConfigFileItems();
		
		//Open the JAR file
		JarFile restoreJarFile = null;
		try {
			try{ restoreJarFile = new JarFile(restoreFile); } catch(IOException e){ e.printStackTrace(); }
			for( KLMBackupFileItem item : configItems ){
				String jarEntryName = item.getJarEntryName();
				
				//check if the entry is TKLMgrConfig.properties
				if(jarEntryName.toLowerCase().indexOf("tklmgrconfig.properties") != -1){
					
					if(jarEntryName.toLowerCase().indexOf("replicationtklmgrconfig.properties") != -1) continue;
					
					String originalFilePath = item.getOriginalFilePath();
					File originalFile= new File(originalFilePath);
					File tempFile = new File(tempDirFile.getAbsolutePath(), originalFile.getName());
					String destination = tempFile.getAbsolutePath();
					JarFileUtils.extract(restoreJarFile, item, destination, encryptionPassword, tempDirFile, backupInfo.getPBEAlgorithm());
					Properties properties = new Properties();
					FileInputStream fis = null;
					try{
						fis = new FileInputStream(tempFile);
						properties.load(fis);
						fis.close();
						if(properties.getProperty("debug") == null && properties.getProperty("Audit.event.types") == null) {
							//if we cannot find those properties, then we can assume something went wrong
							String msgKey = "CTGKM0913E";
							Object[] msgArgs = { restoreJarFile.getName(),jarEntryName, destination, "" };
							debug.trace("klmapi", CLASS_NAME, "checkPreconditions", "Incorrect decryption password detected.");
							throw new KLMException(msgKey, msgArgs);
						}
					} catch(Exception e1){
						e1.printStackTrace();
						// Throw the exception
						String msgKey = "CTGKM0913E";
						String msg = "I/O error while decrypting and/or decompressing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}\nError: {3}";
						Object[] msgArgs = { restoreJarFile.getName(),jarEntryName, destination, "" };
						debug.trace("klmapi", CLASS_NAME, "checkPreconditions", MessageFormat.format(msg, msgArgs), e1);
						throw new KLMException(msgKey, msgArgs);
					} finally {
						if (fis != null) {
							try { fis.close(); } catch (IOException e2) { e2.printStackTrace(); }
						}
					}
					break;
				}
			}
		} finally {
			try { if( restoreJarFile != null ){ restoreJarFile.close(); }
			} catch (IOException e){ e.printStackTrace(); }
		}
	}
	
	/**
	 * Removes the internal keystore file from the standard configuration
	 * directory for keystore files.
	 * @throws KLMException If there is an unrecoverable error deleting the file.
	 */
	
	private void cleanUpPreviousInternalKeystoreFile() throws KLMException {
		// previous version location
		String fileName = BackupRestoreUtils.getConfigLocation() + File.separator + "keystore" + File.separator + "tklmKeystore.jceks";
		File file = new File(fileName);
		file.delete();
	}
	
	/**
	 * Throws a standard error to indicate an invalid restore file.
	 * 
	 * @param jarName
	 * @param entryName
	 * @param destination
	 * @throws KLMException
	 */
	private static void throwInvalidJarException(String jarName, String entryName, String destination) throws KLMException {
		String msg = "I/O error while accessing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}";
		String msgKey = "CTGKM0912E";
		Object[] msgArgs = { jarName, entryName, destination };
		debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", MessageFormat.format(msg, msgArgs));
		throw new KLMException(msgKey, msgArgs);
	}
}
