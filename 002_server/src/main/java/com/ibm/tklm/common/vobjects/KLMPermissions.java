package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class KLMPermissions {
	public KLMPermissions(HashMap p0) {
	}
	public KLMPermission getPermission(KLMDeviceType p0) {
		return null;
	}
	public boolean requireDeviceTypePermission() {
		return false;
	}
	public Collection<KLMPermission> getPermissions() {
		return null;
	}
	public Collection getDeviceTypePermissions() {
		return null;
	}
	public void add(Collection p0) {
		
	}
	public void add(ArrayList p0) {
		
	}
	public boolean hasPermission(String p0) {
		return false;
	}
}
