/*
 * Base for attributes holding one Date, wrapped in AttributeDateValue. Subclasses pass their own
 * type, and getValue narrows the base value to the wrapper.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import java.util.Date;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * A KMIP attribute holding one date.
 */
public class AttributeDate extends Attribute {

	protected AttributeDate(Types type, Date date) {
		super(type, new AttributeDateValue(date));
	}

	public AttributeDateValue getValue() {
		return (AttributeDateValue) super.getValue();
	}

	public static class AttributeDateValue implements AVI {
		private Date date;

		/**
		 * The Date is kept as given, not copied, so it is shared with the caller.
		 */
		public AttributeDateValue(Date date) {
			this.date = date;
		}

		public Date getDate() {
			return date;
		}

		public String toString() {
			// A null date prints as "null".
			return String.valueOf(date);
		}
	}
}
