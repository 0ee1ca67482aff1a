package com.ibm.tklm.common.vobjects.kmip;

/**
 * The separators of an attribute value written as text.
 */
public enum KMIPAttributeSyntax {
	COMMA(","), SPACE(" ");

	private final String value;

	KMIPAttributeSyntax(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
