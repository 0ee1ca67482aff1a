/*
 * Exposes backup, restore, progress polling, backup listing and deletion as service calls that
 * each check the session's permission. Each public method first asks the authorization service to
 * allow a specific operation for the session. It then delegates to the shared BackupHandler or
 * RestoreHandler singletons or to the data store. Backup and restore write a success or failure
 * audit event around the delegated call. Restore first checks that the archive's manifest version
 * matches the running version in its first three parts. Progress, result and running-state queries
 * read the same handler singletons, so they report whichever operation those handlers currently
 * hold.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;
import com.ibm.tklm.server.backup.BackupHandler;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.backup.RestoreCompatibilityResolver;
import com.ibm.tklm.server.backup.RestoreHandler;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.jar.JarInputStream;

public class BackupServiceImpl implements BackupServiceSpi {

	private final static String CLASS_NAME = BackupServiceImpl.class.getName();
	private static Audit audit = APIUtil.getAudit();
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Message lookup is fixed to the US locale and is only used to format text written to the
	 * debug trace; thrown exceptions carry just the key and arguments.
	 */
	private PropertyResource resource = null;
	private static final String CTGKM0901E = "CTGKM0901E";
	private static final String CTGKM0902E = "CTGKM0902E";
	private AuthorizationService authService;
	
	/**
	 * Construction fails if the authorization service cannot be obtained, because every public
	 * method except replicationExistKeyCertWithNoBackup calls it.
	 */
	public BackupServiceImpl() throws KLMException {
		resource = new PropertyResource("com.ibm.tklm.messages.");        
        resource.setLocale(Locale.US);   
        try {
        	authService = ServiceFactory.getAuthorizationService();
        } catch (KLMException e) {
            debug.trace("klmapi", CLASS_NAME, "BackupServiceImpl()", e);
            throw e; 
        }
	}

	public int backup(KLMUserSession userSession, String outputFileName, 
			String filePassword, String destKeystorePath, String destTruststorePath, 
			Boolean backupSysZKeyStore) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "backup");
		
		// The permission check sits outside the try, so a denied request throws without writing
		// any audit event.
		authService.checkPermission(userSession, KLMOperation.Backup, null);

		try {
			int status = BackupHandler.getInstance().backup(null, outputFileName, filePassword, destKeystorePath, destTruststorePath, backupSysZKeyStore);
			// A status of 2 is still audited as a success, but with the localized CTGKM0916W text
			// as its description; any other returned status is audited with the plain description
			// "backup".
			if (status == 2) {
				// The audited file name comes from the public getBackupFileName, which checks the
				// permission again and reads the path held by BackupHandler.
				auditSuccess("create", resource.getString("CTGKM0916W"), getBackupFileName(userSession));
			} else {
				auditSuccess("create", "backup", getBackupFileName(userSession));
			}
			debug.exit("klmapi", CLASS_NAME, "backup");
			return status;
		}
		catch (KLMException klme) {
			// The failure is audited with the exception message, then rethrown unchanged to the
			// caller.
			auditFailure("create", "backup", getBackupFileName(userSession), klme);
			throw klme;
		}
	}

	public int getBackupProgress(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup, null);

		return BackupHandler.getInstance().getProgress();
	}

	public int getBackupResult(KLMUserSession userSession, String statusMessage) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup, null);

		return BackupHandler.getInstance().getResult(statusMessage);
	}

	public boolean isBackupRunning(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup_IsRunning, null);

		return BackupHandler.getInstance().isRunning();
	}
	
	/**
	 * Returns 1 when the archive's version does not match, without calling the restore handler or
	 * writing an audit event. A missing file or an absent version attribute throws instead and is
	 * audited as a failure.
	 */
	public int restore(KLMUserSession userSession, String inputFileName, String filePassword) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Restore, null);
		try {
			if(!validateRestoreBackupFile(inputFileName)) {
				return 1;
			}
			int status = RestoreHandler.getInstance().restore(null, inputFileName, filePassword);
			auditSuccess("restore", "restore", inputFileName);
			return status;
		}
		catch (KLMException klme) {
			auditFailure("restore", "restore", inputFileName, klme);
			throw klme;
		}
	}
	
	/**
	 * Opens the file as a JAR, reads PRODUCT-VERSION from the manifest's main attributes and
	 * compares its first three dot-separated parts with the running version. Throws CTGKM0906E
	 * when the path is a directory or does not exist, or when the manifest or the attribute is
	 * absent. I/O errors are wrapped in KLMException.
	 */
	private boolean validateRestoreBackupFile(String backupFileName) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "validateRestoreBackupFile");
		
		boolean validJar = false;
		String curProdVer = "2.5.0.1".trim();
		debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "curProdVer " + curProdVer);
		String backupProdVer = null;
        FileInputStream is = null;
		JarInputStream jarInput = null;
		
    	File backupFile = new File(backupFileName);
		if (null == backupFile
				|| backupFile.isDirectory()
				|| !backupFile.exists()) {
			String key = "CTGKM0906E";
			Object[] args = {backupFileName};		
			debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(key, args));
			throw new KLMException(key, args);	
		}
		
		// The finally block closes the streams whether or not the version was read; a close error
		// is only printed, so it never replaces an exception already thrown.
		try {			
			is = new FileInputStream(backupFileName);
			jarInput = new JarInputStream(is);
			backupProdVer = (jarInput.getManifest() == null) ? null : jarInput.getManifest().getMainAttributes()
			.getValue("PRODUCT-VERSION");
			if (backupProdVer == null) {
				throw new KLMException("CTGKM0906E", new Object[] {backupFileName});
			}
			backupProdVer = backupProdVer.trim();
			debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "backupProdVer " + backupProdVer);
			
		} 
		catch (IOException e1) {
			throw new KLMException(e1);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
				if (jarInput != null) {
					jarInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// compare only the first three parts of the version, e.g. 2.5.0
		String curProductVersion = curProdVer.substring(0, curProdVer.indexOf('.')) + '.';
		curProdVer = curProdVer.substring(curProdVer.indexOf('.') + 1);
		curProductVersion += curProdVer.substring(0, curProdVer.indexOf('.')) + '.';
		curProdVer = curProdVer.substring(curProdVer.indexOf('.') + 1);
		curProductVersion += curProdVer.substring(0, curProdVer.indexOf('.'));
		
		
		String backupProductVersion = backupProdVer.substring(0, backupProdVer.indexOf('.')) + '.';
		backupProdVer = backupProdVer.substring(backupProdVer.indexOf('.') + 1);
		backupProductVersion += backupProdVer.substring(0, backupProdVer.indexOf('.')) + '.';
		backupProdVer = backupProdVer.substring(backupProdVer.indexOf('.') + 1);
		backupProductVersion += backupProdVer.substring(0, backupProdVer.indexOf('.'));
		
		// Both branches log the two versions; a mismatch is reported through the false return
		// rather than an exception.
		if(curProductVersion.equals(backupProductVersion)) {
			debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "Valid jar file. Current product version: " + curProductVersion + " and backup jar product version: " + backupProductVersion);
			validJar = true;
			debug.exit("klmapi", CLASS_NAME, "validateRestoreBackupFile");
			return validJar;
		} else {
			debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "Error! Invalid jar file. Current product version: " + curProductVersion + " and backup jar product version: " + backupProductVersion);
			validJar = false;
			debug.exit("klmapi", CLASS_NAME, "validateRestoreBackupFile");
			return validJar;
		}		
	}

	public int getRestoreProgress(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Restore, null);

		return RestoreHandler.getInstance().getProgress();
	}

	public int getRestoreResult(KLMUserSession userSession, String statusMessage) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Restore, null);

		return RestoreHandler.getInstance().getResult(statusMessage);
	}

	public boolean isRestoreRunning(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Restore_IsRunning, null);

		return RestoreHandler.getInstance().isRunning();
	} 

	/**
	 * Wraps RestoreCompatibilityResolver, so that listing and deletion accept the same set of file
	 * names.
	 */
	private static final class TklmBackupFileNameFilter implements FilenameFilter {	
		public boolean accept(File dir, String name) {
			return RestoreCompatibilityResolver.checkBackupFileFilter(dir, name);
		}
	}

	/**
	 * Builds a descriptor for each file in the directory that the backup name filter accepts, and
	 * sets its absolute path. Files whose descriptor cannot be read are traced and left out, so
	 * the returned collection may be empty.
	 */
	public Collection<KLMBackup> listBackups(KLMUserSession userSession, String dirName) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup_List, null);

		//use the default backup directory when none is given
		String backupDir = null;
		// If the default directory lookup throws, backupDir stays null, and new File(null, ".")
		// then resolves to "." relative to the working directory.
		if (dirName == null) {
			try {
				backupDir = BackupRestoreUtils.getBackupDirectory();
			} catch (IOException ioe) {
				debug.trace("klmapi", CLASS_NAME, "listBackups", ioe.getMessage());
			}
		} else {
			backupDir = dirName;
		}
		// Appending "." makes exists() and isDirectory() test the directory itself. A missing path
		// throws CTGKM0901E, and an existing path that is not a directory throws CTGKM0902E.
		File defaultBackupDir = new File(backupDir,".");
		if (!defaultBackupDir.exists()) {
			String key = CTGKM0901E;
			Object[] args = {backupDir};		
			debug.trace("klmapi", CLASS_NAME, "listBackups", resource.getFormattedString(key, args));
			throw new KLMException(key, args);
		} else if (defaultBackupDir.isDirectory()) {
			Collection<KLMBackup> backups = new ArrayList<KLMBackup>();

			File targetBackupFile[] = defaultBackupDir.listFiles(new TklmBackupFileNameFilter());
			for (File backupFile : targetBackupFile) {
				try {
					KLMBackup descriptor = RestoreHandler.readBackupDescriptor(backupFile);
					descriptor.setBackupFilePath(backupFile.getAbsolutePath());
					
					backups.add(descriptor);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "listBackups", e.getMessage());
				}
			}

			return backups;			
		} else {
			//return error, not a directory
			String key = CTGKM0902E;
			Object[] args = {backupDir};		
			debug.trace("klmapi", CLASS_NAME, "getDefaultBackupDir", resource.getFormattedString(key, args));
			throw new KLMException(key, args);
		}
		
	}
		
	/**
	 * Records a resource-management success event only when auditing is configured and the success
	 * category is on. Audit errors are only traced, so they never change the outcome reported to
	 * the caller.
	 */
	private void auditSuccess(String action, String description, String fileName) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, action, fileName, APIUtil.getCallerId(), true);
				event.setAuditMsg(description);
				audit.record(event);
			}
		} catch (KLMException klme) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess",
					"Error logging Audit Event: \n" + klme.getMessage(), klme);
			
		}
	}
	
	/**
	 * Works like auditSuccess, but for the failure category, and uses the exception message as the
	 * audit text.
	 */
	private void auditFailure(String action, String description, String fileName, Exception ex) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, action, fileName, APIUtil.getCallerId(), false);
				event.setAuditMsg((ex != null) ? ex.getMessage() : null);
				audit.record(event);
			}
		} catch (KLMException klme) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure",
					"Error logging Audit Event: \n" + klme.getMessage(), klme);
		}
	}
	
	/**
	 * Does nothing for a null name. While a restore is running from the same path, compared
	 * ignoring case, it refuses with CTGKM0903W. Otherwise it deletes only a regular file whose
	 * name the backup filter accepts, and ignores the boolean result of File.delete.
	 */
	public void delete(KLMUserSession userSession, String fileName) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup, null);
		if (fileName == null) {
			return;
		}

		String restoreFilePath = RestoreHandler.getInstance().getRestoreFilePath();
		if (null != restoreFilePath &&
				fileName.equalsIgnoreCase(restoreFilePath) &&
				RestoreHandler.getInstance().isRunning()) {

			String key = "CTGKM0903W";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "delete", resource.getFormattedString(key, args));
			throw new KLMException(key, args);
		}

		// Resolving to an absolute file gives a bare file name a parent directory, which
		// isBackupFile needs in order to apply the filter.
		File backupFile = new File(fileName).getAbsoluteFile();
		if (backupFile.isFile() && isBackupFile(backupFile)) {
			backupFile.delete();
		}
	}

	private boolean isBackupFile(File file) {
		File dir = file.getParentFile();
		return dir != null && new TklmBackupFileNameFilter().accept(dir, file.getName());
	}

	public String getBackupFileName(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup, null);
		return BackupHandler.getInstance().getBackupFilePath();
	}
	
	public String getRestoreFileName(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Restore, null);
		return RestoreHandler.getInstance().getRestoreFilePath();
	}

	/**
	 * True when the data store reports any certificate or key without a backup; the key query is
	 * skipped once the certificate query already returns true.
	 */
	public boolean existKeyCertWithNoBackup(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup_IsNeeded, null);

		DataStoreLocal ds = APIUtil.getDataStore();		
		return (ds.existCertificatesWithNoBackup() ||
					ds.existKeysWithNoBackup());
	}

	/**
	 * Runs the same data store check as existKeyCertWithNoBackup, but takes no session and checks
	 * no permission.
	 */
	public boolean replicationExistKeyCertWithNoBackup() throws KLMException {
		DataStoreLocal ds = APIUtil.getDataStore();		
		return (ds.existCertificatesWithNoBackup() ||
					ds.existKeysWithNoBackup());
	}

	public Date getLastBackupDate(KLMUserSession userSession) throws KLMException {
		authService.checkPermission(userSession, KLMOperation.Backup_IsNeeded, null);

		return APIUtil.getDataStore().getLastBackupDate();
	}
}
