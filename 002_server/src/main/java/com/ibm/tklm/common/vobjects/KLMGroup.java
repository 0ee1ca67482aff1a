/*
 * Holds the stored record of a group: its name, uuid, type and device type, activation and
 * initialization dates, active state duration, version and sub-group ids. The nested enums map the
 * numbers stored for group and member types to constants and names by a linear search over
 * values(). A number with no match gives null.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Date;
import java.util.List;

/** A group; a device type, type or version of -1 is not set (search templates, updates). */
public class KLMGroup {
	private String groupName;
	private Date activationDate;
	private Date initializationDate;
	private int deviceType = -1;
	private String uuid;
	private int type = -1;
	/**
	 * activeStateDuration has no -1 marker and starts at 0 when never set.
	 */
	private int activeStateDuration;
	private int version = -1;
	private List<String> subGroups;
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getUuid() {
		return uuid;
	}
	public String getGroupName() {
		return groupName;
	}
	public int getType() {
		return type;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public Date getActivationDate() {
		return activationDate;
	}
	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}
	public Date getInitializationDate() {
		return initializationDate;
	}
	public void setInitializationDate(Date initializationDate) {
		this.initializationDate = initializationDate;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public int getVersion() {
		return version;
	}
	public List<String> getSubGroups() {
		return subGroups;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setActiveStateDuration(int activeStateDuration) {
		this.activeStateDuration = activeStateDuration;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getActiveStateDuration() {
		return activeStateDuration;
	}
	public void setSubGroups(List<String> subGroups) {
		this.subGroups = subGroups;
	}

	/** Group types with the number stored for them. */
	public static enum GROUP_TYPE {
		/**
		 * The numbers are given explicitly, so reordering the constants keeps the stored values,
		 * unlike the position-based ids of KLMDeviceType.
		 */
		KEY(1), DEVICE(2);

		private final int groupType;

		GROUP_TYPE(int groupType) {
			this.groupType = groupType;
		}

		public int getGroupType() {
			return groupType;
		}

		/**
		 * Returns the constant name, for example "KEY" for stored number 1.
		 */
		public String getGroupTypeName() {
			return name();
		}

		/** The type stored under this number, or null. */
		public static GROUP_TYPE getGroupTypeVal(int groupType) {
			// getGroupTypeVal(2) returns DEVICE; 0 or 3 returns null.
			for (GROUP_TYPE t : values()) {
				if (t.groupType == groupType) {
					return t;
				}
			}
			return null;
		}
	}

	/** Member types with the number stored for them. */
	public static enum MEMBER_TYPE {
		KEY(1), CERTIFICATE(2), GROUP(3), DEVICE(4);

		private final int memberType;

		MEMBER_TYPE(int memberType) {
			this.memberType = memberType;
		}

		public int getMemberType() {
			return memberType;
		}

		/** The name of the type stored under this number, or null. */
		public static String getMemberTypeName(int memberType) {
			// getMemberTypeName(3) returns "GROUP"; 0 or 5 returns null.
			for (MEMBER_TYPE t : values()) {
				if (t.memberType == memberType) {
					return t.name();
				}
			}
			return null;
		}
	}
}
