package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission: a set of action bits, on one device type or on none. Bits 1 to 16 are actions on
 * a device type; 32 and up are permissions of their own. Each action has a role name.
 */
public class KLMPermission {
	private static final String[] ACTION_NAMES = { "klmView", "klmCreate", "klmModify", "klmDelete", "klmGet",
			"klmAdminDeviceType", "klmConfigure", "klmBackup", "klmRestore", "klmAudit", "klmSecurityOfficer", "*" };

	public static final KLMPermission AdminDeviceType = new KLMPermission(32);
	public static final KLMPermission Configure = new KLMPermission(64);
	public static final KLMPermission Backup = new KLMPermission(128);
	public static final KLMPermission Restore = new KLMPermission(256);
	public static final KLMPermission Audit = new KLMPermission(512);
	public static final KLMPermission SecurityOfficer = new KLMPermission(1024);
	public static final KLMPermission EVERYONE = new KLMPermission(2048);

	private int action;
	private KLMDeviceType deviceType;

	public KLMPermission(int action) {
		this.action = action;
	}

	public KLMPermission(int action, KLMDeviceType deviceType) {
		this.action = action;
		this.deviceType = deviceType;
	}

	/** A permission on the device type of this name; none when the name is null. */
	public KLMPermission(int action, String deviceTypeName) {
		this.action = action;
		if (deviceTypeName != null) {
			deviceType = new KLMDeviceType();
			deviceType.setName(deviceTypeName);
		}
	}

	public int getAction() {
		return action;
	}

	public KLMDeviceType getDeviceType() {
		return deviceType;
	}

	public String getDeviceTypeName() {
		return deviceType == null ? null : deviceType.getName();
	}

	/** The action bit of a role name; 0 for any other name. */
	public static int getAction(String role) {
		for (int i = 0; i < ACTION_NAMES.length; i++) {
			if (ACTION_NAMES[i].equals(role)) {
				return 1 << i;
			}
		}
		return 0;
	}

	/** The role name of one action bit, or null. */
	public static String getActionString(int action) {
		for (int i = 0; i < ACTION_NAMES.length; i++) {
			if (action == 1 << i) {
				return ACTION_NAMES[i];
			}
		}
		return null;
	}

	/** The role names of the bits set in action. */
	public String[] getActionAsString(int action) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ACTION_NAMES.length; i++) {
			if ((action & 1 << i) != 0) {
				names.add(ACTION_NAMES[i]);
			}
		}
		return names.toArray(new String[0]);
	}

	public String toString() {
		return "[" + getDeviceTypeName() + ", " + action + "]";
	}
}
