package com.ibm.tklm.common.vobjects;

public class Versions {
	public static boolean isComplete() {
		return false;
	}
	public static Versions getInstance() {
		return null;
	}
	public void setVersions(String p0, String p1, String p2, String p3, String p4) {
		
	}
}
