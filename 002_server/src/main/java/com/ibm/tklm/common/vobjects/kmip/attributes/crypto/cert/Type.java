/*
 * Holds the single-valued KMIP Certificate Type attribute as an int, which CertificateType can
 * interpret by position.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

public class Type extends Attribute {

	public Type(TypeValue value) {
		super(Types.CERTIFICATE_TYPE, value);
	}

	public TypeValue getValue() {
		return (TypeValue) super.getValue();
	}

	/** KMIP Certificate Type, by position. */
	public enum CertificateType {
		UNUSED, X509, PGP
	}

	public static class TypeValue implements AVI {
		private int value;

		/**
		 * The number is a CertificateType position, for example 1 for X509. It is not checked
		 * against the enum.
		 */
		public TypeValue(int value) {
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
