/*
 * Describes one key store: its uuid, name, location, type, password, owning user id and version.
 * The six-argument constructor fills every field but version, which stays 0 until setVersion; the
 * no-argument one leaves every field to the setters.
 */
package com.ibm.tklm.common.vobjects;

public class KLMKeyStore {
	/**
	 * Arguments go straight to fields in the order given, keyStoreUuid first and userId last; five
	 * of them are Strings, so swapping two is not caught by the compiler.
	 */
	public KLMKeyStore(String keyStoreUuid, String keyStoreLocation, char[] keyStorePwd, String keyStoreType,
			String keyStoreName, String userId) {
		this.keyStoreUuid = keyStoreUuid;
		this.keyStoreLocation = keyStoreLocation;
		// The password array is kept as given, not copied, so clearing the caller's array also
		// clears the one held here, and getKeyStorePwd hands out that same array.
		this.keyStorePwd = keyStorePwd;
		this.keyStoreType = keyStoreType;
		this.keyStoreName = keyStoreName;
		this.userId = userId;
	}
	public KLMKeyStore() {
	}
	private char[] keyStorePwd;
	private String keyStoreName;
	private String keyStoreUuid;
	private String keyStoreLocation;
	private String keyStoreType;
	private String userId;
	private int version;
	public String getKeyStoreUuid() {
		return keyStoreUuid;
	}
	public String getKeyStoreType() {
		return keyStoreType;
	}
	public char[] getKeyStorePwd() {
		return keyStorePwd;
	}
	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}
	public String getUserId() {
		return userId;
	}
	public void setKeyStorePwd(char[] keyStorePwd) {
		this.keyStorePwd = keyStorePwd;
	}
	public String getKeyStoreName() {
		return keyStoreName;
	}
	public int getVersion() {
		return version;
	}
	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}
	public void setKeyStoreUuid(String keyStoreUuid) {
		this.keyStoreUuid = keyStoreUuid;
	}
	public void setKeyStoreLocation(String keyStoreLocation) {
		this.keyStoreLocation = keyStoreLocation;
	}
	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
