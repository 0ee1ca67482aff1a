package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.PrivilegedExceptionAction;

import com.ibm.tklm.common.vobjects.KLMDevice;

/**
 * Whether the world wide name a device presents is the one stored for it.
 */
class WwnAccessCheck implements PrivilegedExceptionAction {
	final KeyGroupManager owner;
	final KLMDevice device;
	final String wwn;

	WwnAccessCheck(KeyGroupManager owner, KLMDevice device, String wwn) {
		this.owner = owner;
		this.device = device;
		this.wwn = wwn;
	}

	public Object run() throws Exception {
		return Boolean.valueOf(wwn != null && wwn.equalsIgnoreCase(device.getWwn()));
	}
}
