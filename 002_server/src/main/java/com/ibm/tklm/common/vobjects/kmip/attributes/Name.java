/*
 * Holds the KMIP Name attribute, whose values are NameValue entries that each pair a text with a
 * name type. The accessors cast the inherited values to NameValue.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import java.util.Iterator;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;

public class Name extends MultiValuedAttribute {

	public Name(NameValue value) {
		super(Types.NAME, value);
	}

	public NameValue getValue() {
		return (NameValue) super.getValue();
	}

	public Name() {
		super(Types.NAME);
	}

	public Iterator<IndexedAttributeValue<AVI>> getIterator() {
		return super.getIterator();
	}

	public NameValue getValueAt(int index) {
		return (NameValue) super.getValueAt(index);
	}

	/** Name types, by their stored position. */
	public enum NameType {
		TEXT, URI
	}

	public static class NameValue implements AVI {
		private String name;

		public String getName() {
			return name;
		}

		/**
		 * A null name prints as "null" instead of throwing.
		 */
		public String toString() {
			return String.valueOf(name);
		}
		private int type;

		/**
		 * The type is kept as a NameType position. It is not checked here, so a number outside
		 * 0..1 only fails later, in getType, with ArrayIndexOutOfBoundsException.
		 */
		public NameValue(int type, String name) {
			this.type = type;
			this.name = name;
		}

		/**
		 * Stores the enum position, so URI is kept as 1.
		 */
		public NameValue(NameType type, String name) {
			this(type.ordinal(), name);
		}

		public NameType getType() {
			return NameType.values()[type];
		}

		public String getValue() {
			return name;
		}
	}
}
