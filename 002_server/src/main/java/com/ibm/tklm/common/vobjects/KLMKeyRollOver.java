/*
 * Carries one scheduled key rollover: the device type and target it applies to, the date it takes
 * effect, its type and its own uuid. It only holds values; nothing here checks or derives a field.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Date;

public class KLMKeyRollOver {
	private String deviceTypeName;
	private String targetName;
	/**
	 * effectiveDate is stored and returned as the same Date object, so changing that object
	 * elsewhere changes this rollover too.
	 */
	private Date effectiveDate;
	private String type;
	private int deviceFamilyId;
	private String uuid;
	private String targetUuid;
	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUuid() {
		return uuid;
	}
	public String getTargetUuid() {
		return targetUuid;
	}
	public Date getEffectiveDate() {
		return effectiveDate;
	}
	public void setDeviceFamilyId(int deviceFamilyId) {
		this.deviceFamilyId = deviceFamilyId;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getType() {
		return type;
	}
	public String getDeviceTypeName() {
		return deviceTypeName;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetUuid(String targetUuid) {
		this.targetUuid = targetUuid;
	}
}
