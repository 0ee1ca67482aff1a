/*
 * Value object linking an alias and a device type to a key store id under a uuid. Fields are set
 * one at a time, and all of them except the password can be read back.
 */
package com.ibm.tklm.server.db.vobjects;

public class TklmCertStoreRelation {
	private String password;
	private int deviceType;
	private String alias;
	private String keyStoreId;
	private String uuid;
	public String getUuid() {
		return uuid;
	}
	public String getKeyStoreId() {
		return keyStoreId;
	}
	public String getAlias() {
		return alias;
	}
	/**
	 * A plain int, so a new object holds 0 until setDeviceType is called.
	 */
	public int getDeviceType() {
		return deviceType;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
