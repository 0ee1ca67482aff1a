/*
 * Base of the audit events: subclasses fix the type and fill the message, and toString builds the
 * line that Audit.record writes. The line is stamped when it is formatted, not when the event is
 * created.
 */
package com.ibm.tklm.common.audit;

import java.util.Date;

/** One event of the audit log; its line names the time, type, action, user, outcome, source and message. */
public class Audit_Event {

	private final String eventType;
	private final String source;
	private final String action;
	private final String user;
	private final boolean success;
	private String auditMsg;

	protected Audit_Event(String eventType, Object source, String action, String user, boolean success) {
		this.eventType = eventType;
		// Only the source's class name is kept; a null source prints as source=null.
		this.source = (source == null) ? null : source.getClass().getName();
		this.action = action;
		this.user = user;
		this.success = success;
	}

	public void setAuditMsg(String auditMsg) {
		this.auditMsg = auditMsg;
	}

	public String getAuditMsg() {
		return auditMsg;
	}

	public String toString() {
		return new Date() + " " + eventType + " action=" + action + " user=" + user + " outcome="
				+ (success ? "success" : "failure") + " source=" + source + (auditMsg == null ? "" : " message=" + auditMsg);
	}
}
