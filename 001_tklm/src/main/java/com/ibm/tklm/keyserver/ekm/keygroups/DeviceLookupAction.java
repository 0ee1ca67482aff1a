/*
 * A privileged action whose run returns whatever the shared KeyStoreManager instance finds for the
 * serial number string. Exceptions from that lookup propagate to whoever runs the action.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.PrivilegedExceptionAction;

import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.server.api.DeviceService;

/**
 * Finds the stored device of a serial number, as the server.
 */
class DeviceLookupAction implements PrivilegedExceptionAction {
	final KeyGroupManager owner;
	final DeviceService service;
	final String value;

	DeviceLookupAction(KeyGroupManager owner, DeviceService service, String value) {
		this.owner = owner;
		this.service = service;
		this.value = value;
	}

	public Object run() throws Exception {
		return KeyStoreManager.getInstance().findDevice(value);
	}
}
