/*
 * Holds the stored record of one client: its uuid, host and port, name, type and deviceTypeUUID,
 * primary and backup contact e-mail and phone, its capabilities, mechanisms, information and
 * cryptoUsage text, and five free additional info fields. Each field has a plain getter and setter
 * with no checks or conversion.
 */
package com.ibm.tklm.common.vobjects;

public class KLMClient {
	private String uuid;
	private String host;
	/**
	 * The int fields port, type and deviceTypeUUID start at 0 when never set, unlike the -1 that
	 * KLMDevice and KLMGroup use for not set, so a stored 0 and a missing value look the same.
	 */
	private int port;
	private String primaryEMail;
	private String primaryPhone;
	private String backupEMail;
	/**
	 * Capabilities, mechanisms, information and cryptoUsage are single strings; any structure
	 * inside them is left to the code that reads and writes them.
	 */
	private String capabilities;
	private String mechanisms;
	private String information;
	private String cryptoUsage;
	private String name;
	private int type;
	private int deviceTypeUUID;
	/**
	 * The five additional info fields are independent, and each may be null.
	 */
	private String additionalInfo1;
	private String additionalInfo2;
	private String additionalInfo3;
	private String additionalInfo4;
	private String additionalInfo5;
	public String getUuid() {
		return uuid;
	}
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
	public int getType() {
		return type;
	}
	public String getCryptoUsage() {
		return cryptoUsage;
	}
	public int getDeviceTypeUUID() {
		return deviceTypeUUID;
	}
	public String getPrimaryEMail() {
		return primaryEMail;
	}
	public String getPrimaryPhone() {
		return primaryPhone;
	}
	public String getBackupEMail() {
		return backupEMail;
	}
	/**
	 * Declared among the getters, but otherwise like the other contact fields: null until
	 * setBackupPhone is called.
	 */
	private String backupPhone;
	public String getBackupPhone() {
		return backupPhone;
	}
	public String getName() {
		return name;
	}
	public String getCapabilities() {
		return capabilities;
	}
	public String getInformation() {
		return information;
	}
	public String getMechanisms() {
		return mechanisms;
	}
	public String getAdditionalInfo1() {
		return additionalInfo1;
	}
	public String getAdditionalInfo2() {
		return additionalInfo2;
	}
	public String getAdditionalInfo3() {
		return additionalInfo3;
	}
	public String getAdditionalInfo4() {
		return additionalInfo4;
	}
	public String getAdditionalInfo5() {
		return additionalInfo5;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setPrimaryEMail(String primaryEMail) {
		this.primaryEMail = primaryEMail;
	}
	public void setPrimaryPhone(String primaryPhone) {
		this.primaryPhone = primaryPhone;
	}
	public void setBackupEMail(String backupEMail) {
		this.backupEMail = backupEMail;
	}
	public void setBackupPhone(String backupPhone) {
		this.backupPhone = backupPhone;
	}
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	public void setMechanisms(String mechanisms) {
		this.mechanisms = mechanisms;
	}
	public void setInformation(String information) {
		this.information = information;
	}
	public void setCryptoUsage(String cryptoUsage) {
		this.cryptoUsage = cryptoUsage;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setDeviceTypeUUID(int deviceTypeUUID) {
		this.deviceTypeUUID = deviceTypeUUID;
	}
	public void setAdditionalInfo1(String additionalInfo1) {
		this.additionalInfo1 = additionalInfo1;
	}
	public void setAdditionalInfo2(String additionalInfo2) {
		this.additionalInfo2 = additionalInfo2;
	}
	public void setAdditionalInfo3(String additionalInfo3) {
		this.additionalInfo3 = additionalInfo3;
	}
	public void setAdditionalInfo4(String additionalInfo4) {
		this.additionalInfo4 = additionalInfo4;
	}
	public void setAdditionalInfo5(String additionalInfo5) {
		this.additionalInfo5 = additionalInfo5;
	}
}
