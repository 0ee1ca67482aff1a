package com.ibm.tklm.server.api;

/**
 * The server configuration as a resource: operations on it are not tied to a device type.
 */
public class KLMConfig implements KLMResource {

	public String getResourceName() {
		return "KLMConfig";
	}
}
