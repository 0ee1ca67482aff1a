/*
 * Holds the single-valued KMIP Operation Policy Name attribute as a string, stored under index 0.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class OperationPolicyName extends Attribute {

	public OperationPolicyName(OperationPolicyNameValue value) {
		super(Types.OPERATION_POLICY_NAME, value);
	}

	public OperationPolicyNameValue getValue() {
		return (OperationPolicyNameValue) super.getValue();
	}

	/**
	 * Wraps the raw string so callers need not build the value object themselves.
	 */
	public OperationPolicyName(String value) {
		this(new OperationPolicyNameValue(value));
	}

	public static class OperationPolicyNameValue implements AVI {
		private String value;

		public OperationPolicyNameValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * A null policy name prints as "null".
		 */
		public String toString() {
			return String.valueOf(value);
		}
	}
}
