package com.ibm.tklm.common.audit;

/** A change or reading of the replication configuration. */
public class ReplicationConfigMgmt_Event extends Audit_Event {

	public ReplicationConfigMgmt_Event(Object source, String action, String user, boolean success) {
		super("configuration_management", source, action, user, success);
	}
}
