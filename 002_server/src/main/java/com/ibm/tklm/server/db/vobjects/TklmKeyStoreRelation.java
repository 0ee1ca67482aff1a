/*
 * Value object linking an alias and a device type to a key store id under a uuid, together with a
 * password. Every field has a setter and a getter, and nothing that is set is checked.
 */
package com.ibm.tklm.server.db.vobjects;

public class TklmKeyStoreRelation {
	private String alias;
	private String keyStoreId;
	private int deviceType;
	private String password;
	private String uuid;
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getUuid() {
		return uuid;
	}
	public String getAlias() {
		return alias;
	}
	/**
	 * Java zeroes int fields, so this is 0 until setDeviceType is called.
	 */
	public int getDeviceType() {
		return deviceType;
	}
	public String getKeyStoreId() {
		return keyStoreId;
	}
	public String getPassword() {
		return password;
	}
}
