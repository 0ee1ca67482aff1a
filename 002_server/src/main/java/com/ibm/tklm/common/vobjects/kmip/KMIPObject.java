/*
 * Keeps a KMIP managed object's attributes in two maps: standard ones keyed by their type's name
 * and kept in insertion order, and custom ones keyed by their own attribute name. Every typed
 * getter and setter goes through get and set, which key on Types.getName(). The multi-valued kinds
 * go through add, which hands an attribute already held to appendValues so that each new entry
 * gets an unused index. The merge methods fold an attribute array, or another object, into this
 * one, choosing set, add or addCustom by the attribute's class. getAttributeMap joins both maps
 * into a fresh map for listing and printing; owner and key format are plain fields held alongside.
 */
package com.ibm.tklm.common.vobjects.kmip;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;

/**
 * A KMIP managed object: its attributes by KMIP attribute name, and its custom attributes by their
 * own names. A single-valued attribute set again replaces the old one (null removes it); the
 * values of a multi-valued attribute added again are appended to those held.
 */
public class KMIPObject {

	/** Lease time in seconds given to an object that has none. */
	public static final int defaultLeaseTime = 3600;
	/**
	 * One shared ObjectType instance for TEMPLATE, reused rather than built again for each object.
	 */
	public static final ObjectType ATTRIBUTE_OBJECT_TYPE_TEMPLATE = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE));

	/**
	 * Insertion-ordered, so listings show standard attributes in the order they were first put.
	 * Replacing a key keeps its place, but removing it and setting it again moves it to the end.
	 */
	private LinkedHashMap<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
	/**
	 * Custom attributes, keyed by Custom.getAttributeName() rather than by type name, so many
	 * customs of one type can live together. Because this is a HashMap, their order is not fixed.
	 */
	private HashMap<String, Custom> customs = new HashMap<String, Custom>();
	private String owner;
	private KeyFormat keyFormat;

	/**
	 * Looks up by the type's name and returns null when nothing is held.
	 */
	protected Attribute get(Types type) {
		return attributes.get(type.getName());
	}

	/**
	 * Passing null deletes the entry, so a setter called with null removes the attribute rather
	 * than storing null.
	 */
	protected void set(Types type, Attribute attribute) {
		if (attribute == null) {
			attributes.remove(type.getName());
		} else {
			attributes.put(type.getName(), attribute);
		}
	}

	/** Appends the values; a value whose index is taken gets the next free index. */
	protected void add(Types type, Attribute attribute) {
		Attribute held = get(type);
		// With nothing held, the new attribute is stored as it is, indexes included. With a null
		// argument, the held one is put back unchanged (or stays absent), so add(type, null) never
		// clears anything.
		if (held == null || attribute == null) {
			set(type, attribute == null ? held : attribute);
			return;
		}
		// Entries are moved into the held attribute, so the argument object itself is never stored
		// here.
		appendValues(held, attribute);
	}

	/**
	 * For each incoming entry, rescans the held entries for the highest index and for a clash; a
	 * clashing or null index becomes max+1. Example: with held indexes 0 and 1 and incoming
	 * indexes 1 and 5, index 1 is taken and becomes 2, and 5 is free and kept. An empty held
	 * attribute gives a max of -1, so a null index becomes 0.
	 */
	private static void appendValues(Attribute held, Attribute attribute) {
		for (Iterator it = attribute.getIterator(); it.hasNext();) {
			IndexedAttributeValue entry = (IndexedAttributeValue) it.next();
			// Reset for each entry, because entries added earlier in this loop are now part of
			// held and must count.
			int max = -1;
			boolean taken = false;
			for (Iterator h = held.getIterator(); h.hasNext();) {
				Integer index = ((IndexedAttributeValue) h.next()).getIndex();
				// Held entries with a null index add nothing to max or to taken.
				if (index != null) {
					max = Math.max(max, index.intValue());
					taken |= index.equals(entry.getIndex());
				}
			}
			// A renumbered entry gets a new wrapper but reuses the same value object.
			held.addEntry(taken || entry.getIndex() == null ? new IndexedAttributeValue(max + 1, entry.getAVI()) : entry);
		}
	}

	/** All attributes, custom ones included, by attribute name. */
	public Map getAttributeMap() {
		// Builds a fresh map on each call, so callers such as merge(KMIPObject) can remove keys
		// without touching this object. Customs are put last, so a custom named like a standard
		// attribute would replace that attribute in the result.
		LinkedHashMap<String, Attribute> map = new LinkedHashMap<String, Attribute>(attributes);
		map.putAll(customs);
		return map;
	}

	public String[] getAttributeNames() {
		// Names come in getAttributeMap order: standard attributes in insertion order, then
		// customs.
		return (String[]) getAttributeMap().keySet().toArray(new String[0]);
	}

	/** Sets or adds each attribute as its kind requires; a multi-valued one is held as a copy, so later values leave the given one as it is. */
	public void merge(Attribute[] attributeList) {
		// Order matters when a type appears twice: a later single-valued attribute replaces the
		// earlier one, and a later multi-valued one is appended. Single-valued attributes are
		// stored as given, shared with the caller. A null array or a null element throws
		// NullPointerException.
		for (Attribute attribute : attributeList) {
			// Custom is tested first because it is itself a MultiValuedAttribute and must be keyed
			// by its own name.
			if (attribute instanceof Custom) {
				addCustom((Custom) attribute.copy());
			} else if (attribute instanceof MultiValuedAttribute) {
				// The copy becomes the held attribute when none is held yet, so later appends
				// never reach the caller's object.
				add(attribute.getType(), attribute.copy());
			} else {
				set(attribute.getType(), attribute);
			}
		}
	}

	/** Merges the other's attributes, save its Object Type and Unique Identifier: this object stays what it is. */
	public void merge(KMIPObject other) {
		// getAttributeMap returns a copy, so the removals below leave the other object untouched.
		Map all = other.getAttributeMap();
		// Without these two removals, a merge would overwrite this object's type and identifier
		// with the other's.
		all.remove(Types.OBJECT_TYPE.getName());
		all.remove(Types.UNIQUE_IDENTIFIER.getName());
		// The other's customs come through here as well and reach addCustom through the instanceof
		// check.
		merge((Attribute[]) all.values().toArray(new Attribute[0]));
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public KeyFormat getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(KeyFormat keyFormat) {
		this.keyFormat = keyFormat;
	}

	public String getUUID() {
		UniqueIdentifier id = getUniqueIdentifier();
		// Unwraps twice, first to the attribute's value and then to its string; returns null when
		// no identifier is set.
		return id == null ? null : id.getValue().getValue();
	}

	public void setUUID(String uuid) {
		// A null uuid removes the identifier through set.
		setUniqueIdentifier(uuid == null ? null : new UniqueIdentifier(uuid));
	}

	public UniqueIdentifier getUniqueIdentifier() {
		return (UniqueIdentifier) get(Types.UNIQUE_IDENTIFIER);
	}

	/**
	 * merge(KMIPObject) never changes this attribute, so a setter like this one is the way to
	 * replace it.
	 */
	public void setUniqueIdentifier(UniqueIdentifier uniqueIdentifier) {
		set(Types.UNIQUE_IDENTIFIER, uniqueIdentifier);
	}

	public ObjectType getObjectType() {
		return (ObjectType) get(Types.OBJECT_TYPE);
	}

	public void setObjectType(ObjectType objectType) {
		set(Types.OBJECT_TYPE, objectType);
	}

	public Algorithm getAlgorithm2() {
		return (Algorithm) get(Types.CRYPTOGRAPHIC_ALGORITHM);
	}

	public void setAlgorithm(Algorithm algorithm) {
		set(Types.CRYPTOGRAPHIC_ALGORITHM, algorithm);
	}

	public Length getLength2() {
		return (Length) get(Types.CRYPTOGRAPHIC_LENGTH);
	}

	public void setLength(Length length) {
		set(Types.CRYPTOGRAPHIC_LENGTH, length);
	}

	public Type getCertificateType() {
		return (Type) get(Types.CERTIFICATE_TYPE);
	}

	public void setCertificateType(Type certificateType) {
		set(Types.CERTIFICATE_TYPE, certificateType);
	}

	public CertificateLength getCertificateLength2() {
		return (CertificateLength) get(Types.CERTIFICATE_LENGTH);
	}

	public void setCertificateLength(CertificateLength certificateLength) {
		set(Types.CERTIFICATE_LENGTH, certificateLength);
	}

	public X509CertificateIdentifier getX509CertificateIdentifier() {
		return (X509CertificateIdentifier) get(Types.X509_CERTIFICATE_IDENTIFIER);
	}

	public void setX509CertificateIdentifier(X509CertificateIdentifier x509CertificateIdentifier) {
		set(Types.X509_CERTIFICATE_IDENTIFIER, x509CertificateIdentifier);
	}

	public Subject getSubject() {
		return (Subject) get(Types.CERTIFICATE_SUBJECT);
	}

	public void setSubject(Subject subject) {
		set(Types.CERTIFICATE_SUBJECT, subject);
	}

	public Issuer getIssuer() {
		return (Issuer) get(Types.CERTIFICATE_ISSUER);
	}

	public void setIssuer(Issuer issuer) {
		set(Types.CERTIFICATE_ISSUER, issuer);
	}

	public DigitalSignatureAlgorithm getDigitalSignatureAlgorithm2() {
		return (DigitalSignatureAlgorithm) get(Types.DIGITAL_SIGNATURE_ALGORITHM);
	}

	public void setDigitalSignatureAlgorithm(DigitalSignatureAlgorithm digitalSignatureAlgorithm) {
		set(Types.DIGITAL_SIGNATURE_ALGORITHM, digitalSignatureAlgorithm);
	}

	public OperationPolicyName getOperationPolicyName() {
		return (OperationPolicyName) get(Types.OPERATION_POLICY_NAME);
	}

	public void setOperationPolicyName(OperationPolicyName operationPolicyName) {
		set(Types.OPERATION_POLICY_NAME, operationPolicyName);
	}

	public UsageMask getUsageMask() {
		return (UsageMask) get(Types.CRYPTOGRAPHIC_USAGE_MASK);
	}

	public void setUsageMask(UsageMask usageMask) {
		set(Types.CRYPTOGRAPHIC_USAGE_MASK, usageMask);
	}

	public LeaseTime getLeaseTime() {
		return (LeaseTime) get(Types.LEASE_TIME);
	}

	public void setLeaseTime(LeaseTime leaseTime) {
		set(Types.LEASE_TIME, leaseTime);
	}

	public UsageLimits getUsageLimits() {
		return (UsageLimits) get(Types.USAGE_LIMITS);
	}

	public void setUsageLimits(UsageLimits usageLimits) {
		set(Types.USAGE_LIMITS, usageLimits);
	}

	public State getState2() {
		return (State) get(Types.STATE);
	}

	public void setState(State state) {
		set(Types.STATE, state);
	}

	public Initial getInitial() {
		return (Initial) get(Types.INITIAL_DATE);
	}

	public void setInitial(Initial initial) {
		set(Types.INITIAL_DATE, initial);
	}

	public Activation getActivation() {
		return (Activation) get(Types.ACTIVATION_DATE);
	}

	public void setActivation(Activation activation) {
		set(Types.ACTIVATION_DATE, activation);
	}

	public ProcessStart getProcessStart() {
		return (ProcessStart) get(Types.PROCESS_START_DATE);
	}

	public void setProcessStart(ProcessStart processStart) {
		set(Types.PROCESS_START_DATE, processStart);
	}

	public ProtectStop getProtectStop() {
		return (ProtectStop) get(Types.PROTECT_STOP_DATE);
	}

	public void setProtectStop(ProtectStop protectStop) {
		set(Types.PROTECT_STOP_DATE, protectStop);
	}

	public Deactivation getDeactivation() {
		return (Deactivation) get(Types.DEACTIVATION_DATE);
	}

	public void setDeactivation(Deactivation deactivation) {
		set(Types.DEACTIVATION_DATE, deactivation);
	}

	public Destroy getDestroy() {
		return (Destroy) get(Types.DESTROY_DATE);
	}

	public void setDestroy(Destroy destroy) {
		set(Types.DESTROY_DATE, destroy);
	}

	public CompromiseOccurrence getCompromiseOccurrence() {
		return (CompromiseOccurrence) get(Types.COMPROMISE_OCCURRENCE_DATE);
	}

	public void setCompromiseOccurrence(CompromiseOccurrence compromiseOccurrence) {
		set(Types.COMPROMISE_OCCURRENCE_DATE, compromiseOccurrence);
	}

	public Compromise getCompromise() {
		return (Compromise) get(Types.COMPROMISE_DATE);
	}

	public void setCompromise(Compromise compromise) {
		set(Types.COMPROMISE_DATE, compromise);
	}

	public RevocationReason getRevokeReason() {
		return (RevocationReason) get(Types.REVOCATION_REASON);
	}

	public void setRevokeReason(RevocationReason revokeReason) {
		set(Types.REVOCATION_REASON, revokeReason);
	}

	public Archive getArchive() {
		return (Archive) get(Types.ARCHIVE_DATE);
	}

	public void setArchive(Archive archive) {
		set(Types.ARCHIVE_DATE, archive);
	}

	public ContactInformation getContactInformation() {
		return (ContactInformation) get(Types.CONTACT_INFORMATION);
	}

	public void setContactInformation(ContactInformation contactInformation) {
		set(Types.CONTACT_INFORMATION, contactInformation);
	}

	public LastChanged getLastChanged() {
		return (LastChanged) get(Types.LAST_CHANGED_DATE);
	}

	public void setLastChanged(LastChanged lastChanged) {
		set(Types.LAST_CHANGED_DATE, lastChanged);
	}

	public OriginalCreation getOriginalCreation() {
		return (OriginalCreation) get(Types.ORIGINAL_CREATION_DATE);
	}

	public void setOriginalCreation(OriginalCreation originalCreation) {
		set(Types.ORIGINAL_CREATION_DATE, originalCreation);
	}

	public Name getNames() {
		return (Name) get(Types.NAME);
	}

	public void addName(Name name) {
		// Appends to any names already held, moving clashing indexes past the highest; a null name
		// changes nothing.
		add(Types.NAME, name);
	}

	/** The text of the first name, or null. */
	public String getFirstName() {
		Name names = getNames();
		// Reads the entry at position 0 through getEntryAt. Returns null when no Name is held or
		// it has no entries.
		return names == null || names.size() == 0 ? null : ((Name.NameValue) names.getEntryAt(0).getAVI()).getName();
	}

	public ObjectGroup getObjectGroups() {
		return (ObjectGroup) get(Types.OBJECT_GROUP);
	}

	public void addObjectGroup(ObjectGroup objectGroup) {
		add(Types.OBJECT_GROUP, objectGroup);
	}

	public Link getLink() {
		return (Link) get(Types.LINK);
	}

	public void addLink(Link link) {
		// Each added Link's entries join the single Link attribute this object holds.
		add(Types.LINK, link);
	}

	public ApplicationSpecificInformation getApplicationSpecificInformation() {
		return (ApplicationSpecificInformation) get(Types.APPLICATION_SPECIFIC_INFORMATION);
	}

	public void addApplicationSpecificInformation(ApplicationSpecificInformation information) {
		add(Types.APPLICATION_SPECIFIC_INFORMATION, information);
	}

	public Parameters getParameters() {
		return (Parameters) get(Types.CRYPTOGRAPHIC_PARAMETERS);
	}

	public void addParameters(Parameters parameters) {
		add(Types.CRYPTOGRAPHIC_PARAMETERS, parameters);
	}

	public Digest getDigest() {
		return (Digest) get(Types.DIGEST);
	}

	public void addDigest(Digest digest) {
		add(Types.DIGEST, digest);
	}

	public AlternativeName getAlternativeNames() {
		return (AlternativeName) get(Types.ALTERNATIVE_NAME);
	}

	public void addAlternativeName(AlternativeName alternativeName) {
		add(Types.ALTERNATIVE_NAME, alternativeName);
	}

	public HashMap<String, Custom> getCustoms() {
		// Returns the live map, not a copy, so changes made through it bypass the appending done
		// by addCustom.
		return customs;
	}

	/** Custom attributes are kept by name; the values of a name added again are appended. */
	public void addCustom(Custom custom) {
		// Keyed only by name, so a client custom and a server custom with the same name share one
		// entry, and the later one's values are appended. A null custom throws
		// NullPointerException.
		Custom held = customs.get(custom.getAttributeName());
		if (held == null) {
			// The first custom of a name is stored itself, not copied, which is why merge passes a
			// copy.
			customs.put(custom.getAttributeName(), custom);
		} else {
			appendValues(held, custom);
		}
	}

	public String toString() {
		// Prints the class name followed by a bracketed, comma-separated list of every attribute's
		// toString, with customs last, e.g. KMIPObject[a, b].
		return getClass().getSimpleName() + getAttributeMap().values();
	}
}
