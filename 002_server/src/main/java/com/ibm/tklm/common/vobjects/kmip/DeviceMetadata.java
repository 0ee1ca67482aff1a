package com.ibm.tklm.common.vobjects.kmip;

public class DeviceMetadata {
	public String getDeviceSerialNumber() {
		return null;
	}
	public String getDeviceGroup() {
		return null;
	}
	public String getMachineID() {
		return null;
	}
	public String getMachineText() {
		return null;
	}
}
