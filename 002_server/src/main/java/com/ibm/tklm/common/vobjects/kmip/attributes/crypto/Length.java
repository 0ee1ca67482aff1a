/*
 * Holds the single-valued KMIP Cryptographic Length attribute as an int, stored under index 0.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class Length extends Attribute {

	public Length(LengthValue value) {
		super(Types.CRYPTOGRAPHIC_LENGTH, value);
	}

	public LengthValue getValue() {
		return (LengthValue) super.getValue();
	}

	/**
	 * Wraps the raw length in a LengthValue.
	 */
	public Length(int value) {
		this(new LengthValue(value));
	}

	public static class LengthValue implements AVI {
		private int value;

		public LengthValue(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}
	}
}
