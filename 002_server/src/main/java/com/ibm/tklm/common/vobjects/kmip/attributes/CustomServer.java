package com.ibm.tklm.common.vobjects.kmip.attributes;

/**
 * A custom attribute whose name the server gives.
 */
public class CustomServer extends Custom {

	public CustomServer(String attributeName) {
		super(Types.CUSTOMSERVER, attributeName);
	}

	/** A server attribute with one text value at index 0. */
	public CustomServer(String attributeName, String value) {
		this(attributeName);
		setValue(0, new CustomValue(value));
	}
}
