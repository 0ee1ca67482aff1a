/*
 * Static helpers shared by backup and restore: they choose and create backup directories, read and
 * update settings through a lazily loaded configuration, obtain a data store bean, describe the
 * host OS and format timestamps. Every setting read or write goes through getConfig, which builds
 * one Config instance and keeps it in a static field for later calls. Directory resolution falls
 * back in order: the caller's path, then a configured path, then a default. For general backups
 * the default is a backup folder under the product root, and for the database it is the system
 * temporary directory.
 */
package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.ejb.DataStoreBeanUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.ejb.CreateException;
import javax.naming.NamingException;

public class BackupRestoreUtils {
    /**
     * Set by getConfig on first use. If Config.getInstance throws, it stays null and the next call
     * tries again. If only init throws, the instance is kept anyway and the error is just printed.
     */
    private static Config config = null;

    private static KMSDebug debug = KMSDebug.getDebug();

    private static String CLASS_NAME = BackupRestoreUtils.class.getName();

    public final static String TKLM_VERSION = "tklm.version";

    /**
     * Configuration key for the backup directory. It is read by getBackupDirectory and
     * resolveBackupDirectory and written by updateBackupDirProperty.
     */
    public final static String TKLM_BACKUP_DIR = "tklm.backup.dir";

    /**
     * This key is looked up in DataStoreConfig, not in the general configuration.
     */
    public final static String DB2_BACKUP_PATH = "tklm.backup.db2.dir";

    private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";

    private static final String OS_NAME = "os.name";

    private static final String OS_VERSION = "os.version";

    private static final String OS_ARCHITECTURE = "os.arch";

    /**
     * Message codes passed to KLMException by backup and restore code; the text for each code is
     * defined elsewhere.
     */
    final static String CTGKM0901E = "CTGKM0901E";

    public final static String CTGKM0903W = "CTGKM0903W";

    final static String CTGKM0904W = "CTGKM0904W";

    final static String CTGKM0905E = "CTGKM0905E";

    final static String CTGKM0906E = "CTGKM0906E";

    final static String CTGKM0907E = "CTGKM0907E";

    final static String CTGKM0908E = "CTGKM0908E";

    final static String CTGKM0909E = "CTGKM0909E";

    final static String CTGKM0915W = "CTGKM0915W";

    /**
     * Creates a unique temporary directory.
     * 
     * @param dir Absolute path of the directory where the temporary directory
     *            needs to be created.
     * @param fileName Name of the file to be appended to the temporary
     *            directory
     * @return File The created temporary directory.
     */
    public static File createTempDirectory(String dir, String fileName){
        // The random UUID prefix keeps names apart when calls repeat the same dir and fileName.
        // For example, dir /tmp and fileName data give /tmp/<uuid>_data on a '/' system.
        UUID uuid = UUID.randomUUID();
        String dirName = dir + File.separator + uuid + "_" + fileName;
        File file = new File(dirName);
        // The result of mkdir is ignored, and parent directories are not created. The same File is
        // returned whether or not the directory now exists.
        file.mkdir();

        return file;
    }

    /**
     * Synchronized so that concurrent first calls create and initialise only one Config.
     */
    private static synchronized Config getConfig(){
        if(config == null){
            try{
                config = Config.getInstance(CONFIG_IMPL_CLASS);
                config.init();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return config;
    }

    public static String getBackupDirectory() throws KLMException, IOException{
        // A configured path is returned as is, with no existence check. Only the default path
        // under TKLM_ROOT is created when missing.
        String backupDir = (String) BackupRestoreUtils.getConfig().get(TKLM_BACKUP_DIR);
        if(backupDir == null){
            backupDir = TKLMUtil.TKLM_ROOT + File.separator + "backup";
            File backupFile = new File(backupDir);

            if(!backupFile.exists()){
                backupFile.mkdirs();
            }
        }

        return backupDir;
    }

    /**
     * Tries three candidates in order: the argument, the configured TKLM_BACKUP_DIR, and the
     * backup folder under TKLM_ROOT. It returns the first candidate that is missing or is an
     * existing directory. A missing one is created with mkdirs, whose result is not checked. A
     * candidate that exists as a regular file is skipped.
     */
    public static String resolveBackupDirectory(String backupDir)throws KLMException {
        final String methodName = "resolveBackupDirectory()";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        String dirPath = null;

        if (backupDir != null) {
            File inputDir = new File(backupDir);
            if (!inputDir.exists()) {
                inputDir.mkdirs();
                dirPath = backupDir;
                return dirPath;
            } else {
                if (inputDir.isDirectory()) {
                    dirPath = backupDir;
                    debug.exit("klmstoreapi", CLASS_NAME, methodName, dirPath);
                    return dirPath;
                }
            }
        }

        // Reached when the argument is null or names an existing regular file.
        String backupDirPath = (String) getConfig().get(TKLM_BACKUP_DIR);

        if (backupDirPath != null) {
            File dir = new File(backupDirPath);
            if (!dir.exists()) {
                dir.mkdirs();
                dirPath = backupDirPath;
                debug.exit("klmstoreapi", CLASS_NAME, methodName, dirPath);
                return dirPath;
            } else {
                if (dir.isDirectory()) {
                    dirPath = backupDirPath;
                    debug.exit("klmstoreapi", CLASS_NAME, methodName, dirPath);
                    return dirPath;
                }
            }
        }

        dirPath = TKLMUtil.TKLM_ROOT + File.separator + "backup";;

        if (dirPath != null) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
                debug.exit("klmstoreapi", CLASS_NAME, methodName, dirPath);
                return dirPath;
            } else {
                if (dir.isDirectory()) {
                    debug.exit("klmstoreapi", CLASS_NAME, methodName, dirPath);
                    return dirPath;
                }
            }
        }

        // Reached only when all three candidates exist as regular files, so the caller gets null.
        debug.exit("klmstoreapi", CLASS_NAME, methodName, dirPath);
        return null;
    }

    /**
     *  Resolves the database backup directory: the given directory, the one
     *  configured in the data store configuration, or the system temporary directory.
     */
    public static String resolveDatabaseBackupDirectoryPath(String backupDir) throws TklmDataStoreException{
        final String methodName = "resolveDatabaseBackupDirectoryPath()";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{backupDir});

        String dirPath = null;

        if (backupDir != null) {
            File inputDir = new File(backupDir);
            // Unlike resolveBackupDirectory, a missing directory is not created here; the method
            // falls through to the next candidate.
            if (inputDir.isDirectory() && inputDir.exists()) {
                debug.exit("klmstoreapi", CLASS_NAME, methodName);
                return backupDir;
            }
        }

        String backupDirPath = (String)DataStoreConfig.getInstance().get(DB2_BACKUP_PATH);
        debug.trace("klmstoreapi", CLASS_NAME, methodName, DB2_BACKUP_PATH + "=" + backupDirPath);

        if (backupDirPath != null) {
            File dir = new File(backupDirPath);
            if (dir.isDirectory() && dir.exists()) {
                debug.exit("klmstoreapi", CLASS_NAME, methodName);
                return backupDirPath;
            }
        }

        File tempFile = null;
        try{
            // The temp file only serves to locate the system temporary directory. Its parent path
            // is kept and the file itself is deleted straight away. A null suffix gives the file a
            // .tmp ending.
            tempFile = File.createTempFile("tklm.db2.backup.dir", null);
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "File.createTempFile(...)=" + tempFile.getAbsolutePath());
        }catch(IOException ioe){
            debug.trace("klmstoreapi", CLASS_NAME, methodName, ioe);
            debug.exit("klmstoreapi", CLASS_NAME, methodName);
            // A null result tells the caller that no directory could be found.
            return null;
        }

        dirPath = tempFile.getParentFile().getAbsolutePath();
        tempFile.delete();

        debug.exit("klmstoreapi", CLASS_NAME, methodName, dirPath);
        return dirPath;
    }

    public static String getOS(){
        // Decides by the separator character alone: '/' gives UNIX, and anything else, such as
        // '\', gives WINDOWS.
        int path_separator = (int)File.separatorChar;
        if (path_separator == '/')
            return "UNIX";
        else
            return "WINDOWS";
    }

    public static String getOSDetails(){
        String osName = System.getProperty(OS_NAME);
        String osArch = System.getProperty(OS_ARCHITECTURE);
        String osVersion = System.getProperty(OS_VERSION);

        // For example, name Linux, arch amd64 and version 5.4 give Linux:amd64:5.4. A missing
        // property shows up as the text null.
        return osName + ":" + osArch + ":" + osVersion;
    }

    /*******************
     * getDataStore - returns a DataStoreLocal to the caller.
     * 
     ********************/
    public static DataStoreLocal getDataStore() throws KLMException {

        try{
            // Each call creates a new bean from the local home. Lookup, create and data store
            // failures are each traced and rethrown as KLMTemplateException with the cause
            // attached.
            return DataStoreBeanUtil.getLocalHome().create();
        }catch(NamingException se){
            debug.trace(CLASS_NAME, "getDataStore", "Exception: " + se.toString(), se);
            throw new KLMTemplateException(se);
        }catch(CreateException ce){
            debug.trace(CLASS_NAME, "getDataStore", "Exception: " + ce.toString(), ce);
            throw new KLMTemplateException(ce);
        }catch(TklmDataStoreException tdse){
            debug.trace(CLASS_NAME, "getDataStore", "Exception: " + tdse.toString(), tdse);
            throw new KLMTemplateException(tdse);
        }
    }

    public static String getConfigLocation() throws KLMException{
        String path = null;

        try{
            // Any exception, checked or unchecked, becomes a KLMException with a fixed message.
            // The original cause appears only in the trace.
            path = TKLMUtil.getConfigLocation();
        }catch(Exception e){
            debug.trace("klmapi", CLASS_NAME, "getConfigLocation", "Restore failed", e);
            throw new KLMException("Error getting configuration file");
        }

        return path;
    }

    public static boolean isDatabaseBackupDisabled() throws KLMException{
        debug.entry("klmapi", CLASS_NAME, "isDatabaseBackupDisabled");

        // A missing key means backups are enabled. The value's toString is compared to true
        // ignoring case, so TRUE or True disable database backup, while yes or 1 do not.
        Object disableObject = getConfig().get("disableDatabaseBackup");
        if(disableObject == null){
            debug.exit("klmapi", CLASS_NAME, "isDatabaseBackupDisabled", false);
            return false;
        }
        String disable = disableObject.toString();
        if(disable.equalsIgnoreCase("true")){
            debug.exit("klmapi", CLASS_NAME, "isDatabaseBackupDisabled", true);
            return true;
        }

        debug.exit("klmapi", CLASS_NAME, "isDatabaseBackupDisabled", false);
        return false;
    }

    public static void updateBackupDirProperty(String backupDir)
    throws KLMException
    {
        // replace only changes the in-memory configuration; the following write persists it. Both
        // calls use the one shared Config from getConfig.
        getConfig().replace(TKLM_BACKUP_DIR, backupDir);
        getConfig().write();
    }

    /**
     * This method takes in a date and timezone and formats it accordingly.
     * @param aFmt String representing a format
     * @param aDate Date object 
     * @param aTimeZone TimeZone object
     * @return String representing a formated timestamp
     */
    public static String getFormattedTimestamp(String aFmt, Date aDate, TimeZone aTimeZone){
    	// A new formatter is built on each call, so threads never share one. A null zone leaves
    	// the JVM default zone in place. For example, pattern yyyyMMdd with zone UTC formats new
    	// Date(0) as 19700101.
    	SimpleDateFormat sdf = new SimpleDateFormat(aFmt);
    	if(aTimeZone != null) sdf.setTimeZone(aTimeZone);
    	return sdf.format(aDate);

    }

}
