/*
 * Base record of an entry in a backup archive: the archive entry name, whether it is a database or
 * a file backup, and what kind of item it holds. A plain instance leaves the backup type null; the
 * two subclass constructors set it. toString gives the entry name, which is null until set.
 */
package com.ibm.tklm.common.vobjects;

public class KLMBackupItem {
	private String jarEntryName;
	private BACKUP_TYPE backupType;
	private ITEM_TYPE itemType;
	public void setJarEntryName(String jarEntryName) {
		this.jarEntryName = jarEntryName;
	}
	public void setBackupType(BACKUP_TYPE backupType) {
		this.backupType = backupType;
	}
	public void setItemType(ITEM_TYPE itemType) {
		this.itemType = itemType;
	}
	public BACKUP_TYPE getBackupType() {
		return backupType;
	}
	public ITEM_TYPE getItemType() {
		return itemType;
	}
	public String getJarEntryName() {
		return jarEntryName;
	}

	public String toString() {
		return jarEntryName;
	}

	public static enum ITEM_TYPE {
		CONFIG, META_DATA, KEYSTORE;

		public static ITEM_TYPE getITEM_TYPE(String name) {
			return valueOf(name);
		}
	}

	public static enum BACKUP_TYPE {
		DATABASE, FILE;

		/**
		 * Both lookup helpers use valueOf, so a name must match a constant exactly, case included.
		 */
		public static BACKUP_TYPE getBACKUP_TYPE(String name) {
			return valueOf(name);
		}
	}
}
