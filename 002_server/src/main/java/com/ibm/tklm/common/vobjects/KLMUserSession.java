package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;

public class KLMUserSession {
	public KLMUserSession() {
	}
	public KLMUserSession(String p0, boolean p1) {
	}
	public KLMUserSession(String p0, long p1, boolean p2) {
	}
	public DeviceMetadata getCreds() {
		return null;
	}
	public boolean isPrivilegedCaller() {
		return false;
	}
	public String getUserUniqueID() {
		return null;
	}
	public String getUsername() {
		return null;
	}
}
