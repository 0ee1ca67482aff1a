/*
 * Restores the DB2 database from a backup item by running the dbtklmrestore script as a child
 * process. Database name, admin instance, install directory and instance home come from the tip
 * properties, and only the values the current OS needs are required. On Windows the arguments are
 * checked for shell-special characters and joined into one cmd line. Elsewhere they go to exec as
 * an argument array, with TKLM_ROOT/restore as the working directory. Success needs both exit code
 * 0 and a stdout line containing Return=0. Each failed check throws RestoreException with its own
 * message ID and numeric type.
 */
package com.ibm.tklm.server.db;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.RestoreException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.server.backup.BackupRestoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Restore {
	
	private static Restore theInstance = null;
	
	// keys in the tip.properties file for database information
	private static String TKLM_DB_NAME = "TKLM_DB_NAME";
	private static String TKLM_DB_ADMIN = "TKLM_DB_ADMIN";
	/**
	 * The install directory is required only on Windows, and the instance home only on other
	 * systems.
	 */
	private static String TKLM_DB_INSTALL_DIR = "DB2_INSTALL_DIRECTORY";
	private static String TKLM_DB_HOME = "TKLM_DB_HOME";
	
	
	private Restore() {
	}
	
	public static Restore getInstance() {
		if(theInstance == null) {
			theInstance = new Restore();
		}
		
		return theInstance;
	}
	
	private static final String className = Restore.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	public void restore(KLMBackupDatabaseItem item) throws RestoreException {
		debug.entry("klmstoreapi", className, "restore");
		
		String databaseName = null;
        String dbInstance = null;
        String dbInstallDirectory = null;
        String dbInstanceHome = null;
        String dbInstallDirectoryFixed = null;
        
        try {
        // Any failure while reading the tip properties becomes CTGKM0806E with type 5, before any
        // value is checked.
        Properties properties = TKLMUtil.getTipProperties();
        
        databaseName = properties.getProperty(TKLM_DB_NAME);
        dbInstance = properties.getProperty(TKLM_DB_ADMIN);
        dbInstallDirectory = properties.getProperty(TKLM_DB_INSTALL_DIR);
        dbInstanceHome = properties.getProperty(TKLM_DB_HOME);
        }catch(Exception e) {
        	RestoreException re = new RestoreException("CTGKM0806E", e);
        	re.setExceptionType(5);
        	throw re;
        }
        		
        // Restore log file name.
        String backupLogFile = "db2restore.log";

        // Each missing value raises CTGKM0807E with the property key as its token and a type that
        // identifies it: name 0, admin 4, install directory 7, home 8.
        if (databaseName == null) {
        	RestoreException e = new RestoreException("CTGKM0807E",new Object[] {TKLM_DB_NAME});
        	e.setExceptionType(0);
        	throw e;
        }
        debug.trace("klmstoreapi", className, "restore", "databaseName=" + databaseName);

        if (dbInstance == null) {
        	RestoreException e = new RestoreException("CTGKM0807E",new Object[] {TKLM_DB_ADMIN});
        	e.setExceptionType(4);
        	throw e;
        }
        debug.trace("klmstoreapi", className, "restore", "dbInstance=" + dbInstance);
        
        String osname = System.getProperty("os.name");
        if (osname.startsWith("Windows")) {
            // running on Windows
            if (dbInstallDirectory == null) {
            	RestoreException e = new RestoreException("CTGKM0807E",new Object[] {TKLM_DB_INSTALL_DIR});
            	e.setExceptionType(7);
            	throw e;
            }
            // Example: install directory C:\DB2 gives C:\DB2\BIN, the folder from which db2cmd is
            // launched below.
            dbInstallDirectoryFixed = dbInstallDirectory + "\\BIN";
            debug.trace("klmstoreapi", className, "restore", "dbInstallDirectoryFixed=" + dbInstallDirectoryFixed);
        } else {
            // unix e.g. Linux, AIX, ...
            if (dbInstanceHome == null) {
            	RestoreException e = new RestoreException("CTGKM0807E",new Object[] {TKLM_DB_HOME});
            	e.setExceptionType(8);
            	throw e;
            }
            debug.trace("klmstoreapi", className, "restore", "dbInstanceHome=" + dbInstanceHome);
        }
        
        String backupDirectoryPath = null;
        
		try {
			// The item's stored path is resolved through BackupRestoreUtils. Its data store errors
			// are rethrown keeping the same message ID and tokens.
			backupDirectoryPath = BackupRestoreUtils.resolveDatabaseBackupDirectoryPath(item.getBackupDirectoryPath());
		} catch (TklmDataStoreException e1) {
			throw new RestoreException(e1.getMessageID(),e1.getTokens());
		}
        if (backupDirectoryPath == null) {
        	RestoreException e = new RestoreException("CTGKM0808E");
        	e.setExceptionType(1);
        	throw e;
        }
        
        debug.trace("klmstoreapi", className, "restore", "Restore files from backupFilePath=" + backupDirectoryPath);
        
        // The timestamp is required (CTGKM0809E, type 9). The rollforward stop time is not checked
        // and may be null.
        String backupTimestamp = item.getBackupTimestamp();
        if (backupTimestamp == null) {
        	RestoreException e = new RestoreException("CTGKM0809E");
        	e.setExceptionType(9);
        	throw e;
        }
        
        // When null, this value reaches the script as the text null on both platforms, through
        // string concatenation here and String.valueOf in the argument array.
        String rollforwardStopTime = item.getRollforwardStopTime();
        
        // Running restore command through Java Runtime.exec().
        String cmdToExecute;
        String scriptName = null;
        String scriptBackupFileName = null;

        if (System.getProperty("os.name").startsWith("Windows")) {
            // running on Windows
            checkWindowsArgument(backupDirectoryPath);
            checkWindowsArgument(backupTimestamp);
            checkWindowsArgument(rollforwardStopTime);
        	scriptName = TKLMUtil.TKLM_ROOT+"\\BIN\\DB\\" + "dbtklmrestore" + ".bat";
            // Ensures exactly one backslash before the closing quote. Example: D:\bk\ only gets a
            // quote and space appended, while D:\bk gets a backslash, quote and space, so both
            // become D:\bk\" followed by a space.
            scriptBackupFileName = (backupDirectoryPath.charAt(backupDirectoryPath.length() - 1) == '\\'?"\" ":"\\\" ");
            // db2cmd runs the .bat script with arguments in this order: log file, instance,
            // database, quoted backup path, timestamp, rollforward stop time. Unlike the Unix
            // form, the instance home is not passed.
            cmdToExecute = "cmd /c \"\"" + dbInstallDirectoryFixed + "\\" + "db2cmd\" /w /c /i \\\"" + scriptName + "\\\"" + " " + backupLogFile + " " + dbInstance + " " + databaseName + " " + "\\\"" + backupDirectoryPath + scriptBackupFileName +
            		backupTimestamp + " " + rollforwardStopTime + "\"";
            debug.trace("klmstoreapi", className, "restore", "cmdToExecute(Windows) =" + cmdToExecute);
        } else {
            // unix e.g. Linux, AIX, ...
        	scriptName = TKLMUtil.TKLM_ROOT+"/bin/db/" + "dbtklmrestore" + ".sh";
            // This Unix string is only traced. The process is started from the command array
            // below, which carries the same arguments in the same order.
            cmdToExecute = scriptName + " " + backupLogFile + " " + dbInstance + " " + databaseName + " " + dbInstanceHome + " " + backupDirectoryPath + " " +
            		backupTimestamp + " " + rollforwardStopTime;
            debug.trace("klmstoreapi", className, "restore", "cmdToExecute(Unix) =" + cmdToExecute);
        }

		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		StringBuffer inMsgBuffer = null;
		BufferedReader br = null;
		StringBuffer errMsgBuffer = null;
		BufferedReader brE = null;
		String line = null;
		final String lineSeparator = System.getProperty("line.separator");
		// Passing separate array elements to exec starts the script without a shell, so a value
		// containing spaces stays one argument.
		String[] command = {scriptName, backupLogFile, dbInstance, databaseName, dbInstanceHome, backupDirectoryPath,
				backupTimestamp, String.valueOf(rollforwardStopTime)};
		int returnCode = -1;
		boolean backupWasSuccessful = false;
		boolean foundReturnCodeZero = false;

		try {
			inMsgBuffer = new StringBuffer("");
			File restoreFolderFile = new File(TKLMUtil.TKLM_ROOT + "/restore/");
			if (System.getProperty("os.name").startsWith("Windows")) {
				process = runtime.exec(cmdToExecute);
			} else {
				process = runtime.exec(command, null, restoreFolderFile);
			}

			InputStream stdin = process.getInputStream();
			InputStream stderr = process.getErrorStream();
			errMsgBuffer = new StringBuffer("");
			brE = new BufferedReader(new InputStreamReader(stderr));
			final StringBuffer errBuffer = errMsgBuffer;
			final BufferedReader errReader = brE;
			// stderr is read on its own thread so the script cannot block on a full pipe
			Thread errThread = new Thread() {
				public void run() {
					try {
						String errLine = errReader.readLine();
						while (errLine != null) {
							errBuffer.append(lineSeparator).append(errLine);
							errLine = errReader.readLine();
						}
						errReader.close();
					} catch (Exception ignored) {
					}
				}
			};
			errThread.start();

			br = new BufferedReader(new InputStreamReader(stdin));
			String os = System.getProperty("os.name");
			line = br.readLine();
			// backupWasSuccessful latches to true on the first line containing Return=0, and later
			// lines never reset it. foundReturnCodeZero only reflects the current line.
			while (line != null) {
				// the restore script reports success with a "Return=0" line
				if (os.toLowerCase().indexOf("windows") != -1) {
					String expectedString = "Return=0";
					foundReturnCodeZero = line.contains(expectedString);
					if (foundReturnCodeZero) {
						backupWasSuccessful = true;
					}
				} else {
					String expectedString = "Return=0";
					foundReturnCodeZero = line.contains(expectedString);
					if (foundReturnCodeZero) {
						backupWasSuccessful = true;
					}
				}
				
				inMsgBuffer = inMsgBuffer.append(lineSeparator).append(line);
				line = br.readLine();
			}
			br.close();
			// Joining the stderr thread before waitFor makes sure both pipes are fully drained
			// before the exit code is collected.
			errThread.join();
			returnCode = process.waitFor();
		} catch (Exception e) {
			RestoreException e1 = new RestoreException("CTGKM0850E",e);
			e1.setExceptionType(3);
			throw e1;
		}

		// Both conditions must hold. Example: exit 0 with no Return=0 line fails, and a Return=0
		// line with exit 4 also fails.
		if (returnCode != 0 || false == backupWasSuccessful) {
			RestoreException e = new RestoreException("CTGKM0850E");
			e.setExceptionType(3);
        	throw e;
		}else {
			debug.exit("klmstoreapi", className, "restore", "Restore done successfully.");
			return;
		}
	}

	/**
	 * A null value is accepted because the rollforward stop time may be null. The method rejects a
	 * double quote, &, |, <, >, ^, %, carriage return or line feed with the same CTGKM0850E type 3
	 * used for a failed run.
	 */
	private static void checkWindowsArgument(String value) throws RestoreException {
		if (value == null) {
			return;
		}
		String special = "\"&|<>^%\r\n";
		for (int i = 0; i < special.length(); i++) {
			if (value.indexOf(special.charAt(i)) != -1) {
				RestoreException e = new RestoreException("CTGKM0850E");
				e.setExceptionType(3);
				throw e;
			}
		}
	}

}
