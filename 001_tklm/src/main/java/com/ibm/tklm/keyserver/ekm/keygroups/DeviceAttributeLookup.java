/*
 * A privileged action whose run unboxes the device type and passes it to the device service, with
 * null as the first argument. It returns the attributes unchanged, and a null value fails on
 * unboxing.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import java.security.PrivilegedExceptionAction;

import com.ibm.tklm.server.api.DeviceService;

/**
 * Reads the attributes of a device type, as the server.
 */
class DeviceAttributeLookup implements PrivilegedExceptionAction {
	final KeyGroupManager owner;
	final DeviceService service;
	final Integer value;

	DeviceAttributeLookup(KeyGroupManager owner, DeviceService service, Integer value) {
		this.owner = owner;
		this.service = service;
		this.value = value;
	}

	public Object run() throws Exception {
		return service.getDeviceTypeAttributes(null, value.intValue());
	}
}
