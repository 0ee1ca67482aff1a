/*
 * Holds the KMIP Certificate Issuer attribute: the issuer name, a serial number and an optional
 * list of alternative names. toNames flattens lists of various shapes into strings, and Subject
 * reuses it too.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import java.util.ArrayList;
import java.util.List;

public class Issuer extends Attribute {

	public Issuer(IssuerValue value) {
		super(Types.CERTIFICATE_ISSUER, value);
	}

	public IssuerValue getValue() {
		return (IssuerValue) super.getValue();
	}

	/** The alternative names may be strings or the lists X509Certificate gives (type, name). */
	public Issuer(String issuer, String serialNumber, List<?> alternativeNames) {
		this(new IssuerValue(issuer, serialNumber, toNames(alternativeNames)));
	}

	/**
	 * A null input stays null instead of becoming an empty list. A List element keeps only its
	 * item at index 1, and any other element is converted with String.valueOf. For example, [[2,
	 * "host"], "x"] gives ["host", "x"], while a List element with fewer than two items throws
	 * IndexOutOfBoundsException.
	 */
	static ArrayList<String> toNames(List<?> alternativeNames) {
		if (alternativeNames == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (Object name : alternativeNames) {
			names.add(name instanceof List ? String.valueOf(((List<?>) name).get(1)) : String.valueOf(name));
		}
		return names;
	}

	public static class IssuerValue implements AVI {
		private String issuer;
		private String serialNumber;
		private List<String> issuerANs;

		public IssuerValue(String issuer, String serialNumber, List<String> issuerANs) {
			this.issuer = issuer;
			this.serialNumber = serialNumber;
			this.issuerANs = issuerANs;
		}

		public String getIssuer() {
			return issuer;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public List<String> getIssuerANs() {
			return issuerANs;
		}

		/**
		 * A missing list prints as "null", not as "[]".
		 */
		public String toString() {
			return String.valueOf(issuer) + " " + String.valueOf(serialNumber) + " " + String.valueOf(issuerANs);
		}

		/**
		 * Used when there are no alternative names, so issuerANs stays null.
		 */
		public IssuerValue(String issuer, String serialNumber) {
			this(issuer, serialNumber, null);
		}
	}
}
