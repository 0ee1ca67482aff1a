package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.server.db.Restore;
import com.ibm.tklm.server.db.dao.jdbc.Backup;

public class KLMPermission {
	public static final String EVERYONE = "EVERYONE";
	public static final String SecurityOfficer = "SecurityOfficer";
	public static final String AdminDeviceType = "AdminDeviceType";
	public static final String Configure = "Configure";
	public static final String Backup = "Backup";
	public static final String Restore = "Restore";
	public static final String Audit = "Audit";
	public KLMPermission(int p0) {
	}
	public KLMPermission(int p0, KLMDeviceType p1) {
	}
	public KLMPermission(int p0, String p1) {
	}
	public static int getAction(String p0) {
		return 0;
	}
	public String getDeviceTypeName() {
		return null;
	}
	public int getAction() {
		return 0;
	}
	public KLMDeviceType getDeviceType() {
		return null;
	}
	public static String getActionString(int p0) {
		return null;
	}
	public String[] getActionAsString(int p0) {
		return null;
	}
}
