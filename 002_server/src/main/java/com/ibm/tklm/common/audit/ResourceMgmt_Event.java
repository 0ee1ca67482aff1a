/*
 * A resource-management event. The second constructor flattens the resource and user with
 * String.valueOf, so null ones print as null, and takes the outcome's result.
 */
package com.ibm.tklm.common.audit;

/** An operation on a resource. */
public class ResourceMgmt_Event extends Audit_Event {

	public ResourceMgmt_Event(Object source, String action, String resource, String user, boolean success) {
		super("resource_management", source, action, user, success);
		setAuditMsg("resource=" + resource);
	}

	public ResourceMgmt_Event(Object source, String action, ResourceInfo resource, UserInfo user, AuditOutcomeType outcome) {
		this(source, action, String.valueOf(resource), String.valueOf(user), outcome.getResult());
	}
}
