package com.ibm.tklm.common.audit;

/** A replication operation on a resource. */
public class Replication_ResourceMgmt_Event extends Audit_Event {

	public Replication_ResourceMgmt_Event(Object source, String action, String user, boolean success) {
		super("replication", source, action, user, success);
	}
}
