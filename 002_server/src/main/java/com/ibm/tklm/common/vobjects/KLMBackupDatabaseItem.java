/*
 * Describes the database part of a backup: its timestamp, database version and type, the
 * rollforward stop time and where the backup was written. The constructor marks each instance as a
 * DATABASE backup.
 */
package com.ibm.tklm.common.vobjects;

public class KLMBackupDatabaseItem extends KLMBackupItem {
	public KLMBackupDatabaseItem() {
		setBackupType(BACKUP_TYPE.DATABASE);
	}
	private String backupTimestamp;
	private String dBVersion;
	private String rollforwardStopTime;
	private String backupDirectoryPath;
	private String backupFilePath;
	private DB_TYPE databaseType;
	public void setBackupTimestamp(String backupTimestamp) {
		this.backupTimestamp = backupTimestamp;
	}
	public void setDBVersion(String dBVersion) {
		this.dBVersion = dBVersion;
	}
	public void setRollforwardStopTime(String rollforwardStopTime) {
		this.rollforwardStopTime = rollforwardStopTime;
	}
	public void setBackupDirectoryPath(String backupDirectoryPath) {
		this.backupDirectoryPath = backupDirectoryPath;
	}
	public String getBackupDirectoryPath() {
		return backupDirectoryPath;
	}
	public String getBackupTimestamp() {
		return backupTimestamp;
	}
	public void setBackupFilePath(String backupFilePath) {
		this.backupFilePath = backupFilePath;
	}
	public String getRollforwardStopTime() {
		return rollforwardStopTime;
	}
	/** Whether the database backup went to a file path on this machine (set from the backup directory listing). */
	public boolean isLocalBackupFilePathAccessible() {
		// True for any non-null path, including an empty string; this method does not look at the
		// file system.
		return backupFilePath != null;
	}
	public String getBackupFilePath() {
		return backupFilePath;
	}
	public DB_TYPE getDatabaseType() {
		return databaseType;
	}
	public String getDBVersion() {
		return dBVersion;
	}
	public void setDatabaseType(DB_TYPE databaseType) {
		this.databaseType = databaseType;
	}

	public static enum DB_TYPE {
		DB2;

		public static DB_TYPE getDB_TYPE(String name) {
			// valueOf matches exactly: "DB2" gives DB2, while "db2" throws
			// IllegalArgumentException and null throws NullPointerException.
			return valueOf(name);
		}
	}
}
