/*
 * A multi-valued Alternative Name attribute whose entries each pair an AlternativeNameType with a
 * string. getValueAt narrows the base class's result to that value class.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;

public class AlternativeName extends MultiValuedAttribute {

	public AlternativeName() {
		super(Types.ALTERNATIVE_NAME);
	}

	public AlternativeNameValue getValueAt(int index) {
		return (AlternativeNameValue) super.getValueAt(index);
	}

	/** KMIP Alternative Name Type, by position. */
	public enum AlternativeNameType {
		/**
		 * UNUSED takes position 0, so URI is 2 and IP_ADDRESS is 7; reordering would change every
		 * stored number.
		 */
		UNUSED, UNINTERPRETED_TEXT_STRING, URI, OBJECT_SERIAL_NUMBER, EMAIL_ADDRESS, DNS_NAME, X500_DISTINGUISHED_NAME, IP_ADDRESS
	}

	public static class AlternativeNameValue implements AVI {
		private AlternativeNameType type;
		private String value;

		public AlternativeNameValue(AlternativeNameType type, String value) {
			this.type = type;
			this.value = value;
		}

		public AlternativeNameType getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		public String toString() {
			// Prints the type and the value separated by a space, with "null" for a missing part.
			return String.valueOf(type) + " " + String.valueOf(value);
		}
	}
}
