/*
 * Holds the single-valued KMIP Lease Time attribute as an int, stored under index 0.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class LeaseTime extends Attribute {

	public LeaseTime(LeaseTimeValue value) {
		super(Types.LEASE_TIME, value);
	}

	public LeaseTimeValue getValue() {
		return (LeaseTimeValue) super.getValue();
	}

	/**
	 * Wraps the number in a LeaseTimeValue for the main constructor.
	 */
	public LeaseTime(int value) {
		this(new LeaseTimeValue(value));
	}

	public static class LeaseTimeValue implements AVI {
		private int value;

		public LeaseTimeValue(int value) {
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
