/*
 * Backup and restore contract, declared as an interface unlike the abstract SPI classes beside it;
 * every call takes the caller's session and declares KLMException. Beside backup and restore there
 * are calls that report whether each is running, its progress and its result, plus listing, naming
 * and deleting backup files.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMUserSession;

import java.util.Collection;
import java.util.Date;

/*
 * Backup and restore of the key server data.
 */
public interface BackupServiceSpi {
	public int backup(KLMUserSession userSession, String outputFileName, String filePassword, String destKeystorePath, String destTruststorePath, Boolean backupSysZKeyStore) throws KLMException;
	public boolean isBackupRunning(KLMUserSession userSession) throws KLMException;
	/**
	 * The int is read against BackupService.BACKUP_PROGRESS ordinals, e.g. 4 is BACKUP_DATABASE
	 * and 7 is COMPLETED.
	 */
	public int getBackupProgress(KLMUserSession userSession) throws KLMException;
	/**
	 * The int matches BackupService.RESULT ordinals: 0 SUCCESS, 1 FAILURE, 2
	 * WRITE_LASTBACKUPINFO_FAILED.
	 */
	public int getBackupResult(KLMUserSession userSession, String statusMessage) throws KLMException;
	public int restore(KLMUserSession userSession, String inputFileName, String filePassword) throws KLMException;
	public boolean isRestoreRunning(KLMUserSession userSession) throws KLMException;
	/**
	 * Read against BackupService.RESTORE_PROGRESS ordinals, e.g. 2 is CREATE_TEMP_DIR and 5 is
	 * RESTORE_DATABASE.
	 */
	public int getRestoreProgress(KLMUserSession userSession) throws KLMException;
	public int getRestoreResult(KLMUserSession userSession, String statusMessage) throws KLMException;
	public Collection<KLMBackup> listBackups(KLMUserSession userSession, String dirName) throws KLMException;
	public String getBackupFileName(KLMUserSession userSession) throws KLMException;
	public String getRestoreFileName(KLMUserSession userSession) throws KLMException;
	public void delete(KLMUserSession userSession, String fileName) throws KLMException;
	public boolean existKeyCertWithNoBackup(KLMUserSession userSession) throws KLMException;
	public Date getLastBackupDate(KLMUserSession userSession) throws KLMException;
}
