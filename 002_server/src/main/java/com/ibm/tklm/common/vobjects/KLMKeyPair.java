/*
 * Pairs the private and public KLMKey of one key pair; either side stays null until set, and
 * nothing here checks that they match.
 */
package com.ibm.tklm.common.vobjects;

public class KLMKeyPair {
	private KLMKey privateKLMKey;
	private KLMKey publicKLMKey;
	public KLMKey getPrivateKLMKey() {
		return privateKLMKey;
	}
	public KLMKey getPublicKLMKey() {
		return publicKLMKey;
	}
	public void setPrivateKLMKey(KLMKey privateKLMKey) {
		this.privateKLMKey = privateKLMKey;
	}
	public void setPublicKLMKey(KLMKey publicKLMKey) {
		this.publicKLMKey = publicKLMKey;
	}
}
