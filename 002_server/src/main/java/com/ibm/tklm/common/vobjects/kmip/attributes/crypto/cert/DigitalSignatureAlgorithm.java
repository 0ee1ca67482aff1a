/*
 * Holds the KMIP Digital Signature Algorithm attribute as a DigitalSignatureAlgorithmType
 * position. getValue and toString return that position as text.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.DigitalSignatureAlgorithmType;

public class DigitalSignatureAlgorithm extends Attribute {

	public DigitalSignatureAlgorithm(DigitalSignatureAlgorithmValue value) {
		super(Types.DIGITAL_SIGNATURE_ALGORITHM, value);
	}

	public DigitalSignatureAlgorithmValue getValue() {
		return (DigitalSignatureAlgorithmValue) super.getValue();
	}

	/** The algorithm of this name, as a certificate gives it (e.g. SHA256withRSA). */
	public DigitalSignatureAlgorithm(String name) {
		// The name is upper-cased before the lookup, so "SHA256withRSA" is looked up as
		// "SHA256WITHRSA". A name with no such constant throws IllegalArgumentException.
		this(new DigitalSignatureAlgorithmValue(DigitalSignatureAlgorithmType.valueOf(name.toUpperCase()).ordinal()));
	}

	public static class DigitalSignatureAlgorithmValue implements AVI {
		private int intValue;

		public DigitalSignatureAlgorithmValue(int intValue) {
			this.intValue = intValue;
		}

		public int getIntValue() {
			return intValue;
		}

		public String toString() {
			return String.valueOf(intValue);
		}

		/** The number as text, as the column holds it. */
		public String getValue() {
			return String.valueOf(intValue);
		}
	}
}
