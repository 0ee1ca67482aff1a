package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;

import java.util.Collection;
import java.util.Date;

/**
 * Every method passes the caller's session straight to the provider; this class keeps no state and
 * checks nothing itself.
 */
public class BackupService implements KLMService
{
    private BackupServiceSpi spi;

    /**
     * Package-private constructor; a null provider is not rejected here and fails on the first
     * call.
     */
    BackupService (BackupServiceSpi spi)
    {
        this.spi = spi;
    }

    /**
     * Performs backup
     * @param backupLocation Backup location
     * @param fileName Backup file name
     * @param password Password used for the backup archive.
     *
     * @return an integer indicating if the operation succeeded
     * @throws KLMException
     */
    public int backup(KLMUserSession session, String backupLocation, String fileName, String subfileName, String password, Boolean useMetaData) throws KLMException
    {
        return spi.backup(session, backupLocation, fileName, subfileName, password, useMetaData);
    }

    /**
     * Indicates if there is ongoing backup process
     *
     * @return True if ongoing backup, false otherwise
     * @throws KLMException
     */
    public boolean isBackupRunning(KLMUserSession session) throws KLMException
    {
        return spi.isBackupRunning(session);
    }

    /**
     * Returns progress percentage of the ongoing backup
     *
     * @return Backup progress percentage
     * @throws KLMException
     */
    public int getBackupProgress(KLMUserSession session) throws KLMException
    {
        return spi.getBackupProgress(session);
    }

    /**
     * Gets backup result
     *
     * @param fileName Backup file name
     * @return an integer indicating if the operation succeeded
     * @throws KLMException
     */
    public int getBackupResult(KLMUserSession session, String fileName) throws KLMException
    {
        return spi.getBackupResult(session, fileName);
    }

    /**
     * Performs restore
     *
     * @param fileName Restore file name
     * @param password Password used for the restore archive.
     *
     * @return an integer indicating if the operation succeeded
     * @throws KLMException
     */
    public int restore(KLMUserSession session, String fileName, String password) throws KLMException
    {
        return spi.restore(session, fileName, password);
    }

    /**
     * Indicates if there is running restore operation
     *
     * @return True - if restore, False - otherwise
     * @throws KLMException
     */
    public boolean isRestoreRunning(KLMUserSession session) throws KLMException
    {
        return spi.isRestoreRunning(session);
    }

    /**
     * Returns progress percentage of the ongoing restore
     *
     * @return Progress percentage
     * @throws KLMException
     */
    public int getRestoreProgress(KLMUserSession session) throws KLMException
    {
        return spi.getRestoreProgress(session);
    }

    /**
     * Gets restore result
     *
     * @param fileName Restore file name
     * @return an integer indicating if the operation succeeded
     * @throws KLMException
     */
    public int getRestoreResult(KLMUserSession session, String fileName) throws KLMException
    {
        return spi.getRestoreResult(session, fileName);
    }
    
    /**
     * Lists the backup archives in the given location.
     * 
     * @return A list of archives
     * @throws KLMException
     */
    public Collection<KLMBackup> listBackups(KLMUserSession session, String location) throws KLMException
    {
        return spi.listBackups(session, location);
    }

    /**
     * Gets full name of a backup file.
     * 
     * @return Backup file name.
     * @throws KLMException
     */
    public String getBackupFileName(KLMUserSession session) throws KLMException
    {
        return spi.getBackupFileName(session);
    }
    
    /**
     * Gets full name of a restore file.
     * 
     * @return Restore file name.
     * @throws KLMException
     */
    public String getRestoreFileName(KLMUserSession session) throws KLMException
    {
        return spi.getRestoreFileName(session);
    }

    /**
     * Deletes a backup archive.
     * 
     * @param filename File name of the archive to delete
     * @throws KLMException
     */
    public void delete(KLMUserSession session, String filename) throws KLMException
    {
        spi.delete(session, filename);
    }

    /**
     * Determines if there are any keys or certificates that are not backed up.
     * 
     * @throws KLMException
     */
    public boolean existKeyCertWithNoBackup(KLMUserSession session) throws KLMException
    {
        return spi.existKeyCertWithNoBackup(session);
    }

    public Date getLastBackupDate(KLMUserSession session) throws KLMException
    {
        return spi.getLastBackupDate(session);
    }
}
