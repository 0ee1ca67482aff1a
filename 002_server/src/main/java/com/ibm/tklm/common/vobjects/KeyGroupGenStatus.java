/*
 * Holds the result of generating a key group: the group itself, the per-alias key outcome and a
 * numeric status, each set separately.
 */
package com.ibm.tklm.common.vobjects;

public class KeyGroupGenStatus {
	private KLMKeyGroup keyGroup;
	private KeyOpStatus keyStatus;
	private int status;
	public KLMKeyGroup getKeyGroup() {
		return keyGroup;
	}
	public void setKeyGroup(KLMKeyGroup keyGroup) {
		this.keyGroup = keyGroup;
	}
	public void setKeyStatus(KeyOpStatus keyStatus) {
		this.keyStatus = keyStatus;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
