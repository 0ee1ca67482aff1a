package com.ibm.tklm.common.vobjects;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A key: its material and meta data.
 */
public class KLMKey extends KLMManagedCryptoObjectBase {

	private Key keyMaterial;
	private char[] password;
	private List<String> keyGroupIDs;
	private String type;

	public Key getKeyMaterial() {
		return keyMaterial;
	}

	public void setKeyMaterial(Key keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public List<String> getKeyGroupIDs() {
		return keyGroupIDs;
	}

	public void setKeyGroupIDs(Collection<String> keyGroupIDs) {
		this.keyGroupIDs = keyGroupIDs == null ? null : new ArrayList<String>(keyGroupIDs);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
