/*
 * A sign-in event of type authentication, with no message.
 */
package com.ibm.tklm.common.audit;

/** A sign-in. */
public class Authn_Event extends Audit_Event {

	public Authn_Event(Object source, String action, String user, boolean success) {
		super("authentication", source, action, user, success);
	}
}
