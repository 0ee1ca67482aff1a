/*
 * Holds the KMIP Object Group attribute, whose values are plain strings wrapped in
 * ObjectGroupValue entries.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;

public class ObjectGroup extends MultiValuedAttribute {

	public ObjectGroup() {
		super(Types.OBJECT_GROUP);
	}

	/**
	 * Casts the inherited lookup's result, so a value of another AVI type under this index fails
	 * the cast.
	 */
	public ObjectGroupValue getValueAt(int index) {
		return (ObjectGroupValue) super.getValueAt(index);
	}

	public static class ObjectGroupValue implements AVI {
		private String value;

		public ObjectGroupValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}
	}
}
