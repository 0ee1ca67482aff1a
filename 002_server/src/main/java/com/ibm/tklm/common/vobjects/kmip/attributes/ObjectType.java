/*
 * Holds the single-valued KMIP Object Type attribute. The value is stored under index 0 by
 * Attribute's constructor, and the other methods read it back through getValue to give the enum,
 * its name, equality and hash.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class ObjectType extends Attribute {

	public ObjectType(ObjectTypeValue value) {
		super(Types.OBJECT_TYPE, value);
	}

	public ObjectTypeValue getValue() {
		return (ObjectTypeValue) super.getValue();
	}

	public ObjectTypes getObjectType() {
		return getValue().getType();
	}

	public String getTypeAsString() {
		return getObjectType().name();
	}

	/**
	 * Only the enum constant is compared, so two ObjectType attributes with the same type are
	 * equal whatever else they hold. hashCode uses the same constant to stay consistent.
	 */
	public boolean equals(Object other) {
		return other instanceof ObjectType && ((ObjectType) other).getObjectType() == getObjectType();
	}

	public int hashCode() {
		return getObjectType().hashCode();
	}

	/** The type's name, as the console's object-type filter gives it. */
	public String toString() {
		return getTypeAsString();
	}

	/** KMIP Object Type: the position is the KMIP value. */
	public enum ObjectTypes {
		UNUSED, CERTIFICATE, SYMMETRIC_KEY, PUBLIC_KEY, PRIVATE_KEY, SPLIT_KEY, TEMPLATE, SECRET_DATA, OPAQUE_OBJECT
	}

	public static class ObjectTypeValue implements AVI {
		private ObjectTypes type;

		public ObjectTypeValue(ObjectTypes type) {
			this.type = type;
		}

		public ObjectTypes getType() {
			return type;
		}

		public String toString() {
			return String.valueOf(type);
		}

		/**
		 * The string must be an exact constant name such as "SYMMETRIC_KEY". Any other string
		 * makes valueOf throw IllegalArgumentException.
		 */
		public ObjectTypeValue(String type) {
			this(ObjectTypes.valueOf(type));
		}

		/**
		 * The number is the enum position, so 2 gives SYMMETRIC_KEY. Numbers outside 0..8 throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public ObjectTypeValue(int type) {
			this(ObjectTypes.values()[type]);
		}
	}
}
