/*
 * Holds one device audit entry: the device's serial number, uuid, wwn, type name and key aliases,
 * a volume serial number, the dki and attributes strings, and when the entry was made. Fields are
 * null until set and have plain setters and getters.
 */
package com.ibm.tklm.common.vobjects;

import java.sql.Timestamp;

public class KLMDeviceAudit {
	private String serialNumber;
	private String dki;
	private String keyAlias1;
	private String keyAlias2;
	private String attributes;
	private String volumeSerialNumber;
	private String wwn;
	/**
	 * The java.sql.Timestamp is stored and returned as the same mutable object, so changing it
	 * through either side changes this entry.
	 */
	private Timestamp timeStamp;
	/**
	 * The device type is kept by name here, not as the numeric id that KLMDevice uses.
	 */
	private String deviceTypeName;
	private String uuid;
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setDki(String dki) {
		this.dki = dki;
	}
	public void setKeyAlias1(String keyAlias1) {
		this.keyAlias1 = keyAlias1;
	}
	public void setKeyAlias2(String keyAlias2) {
		this.keyAlias2 = keyAlias2;
	}
	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}
	public void setVolumeSerialNumber(String volumeSerialNumber) {
		this.volumeSerialNumber = volumeSerialNumber;
	}
	public void setWwn(String wwn) {
		this.wwn = wwn;
	}
	public void setTimeStamp(Timestamp timeStamp) {
		this.timeStamp = timeStamp;
	}
	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}
	public String getKeyAlias1() {
		return keyAlias1;
	}
	public Timestamp getTimeStamp() {
		return timeStamp;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getUuid() {
		return uuid;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getVolumeSerialNumber() {
		return volumeSerialNumber;
	}
	public String getWwn() {
		return wwn;
	}
	public String getKeyAlias2() {
		return keyAlias2;
	}
	public String getDki() {
		return dki;
	}
	public String getDeviceTypeName() {
		return deviceTypeName;
	}
	public String getAttributes() {
		return attributes;
	}
	/** Search bounds (exclusive) of a template; not set by any caller here. */
	private String dateAfter;
	private String dateBefore;
	public String getDateAfter() {
		return dateAfter;
	}
	public String getDateBefore() {
		return dateBefore;
	}
}
