package com.ibm.tklm.common.vobjects;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;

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

	/**
	 * Also sets the KMIP object type, which is what is stored (TYPE): the ObjectTypes of that name, or
	 * SYMMETRIC_KEY for a secret key type such as AESKey (as the stored TYPE is read back).
	 */
	public void setType(String type) {
		this.type = type;
		if (type != null) {
			ObjectTypes objectType = ObjectTypes.SYMMETRIC_KEY;
			for (ObjectTypes t : ObjectTypes.values()) {
				if (t.name().equals(type)) {
					objectType = t;
				}
			}
			setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(objectType)));
		}
	}
}
