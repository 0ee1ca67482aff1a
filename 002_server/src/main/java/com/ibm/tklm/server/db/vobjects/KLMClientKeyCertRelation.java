/*
 * Value object for one link between a client and a key or certificate. It holds both UUIDs, a byte
 * array named keyCertHash and two free additional-info strings, each set and read only through
 * plain getters and setters with no checks.
 */
package com.ibm.tklm.server.db.vobjects;

public class KLMClientKeyCertRelation {
	private String clientUUID;
	private String keyCertUUID;
	private byte[] keyCertHash;
	private String additionalInfo1;
	private String additionalInfo2;
	public String getClientUUID() {
		return clientUUID;
	}
	public String getKeyCertUUID() {
		return keyCertUUID;
	}
	/**
	 * Returns the held array itself, not a copy, so a caller that changes its bytes changes this
	 * object too.
	 */
	public byte[] getKeyCertHash() {
		return keyCertHash;
	}
	public String getAdditionalInfo1() {
		return additionalInfo1;
	}
	public String getAdditionalInfo2() {
		return additionalInfo2;
	}
	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}
	public void setKeyCertUUID(String keyCertUUID) {
		this.keyCertUUID = keyCertUUID;
	}
	public void setKeyCertHash(byte[] keyCertHash) {
		this.keyCertHash = keyCertHash;
	}
	public void setAdditionalInfo1(String additionalInfo1) {
		this.additionalInfo1 = additionalInfo1;
	}
	public void setAdditionalInfo2(String additionalInfo2) {
		this.additionalInfo2 = additionalInfo2;
	}
}
