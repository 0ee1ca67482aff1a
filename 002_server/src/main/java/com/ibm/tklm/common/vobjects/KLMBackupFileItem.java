/*
 * Describes one plain file stored in a backup: its original path, date, size and checksum, all
 * kept as strings. The constructor marks each instance as a FILE backup, so getBackupType reports
 * FILE without a caller setting it.
 */
package com.ibm.tklm.common.vobjects;

public class KLMBackupFileItem extends KLMBackupItem {
	public KLMBackupFileItem() {
		setBackupType(BACKUP_TYPE.FILE);
	}
	private String originalFilePath;
	private String fileDate;
	private String fileSize;
	private String checksum;
	public void setOriginalFilePath(String originalFilePath) {
		this.originalFilePath = originalFilePath;
	}
	public String getOriginalFilePath() {
		return originalFilePath;
	}
	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	public String getChecksum() {
		return checksum;
	}
}
