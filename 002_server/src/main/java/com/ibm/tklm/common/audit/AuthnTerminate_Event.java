package com.ibm.tklm.common.audit;

/** The end of a signed-in session. */
public class AuthnTerminate_Event extends Audit_Event {

	public AuthnTerminate_Event(Object source, String action, String user, String reason, boolean success) {
		super("authorization_terminate", source, action, user, success);
		setAuditMsg(reason);
	}
}
