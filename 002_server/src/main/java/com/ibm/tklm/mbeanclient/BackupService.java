package com.ibm.tklm.mbeanclient;

/** Progress and result codes of backup and restore (their ordinals are what the services answer). */
public class BackupService {

	public enum BACKUP_PROGRESS {
		IDLE, INITIALIZE, BACKUP_CONFIG_FILES, BACKUP_KEYSTORES, BACKUP_DATABASE, CREATE_BACKUP_JAR, CLEANUP, COMPLETED
	}

	public enum RESTORE_PROGRESS {
		IDLE, INITIALIZE, CREATE_TEMP_DIR, RESTORE_CONFIG_FILES, RESTORE_KEYSTORES, RESTORE_DATABASE, CLEANUP, COMPLETED
	}

	public enum RESULT {
		SUCCESS, FAILURE, WRITE_LASTBACKUPINFO_FAILED
	}
}
