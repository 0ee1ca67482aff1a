package com.ibm.tklm.common.audit;

import java.util.Arrays;

/** An authorization decision on a resource under the named policies. */
public class Authz_Event extends Audit_Event {

	public Authz_Event(Object source, String decision, String[] policies, String user, String resourceId, boolean success) {
		super("authorization", source, decision, user, success);
		setAuditMsg(resourceId + " policies=" + Arrays.toString(policies));
	}

	public void setAccessDecisionReason(String reason) {
		setAuditMsg(getAuditMsg() + " reason=" + reason);
	}
}
