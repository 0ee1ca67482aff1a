package com.ibm.tklm.server.api;

/**
 * A resource that an operation is checked against.
 */
public interface KLMResource {

	public String getResourceName();
}
