/*
 * Reports license use for one device group: its number and name, how many devices and how many
 * licenses it has, and when the record was created.
 */
package com.ibm.tklm.common.vobjects;

import java.sql.Timestamp;

public class KLMLicenseInfo {
	private int deviceGroupInt;
	private int numberOfDevices;
	private int numberOfLicenses;
	/**
	 * creationTime is a java.sql.Timestamp, so it keeps nanoseconds besides the Date value it
	 * extends.
	 */
	private Timestamp creationTime;
	private String deviceGroupName;
	public int getDeviceGroupInt() {
		return deviceGroupInt;
	}
	public String getDeviceGroupName() {
		return deviceGroupName;
	}
	public void setDeviceGroupInt(int deviceGroupInt) {
		this.deviceGroupInt = deviceGroupInt;
	}
	public Timestamp getCreationTime() {
		return creationTime;
	}
	public int getNumberOfLicenses() {
		return numberOfLicenses;
	}
	public void setNumberOfDevices(int numberOfDevices) {
		this.numberOfDevices = numberOfDevices;
	}
	public void setNumberOfLicenses(int numberOfLicenses) {
		this.numberOfLicenses = numberOfLicenses;
	}
	public void setCreationTime(Timestamp creationTime) {
		this.creationTime = creationTime;
	}
	public void setDeviceGroupName(String deviceGroupName) {
		this.deviceGroupName = deviceGroupName;
	}
}
