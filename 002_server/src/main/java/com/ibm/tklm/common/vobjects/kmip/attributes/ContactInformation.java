/*
 * A single-valued Contact Information attribute holding one string, built either from the wrapper
 * value or straight from text.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class ContactInformation extends Attribute {

	public ContactInformation(ContactInformationValue value) {
		super(Types.CONTACT_INFORMATION, value);
	}

	public ContactInformationValue getValue() {
		return (ContactInformationValue) super.getValue();
	}

	/**
	 * Wraps the text in a ContactInformationValue and passes it to the other constructor.
	 */
	public ContactInformation(String info) {
		this(new ContactInformationValue(info));
	}

	public static class ContactInformationValue implements AVI {
		private String info;

		public ContactInformationValue(String info) {
			this.info = info;
		}

		public String getInfo() {
			return info;
		}

		public String toString() {
			// Prints just the text, or "null" when there is none.
			return String.valueOf(info);
		}
	}
}
