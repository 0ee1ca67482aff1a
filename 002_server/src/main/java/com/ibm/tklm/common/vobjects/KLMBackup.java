/*
 * Describes one backup archive: its path, when and by whom it was made, the source system and
 * product version it came from, its pBEAlgorithm and dB2Instance names, and the items inside.
 * Items come as a collection of configuration files, a collection of key stores and a single
 * database item. Setters store each value or collection as given, with no checks, so every field
 * stays null until set. getAllFileItems joins the two collections into one new list for code that
 * walks each stored item.
 */
package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.Collection;

public class KLMBackup {
	private String backupFilePath;
	private String timestamp;
	private String productVersion;
	private String sourceOSType;
	private String sourceOSDescription;
	private String productHomeDir;
	private String createdBy;
	private String pBEAlgorithm;
	private String dB2Instance;
	private Collection<KLMBackupFileItem> configFileItems;
	private Collection<KLMBackupItem> keystoreItems;
	/**
	 * The database item sits outside the two collections and is not part of the getAllFileItems
	 * result.
	 */
	private KLMBackupDatabaseItem databaseMetaDataItem;
	private String description;
	private String backupVersion;
	public void setBackupFilePath(String backupFilePath) {
		this.backupFilePath = backupFilePath;
	}
	public String getProductHomeDir() {
		return productHomeDir;
	}
	public String getBackupFilePath() {
		return backupFilePath;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getDescription() {
		return description;
	}
	public String getSourceOSType() {
		return sourceOSType;
	}
	public String getSourceOSDescription() {
		return sourceOSDescription;
	}
	public String getBackupVersion() {
		return backupVersion;
	}
	/** Not set by any caller here. */
	private String checksum;
	public String getChecksum() {
		return checksum;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public String getProductVersion() {
		return productVersion;
	}
	public Collection<KLMBackupItem> getKeystoreItems() {
		return keystoreItems;
	}
	public Collection<KLMBackupFileItem> getConfigFileItems() {
		return configFileItems;
	}
	public KLMBackupDatabaseItem getDatabaseMetaDataItem() {
		return databaseMetaDataItem;
	}
	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}
	public void setSourceOSType(String sourceOSType) {
		this.sourceOSType = sourceOSType;
	}
	public void setSourceOSDescription(String sourceOSDescription) {
		this.sourceOSDescription = sourceOSDescription;
	}
	public void setProductHomeDir(String productHomeDir) {
		this.productHomeDir = productHomeDir;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public void setPBEAlgorithm(String pBEAlgorithm) {
		this.pBEAlgorithm = pBEAlgorithm;
	}
	public void setDB2Instance(String dB2Instance) {
		this.dB2Instance = dB2Instance;
	}
	public void setConfigFileItems(Collection<KLMBackupFileItem> configFileItems) {
		this.configFileItems = configFileItems;
	}
	public void setKeystoreItems(Collection<KLMBackupItem> keystoreItems) {
		this.keystoreItems = keystoreItems;
	}
	public void setDatabaseMetaDataItem(KLMBackupDatabaseItem databaseMetaDataItem) {
		this.databaseMetaDataItem = databaseMetaDataItem;
	}
	/** The key store items, then the configuration file items. */
	public Collection getAllFileItems() {
		// The list is typed on the base class so that key store items and KLMBackupFileItem
		// entries fit in it together. A new list is built on each call, so changing it leaves the
		// stored collections alone, though the item objects are shared.
		Collection<KLMBackupItem> all = new ArrayList<KLMBackupItem>();
		// A collection that was never set is skipped. With three key store items and no config
		// items the result holds those three; with neither set it is empty, not null.
		if (keystoreItems != null) {
			all.addAll(keystoreItems);
		}
		if (configFileItems != null) {
			all.addAll(configFileItems);
		}
		return all;
	}
	public String getPBEAlgorithm() {
		return pBEAlgorithm;
	}
	public String getDB2Instance() {
		return dB2Instance;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setBackupVersion(String backupVersion) {
		this.backupVersion = backupVersion;
	}
}
