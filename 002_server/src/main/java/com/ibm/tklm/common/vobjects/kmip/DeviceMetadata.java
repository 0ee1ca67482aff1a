package com.ibm.tklm.common.vobjects.kmip;

/**
 * What a KMIP client's credentials tell of its device: serial number, device group and machine.
 */
public class DeviceMetadata {
	private String deviceSerialNumber;
	private String deviceGroup;
	private String machineID;
	private String machineText;

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public String getDeviceGroup() {
		return deviceGroup;
	}

	public String getMachineID() {
		return machineID;
	}

	public String getMachineText() {
		return machineText;
	}
}
