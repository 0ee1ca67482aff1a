/*
 * Describes one machine: its machine id and text, a uuid, a description, a family type and a
 * version.
 */
package com.ibm.tklm.common.vobjects;

public class KLMMachineIdentifier {
	private String machineID;
	private String machineText;
	private String uuid;
	/**
	 * version and familyType start at -1 rather than 0 until their setters run; the String fields
	 * start null.
	 */
	private int version = -1;
	private String description;
	private int familyType = -1;
	public String getMachineID() {
		return machineID;
	}
	public void setMachineID(String machineID) {
		this.machineID = machineID;
	}
	public void setMachineText(String machineText) {
		this.machineText = machineText;
	}
	public String getUuid() {
		return uuid;
	}
	public String getMachineText() {
		return machineText;
	}
	public int getFamilyType() {
		return familyType;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getDescription() {
		return description;
	}
	public int getVersion() {
		return version;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setFamilyType(int familyType) {
		this.familyType = familyType;
	}
}
