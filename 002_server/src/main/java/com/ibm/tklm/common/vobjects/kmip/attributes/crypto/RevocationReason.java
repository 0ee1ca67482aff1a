/*
 * Holds the single-valued KMIP Revocation Reason attribute, which pairs an int reason code with a
 * free-text message. ReasonCodeType can interpret the code when it is in range.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.ReasonCodeType;

public class RevocationReason extends Attribute {

	public RevocationReason(RevocationReasonValue value) {
		super(Types.REVOCATION_REASON, value);
	}

	public RevocationReasonValue getValue() {
		return (RevocationReasonValue) super.getValue();
	}

	/**
	 * The empty value is stored first so that getValue can return it for filling in. A null
	 * reasonCode throws NullPointerException when it is unboxed.
	 */
	public RevocationReason(Integer reasonCode, String revocationMessage) {
		this(new RevocationReasonValue());
		getValue().setReasonCode(reasonCode.intValue());
		getValue().setRevocationMessage(revocationMessage);
	}

	public static class RevocationReasonValue implements AVI {
		private int reasonCode;
		private String revocationMessage;

		public int getReasonCode() {
			return reasonCode;
		}

		public void setReasonCode(int reasonCode) {
			this.reasonCode = reasonCode;
		}

		/** The reason code as a ReasonCodeType, or null when it is not one. */
		public ReasonCodeType getReasonCodeType() {
			// Codes outside the enum, such as -1 or values().length, give null instead of
			// throwing.
			return reasonCode >= 0 && reasonCode < ReasonCodeType.values().length ? ReasonCodeType.values()[reasonCode] : null;
		}

		public String getRevocationMessage() {
			return revocationMessage;
		}

		public void setRevocationMessage(String revocationMessage) {
			this.revocationMessage = revocationMessage;
		}

		/**
		 * Prints the raw code and the message, with a null message shown as "null".
		 */
		public String toString() {
			return reasonCode + " " + revocationMessage;
		}
	}
}
