/*
 * Holds the single-valued KMIP Unique Identifier attribute as a string, stored under index 0.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class UniqueIdentifier extends Attribute {

	public UniqueIdentifier(UniqueIdentifierValue value) {
		super(Types.UNIQUE_IDENTIFIER, value);
	}

	public UniqueIdentifierValue getValue() {
		return (UniqueIdentifierValue) super.getValue();
	}

	/**
	 * Wraps the raw identifier string in a value object, which Attribute's constructor places at
	 * index 0.
	 */
	public UniqueIdentifier(String value) {
		this(new UniqueIdentifierValue(value));
	}

	public static class UniqueIdentifierValue implements AVI {
		private String value;

		public UniqueIdentifierValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * A null identifier prints as "null".
		 */
		public String toString() {
			return String.valueOf(value);
		}
	}
}
