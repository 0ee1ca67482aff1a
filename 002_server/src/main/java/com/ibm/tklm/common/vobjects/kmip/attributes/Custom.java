/*
 * Base for custom attributes: a multi-valued attribute that also carries its own name, which
 * KMIPObject uses as its key. Its values are CustomValue strings tagged with a Type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;

public class Custom extends MultiValuedAttribute {


	protected Custom(Types type, String attributeName) {
		super(type);
		this.attributeName = attributeName;
	}

	public CustomValue getValueAt(int index) {
		return (CustomValue) super.getValueAt(index);
	}

	/** The kinds of custom values, by their stored position. */
	public enum Type {
		/**
		 * This is the only constant, so getValueType returns 0 for every value.
		 */
		JAVA_STRING
	}

	public static class CustomValue implements AVI {
		private Type type;
		private String value;

		public CustomValue(Type type, String value) {
			this.type = type;
			this.value = value;
		}

		public CustomValue(String value) {
			this(Type.JAVA_STRING, value);
		}

		/** The stored number of the value type. */
		public Integer getValueType() {
			// Returns the ordinal of the type, so JAVA_STRING gives 0. A value built with a null
			// type throws NullPointerException here.
			return Integer.valueOf(type.ordinal());
		}

		public String getValueAsString() {
			return value;
		}

		public String toString() {
			return value;
		}
	}
}
