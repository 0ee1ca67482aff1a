/*
 * Holds the single-valued KMIP Cryptographic Usage Mask attribute as a UsageSet. The value can be
 * built from an int mask and read back as an int.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class UsageMask extends Attribute {

	public UsageMask(UsageMaskValue value) {
		super(Types.CRYPTOGRAPHIC_USAGE_MASK, value);
	}

	public UsageMaskValue getValue() {
		return (UsageMaskValue) super.getValue();
	}

	public static class UsageMaskValue implements AVI {
		private UsageSet value;

		public UsageMaskValue(UsageSet value) {
			this.value = value;
		}

		public UsageSet getValue() {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		/**
		 * Wraps the raw bit mask in a UsageSet for the main constructor.
		 */
		public UsageMaskValue(int mask) {
			this(new UsageSet(mask));
		}

		/**
		 * Delegates to UsageSet.getAsInt, so a null UsageSet throws NullPointerException here.
		 */
		public int getIntValue() {
			return value.getAsInt();
		}
	}
}
