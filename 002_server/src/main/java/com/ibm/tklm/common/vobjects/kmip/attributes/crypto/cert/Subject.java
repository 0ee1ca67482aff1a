/*
 * Holds the KMIP Certificate Subject attribute: a subject name plus an optional list of
 * alternative names. The list comes from Issuer.toNames or from a string array.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class Subject extends Attribute {

	public Subject(SubjectValue value) {
		super(Types.CERTIFICATE_SUBJECT, value);
	}

	public SubjectValue getValue() {
		return (SubjectValue) super.getValue();
	}

	/** The alternative names may be strings or the lists X509Certificate gives (type, name). */
	public Subject(String subjectDN, List<?> alternativeNames) {
		// Relies on Issuer.toNames, so a null list stays null and List elements keep their second
		// item.
		this(new SubjectValue(subjectDN, Issuer.toNames(alternativeNames)));
	}

	public static class SubjectValue implements AVI {
		private String subjectDN;
		private ArrayList<String> subjectANs;

		public SubjectValue(String subjectDN, ArrayList<String> subjectANs) {
			this.subjectDN = subjectDN;
			this.subjectANs = subjectANs;
		}

		public String getSubjectDN() {
			return subjectDN;
		}

		public ArrayList<String> getSubjectANs() {
			return subjectANs;
		}

		public String toString() {
			return String.valueOf(subjectDN) + " " + String.valueOf(subjectANs);
		}

		/**
		 * The array is copied into a new ArrayList, so later changes to the array do not reach the
		 * value. A null array gives a null list.
		 */
		public SubjectValue(String subjectDN, String[] subjectANs) {
			this(subjectDN, subjectANs == null ? null : new ArrayList<String>(Arrays.asList(subjectANs)));
		}
	}
}
