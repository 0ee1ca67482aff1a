package com.ibm.tklm.common.vobjects.kmip.attributes;

/**
 * A custom attribute whose name the client gives.
 */
public class CustomClient extends Custom {

	public CustomClient(String attributeName) {
		super(Types.CUSTOMCLIENT, attributeName);
	}
}
