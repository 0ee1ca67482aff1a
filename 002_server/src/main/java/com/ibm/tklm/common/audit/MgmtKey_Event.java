package com.ibm.tklm.common.audit;

/** An operation on a key or certificate of a keystore. */
public class MgmtKey_Event extends Audit_Event {

	public MgmtKey_Event(Object source, String action, String user, boolean success, String keyName, String keyStore) {
		super("key_management", source, action, user, success);
		setAuditMsg("key=" + keyName + " keystore=" + keyStore);
	}
}
