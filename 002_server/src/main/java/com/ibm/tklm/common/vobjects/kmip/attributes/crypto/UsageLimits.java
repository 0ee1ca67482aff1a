/*
 * Holds the single-valued KMIP Usage Limits attribute. It has a unit (bytes or objects), a total
 * and a current count, and the setters can change each one after creation.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class UsageLimits extends Attribute {

	public UsageLimits(UsageLimitsValue value) {
		super(Types.USAGE_LIMITS, value);
	}

	public UsageLimitsValue getValue() {
		return (UsageLimitsValue) super.getValue();
	}

	/**
	 * total and current may be null, because they are Long objects and are stored as given.
	 */
	public UsageLimits(Type type, Long total, Long current) {
		this(new UsageLimitsValue(type, total, current));
	}

	/** KMIP Usage Limits Unit, by position. */
	public enum Type {
		BYTE, OBJECT
	}

	public static class UsageLimitsValue implements AVI {
		private Type type;
		private Long total;
		private Long current;

		public UsageLimitsValue(Type type, Long total, Long current) {
			this.type = type;
			this.total = total;
			this.current = current;
		}

		/**
		 * Each part goes through String.valueOf, so missing parts print as "null", as in "BYTE 100
		 * null".
		 */
		public String toString() {
			return String.valueOf(type) + " " + String.valueOf(total) + " " + String.valueOf(current);
		}

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public Long getTotal() {
			return total;
		}

		public void setTotal(Long total) {
			this.total = total;
		}

		public Long getCurrent() {
			return current;
		}

		public void setCurrent(Long current) {
			this.current = current;
		}
	}
}
