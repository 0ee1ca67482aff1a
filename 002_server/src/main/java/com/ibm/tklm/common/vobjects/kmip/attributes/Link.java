/*
 * A multi-valued Link attribute; each entry pairs a LinkType with a target object's UUID string.
 * The constructors build either an empty link or one holding a single entry, at index 0 unless
 * another index is given.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;

public class Link extends MultiValuedAttribute {

	public Link() {
		super(Types.LINK);
	}

	public LinkValue getValueAt(int index) {
		return (LinkValue) super.getValueAt(index);
	}

	public Link(Integer index, LinkValue value) {
		this();
		// A null index means 0; KMIPObject.add renumbers the entry only if index 0 is already
		// taken.
		setValue(index == null ? 0 : index.intValue(), value);
	}

	public Link(String linkType, String uuid) {
		this(null, new LinkValue(linkType, uuid));
	}


	public static class LinkValue implements AVI {
		private LinkType linkType;
		private String uuidString;

		public LinkValue(String linkType, String uuidString) {
			// Looks the type up by constant name; an unknown name throws IllegalArgumentException,
			// and null throws NullPointerException.
			this(LinkType.valueOf(linkType), uuidString);
		}

		public LinkValue(int linkType, String uuidString) {
			// Looks the type up by position; a number out of range throws
			// ArrayIndexOutOfBoundsException.
			this(LinkType.values()[linkType], uuidString);
		}

		private LinkValue(LinkType linkType, String uuidString) {
			this.linkType = linkType;
			this.uuidString = uuidString;
		}

		public LinkType getLinkType() {
			return linkType;
		}

		/** The stored number of the link type. */
		public Integer getLinkValue() {
			// The inverse of the int constructor: the type's position in LinkType.
			return Integer.valueOf(linkType.ordinal());
		}

		public String getUuidString() {
			return uuidString;
		}

		public String toString() {
			return linkType + " " + uuidString;
		}
	}
}
