/*
 * Links one device to one machine identifier, with the uuid of that link, whether the link is
 * pending and since when, and a version number.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Date;

public class KLMMachineDevice {
	private KLMDevice device;
	private KLMMachineIdentifier machineID;
	private String machineDeviceUuid;
	/**
	 * pending and pendingDate are set apart: setPending does not touch pendingDate, so callers set
	 * both to keep them in step.
	 */
	private boolean pending;
	private Date pendingDate;
	private int version;
	public KLMDevice getDevice() {
		return device;
	}
	public KLMMachineIdentifier getMachineID() {
		return machineID;
	}
	public void setDevice(KLMDevice device) {
		this.device = device;
	}
	public void setMachineID(KLMMachineIdentifier machineID) {
		this.machineID = machineID;
	}
	public void setMachineDeviceUuid(String machineDeviceUuid) {
		this.machineDeviceUuid = machineDeviceUuid;
	}
	public boolean isPending() {
		return pending;
	}
	public Date getPendingDate() {
		return pendingDate;
	}
	public int getVersion() {
		return version;
	}
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	public void setPendingDate(Date pendingDate) {
		this.pendingDate = pendingDate;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
