package com.ibm.tklm.keyserver.ekm.handshake;

import java.util.Arrays;

/**
 * The attributes a server record carries: an attribute code, a tag, the session counter and an
 * identifier; a later message must carry the same.
 */
class AttributeSet extends TypedField {
	private short attribute;
	private int counter;
	private byte[] identifier;

	// the attribute code
	short getAttribute() {
		return attribute;
	}

	// sets the session counter
	void setSessionCounter(int counter) {
		this.counter = counter;
	}

	// sets the tag, then the identifier
	void setValue(byte[] bytes) {
		if (value == null) {
			value = bytes;
		} else {
			identifier = bytes;
		}
	}

	// whether the other set carries the same attributes
	boolean matches(AttributeSet other) {
		return attribute == other.attribute && counter == other.counter && Arrays.equals(value, other.value)
				&& Arrays.equals(identifier, other.identifier);
	}

	static AttributeSet create() {
		return new AttributeSet();
	}

	void setAttribute(short attribute) {
		this.attribute = attribute;
	}

	void setIdentifier(byte[] identifier) {
		this.identifier = identifier;
	}
}
