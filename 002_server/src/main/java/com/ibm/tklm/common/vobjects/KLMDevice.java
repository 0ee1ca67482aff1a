/*
 * Holds the stored record of one device: its identifiers (uuid, wwn, serial number, IP address),
 * key aliases, type, pending state and date, version, certificate bytes and group ids. The static
 * constants and getDeviceType(int) turn default device type ids into names through
 * KLMDeviceType.DefaultDeviceType, where the order of the constants gives the id. The instance
 * getDeviceType() returns the raw id instead.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Date;
import java.util.List;

/** A device; a device type, original device type or version of -1 is not set (search templates, updates). */
public class KLMDevice {
	/** Keys of the device type states of the key server: the default device type names. */
	public static final String DeviceType_JAG = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
	public static final String DeviceType_LTO = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
	public static final String DeviceType_DS5K = KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
	/**
	 * These strings are taken from the enum constant names when the class loads, so DeviceType_JAG
	 * is "TS3592" and DeviceType_DISK is "DS8K". Renaming a constant changes them.
	 */
	public static final String DeviceType_DISK = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
	private String wwn;
	private String deviceUuid;
	private String keyAlias1;
	private String keyAlias2;
	/**
	 * A new device is not pending. pending and pendingDate are separate fields, and setting one
	 * leaves the other unchanged.
	 */
	private boolean pending;
	private String serialNumber;
	private int deviceType = -1;
	private String deviceText;
	private int origDeviceType = -1;
	private String description;
	private String symAlias;
	private String ipAddress;
	/**
	 * The certificate bytes and the group id list are kept as the caller's own objects, not
	 * copies, so changes made to them after a set show through the getters.
	 */
	private byte[] deviceCertificate;
	private Date pendingDate;
	private int version = -1;
	private List<String> groupIDs;
	public boolean isPending() {
		return pending;
	}
	public void setWwn(String wwn) {
		this.wwn = wwn;
	}
	public int getDeviceType() {
		return deviceType;
	}
	/** The name of a default device type id; other ids as the number. */
	public static String getDeviceType(int deviceType) {
		KLMDeviceType.DefaultDeviceType[] types = KLMDeviceType.DefaultDeviceType.values();
		// Ids 0 to 12 map to the thirteen DefaultDeviceType names; for example, 2 gives "LTO". An
		// id of -1, 13 or any other out-of-range value comes back as the number's text, such as
		// "-1".
		return deviceType >= 0 && deviceType < types.length ? types[deviceType].getDeviceTypeName() : String.valueOf(deviceType);
	}
	public String getDeviceUuid() {
		return deviceUuid;
	}
	public String getWwn() {
		return wwn;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getSymAlias() {
		return symAlias;
	}
	public void setDeviceUuid(String deviceUuid) {
		this.deviceUuid = deviceUuid;
	}
	public String getKeyAlias1() {
		return keyAlias1;
	}
	public void setKeyAlias1(String keyAlias1) {
		this.keyAlias1 = keyAlias1;
	}
	public String getKeyAlias2() {
		return keyAlias2;
	}
	public void setKeyAlias2(String keyAlias2) {
		this.keyAlias2 = keyAlias2;
	}
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public Date getPendingDate() {
		return pendingDate;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public void setDeviceText(String deviceText) {
		this.deviceText = deviceText;
	}
	public int getVersion() {
		return version;
	}
	public void setOrigDeviceType(int origDeviceType) {
		this.origDeviceType = origDeviceType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setSymAlias(String symAlias) {
		this.symAlias = symAlias;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public void setDeviceCertificate(byte[] deviceCertificate) {
		this.deviceCertificate = deviceCertificate;
	}
	public void setPendingDate(Date pendingDate) {
		this.pendingDate = pendingDate;
	}
	public List<String> getGroupIDs() {
		return groupIDs;
	}
	public String getDeviceText() {
		return deviceText;
	}
	public byte[] getDeviceCertificate() {
		return deviceCertificate;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getOrigDeviceType() {
		return origDeviceType;
	}
	public void setGroupIDs(List<String> groupIDs) {
		this.groupIDs = groupIDs;
	}
}
