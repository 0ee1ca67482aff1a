package com.ibm.tklm.common.audit;

/** An event of the running server: a served request, a start or a stop. */
public class Runtime_Event extends Audit_Event {

	public Runtime_Event(Object source, String action, String message, boolean success) {
		super("runtime", source, action, null, success);
		setAuditMsg(message);
	}

	public Runtime_Event(Object source, String action, UserInfo user, ResourceInfo resource, AuditOutcomeType outcome) {
		super("runtime", source, action, String.valueOf(user), outcome.getResult());
		setAuditMsg("resource=" + resource);
	}
}
