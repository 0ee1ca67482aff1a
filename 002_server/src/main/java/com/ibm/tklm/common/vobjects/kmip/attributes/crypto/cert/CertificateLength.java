/*
 * Holds the single-valued KMIP Certificate Length attribute as an int, stored under index 0.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class CertificateLength extends Attribute {

	public CertificateLength(CertificateLengthValue value) {
		super(Types.CERTIFICATE_LENGTH, value);
	}

	public CertificateLengthValue getValue() {
		return (CertificateLengthValue) super.getValue();
	}

	/**
	 * Wraps the raw length in a CertificateLengthValue, which is then placed at index 0.
	 */
	public CertificateLength(int value) {
		this(new CertificateLengthValue(value));
	}

	public static class CertificateLengthValue implements AVI {
		private int value;

		public CertificateLengthValue(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String toString() {
			return String.valueOf(value);
		}
	}
}
