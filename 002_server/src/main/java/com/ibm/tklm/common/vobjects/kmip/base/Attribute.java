package com.ibm.tklm.common.vobjects.kmip.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;

/**
 * A KMIP attribute: its type and its values, each held with its attribute index.
 */
public class Attribute implements Cloneable {

	/** The value of one instance of an attribute. */
	public interface AVI {
	}

	public enum Types {
		UNIQUE_IDENTIFIER("Unique Identifier"), NAME("Name"), OBJECT_TYPE("Object Type"),
		CRYPTOGRAPHIC_ALGORITHM("Cryptographic Algorithm"), CRYPTOGRAPHIC_LENGTH("Cryptographic Length"),
		CRYPTOGRAPHIC_PARAMETERS("Cryptographic Parameters"), CERTIFICATE_TYPE("Certificate Type"),
		CERTIFICATE_LENGTH("Certificate Length"), X509_CERTIFICATE_IDENTIFIER("X.509 Certificate Identifier"),
		CERTIFICATE_SUBJECT("X.509 Certificate Subject"), CERTIFICATE_ISSUER("X.509 Certificate Issuer"),
		OLD_CERTIFICATE_IDENTIFIER("Certificate Identifier"), OLD_CERTIFICATE_SUBJECT("Certificate Subject"),
		OLD_CERTIFICATE_ISSUER("Certificate Issuer"), DIGITAL_SIGNATURE_ALGORITHM("Digital Signature Algorithm"),
		DIGEST("Digest"), OPERATION_POLICY_NAME("Operation Policy Name"),
		CRYPTOGRAPHIC_USAGE_MASK("Cryptographic Usage Mask"), LEASE_TIME("Lease Time"), USAGE_LIMITS("Usage Limits"),
		STATE("State"), INITIAL_DATE("Initial Date"), ACTIVATION_DATE("Activation Date"),
		PROCESS_START_DATE("Process Start Date"), PROTECT_STOP_DATE("Protect Stop Date"),
		DEACTIVATION_DATE("Deactivation Date"), DESTROY_DATE("Destroy Date"),
		COMPROMISE_OCCURRENCE_DATE("Compromise Occurrence Date"), COMPROMISE_DATE("Compromise Date"),
		REVOCATION_REASON("Revocation Reason"), ARCHIVE_DATE("Archive Date"), OBJECT_GROUP("Object Group"),
		LINK("Link"), APPLICATION_SPECIFIC_INFORMATION("Application Specific Information"),
		CONTACT_INFORMATION("Contact Information"), LAST_CHANGED_DATE("Last Change Date"),
		CUSTOMCLIENT("x-"), CUSTOMSERVER("y-"), ALTERNATIVE_NAME("Alternative Name"),
		KEY_VALUE_PRESENT_SIMULATION("y-KeyValuePresent"), KEY_VALUE_LOCATION_SIMULATION("y-KeyValueLocation"),
		KEY_VALUE_LOCATION("Key Value Location"), FRESH_SIMULATION("y-Fresh"),
		ORIGINAL_CREATION_DATE("Original Creation Date");

		private final String name;

		Types(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** The KMIP attribute name, as callers compare it with attribute names. */
		public String toString() {
			return name;
		}

		/** The type with this KMIP attribute name, or null. */
		public static Types getType(String name) {
			for (Types t : values()) {
				if (t.name.equals(name)) {
					return t;
				}
			}
			return null;
		}
	}

	protected Types type;
	protected String attributeName;
	protected ArrayList<IndexedAttributeValue> entries = new ArrayList<IndexedAttributeValue>();

	protected Attribute(Types type) {
		this.type = type;
		this.attributeName = type.getName();
	}

	/** A one-value attribute: the value gets index 0. */
	protected Attribute(Types type, AVI value) {
		this(type);
		setValue(0, value);
	}

	public Types getType() {
		return type;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Iterator getIterator() {
		return entries.iterator();
	}

	public int size() {
		return entries.size();
	}

	public IndexedAttributeValue getEntryAt(int position) {
		return entries.get(position);
	}

	public void addEntry(IndexedAttributeValue entry) {
		entries.add(entry);
	}

	/** The same attribute with a list of its own: values added to the copy leave this one as it is. */
	public Attribute copy() {
		try {
			Attribute copy = (Attribute) clone();
			copy.entries = new ArrayList<IndexedAttributeValue>(entries);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first value, or null when there is none. */
	public Object getValue() {
		return entries.isEmpty() ? null : entries.get(0).getAVI();
	}

	/** The value held under this attribute index, or null. */
	public AVI getValueAt(int index) {
		for (IndexedAttributeValue entry : entries) {
			if (entry.getIndex() != null && entry.getIndex().intValue() == index) {
				return (AVI) entry.getAVI();
			}
		}
		return null;
	}

	/** Puts the value under this attribute index, replacing the one held there. */
	public void setValue(int index, AVI value) {
		for (int i = 0; i < entries.size(); i++) {
			Integer current = entries.get(i).getIndex();
			if (current != null && current.intValue() == index) {
				entries.set(i, new IndexedAttributeValue<AVI>(index, value));
				return;
			}
		}
		entries.add(new IndexedAttributeValue<AVI>(index, value));
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(attributeName);
		for (IndexedAttributeValue entry : entries) {
			buffer.append(" [" + entry.getIndex() + "] " + entry.getAVI());
		}
		return buffer.toString();
	}

	/** The attributes of a search, for the log. */
	public static String toString(Attribute[] attributes) {
		return Arrays.toString(attributes);
	}

	/** The ranges of a search, as "low..high" pairs for the log. */
	public static String rangeToString(Collection<Attribute[]> ranges) {
		StringBuffer buffer = new StringBuffer();
		if (ranges != null) {
			for (Attribute[] range : ranges) {
				buffer.append(range[0]).append("..").append(range.length > 1 ? range[1] : null).append(" ");
			}
		}
		return buffer.toString();
	}
}
