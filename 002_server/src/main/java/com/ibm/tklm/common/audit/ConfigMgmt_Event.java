package com.ibm.tklm.common.audit;

/** A change or reading of the configuration. */
public class ConfigMgmt_Event extends Audit_Event {

	public ConfigMgmt_Event(Object source, String action, String user, boolean success) {
		super("configuration_management", source, action, user, success);
	}
}
