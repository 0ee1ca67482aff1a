/*
 * Holds the single-valued KMIP X.509 Certificate Identifier attribute, which pairs the issuer name
 * with the serial number as strings.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class X509CertificateIdentifier extends Attribute {

	public X509CertificateIdentifier(X509CertificateIdentifierValue value) {
		super(Types.X509_CERTIFICATE_IDENTIFIER, value);
	}

	public X509CertificateIdentifierValue getValue() {
		return (X509CertificateIdentifierValue) super.getValue();
	}

	/**
	 * Builds the value from the two strings, which Attribute's constructor stores at index 0.
	 */
	public X509CertificateIdentifier(String issuer, String serialNumber) {
		this(new X509CertificateIdentifierValue(issuer, serialNumber));
	}

	public static class X509CertificateIdentifierValue implements AVI {
		private String issuer;
		private String serialNumber;

		public X509CertificateIdentifierValue(String issuer, String serialNumber) {
			this.issuer = issuer;
			this.serialNumber = serialNumber;
		}

		public String getIssuer() {
			return issuer;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		/**
		 * Joins issuer and serial number with a space, and prints a null part as "null".
		 */
		public String toString() {
			return String.valueOf(issuer) + " " + String.valueOf(serialNumber);
		}
	}
}
