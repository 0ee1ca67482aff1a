package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;

/**
 * What keys, certificates and secret data have in common: their key store entries, device type and
 * meta data. The dates, state, algorithm and length are those of the KMIP attributes of the object.
 * A device type, version, pending flag, previous state or length of -1 is not set (search templates).
 */
public class KLMManagedCryptoObjectBase extends KMIPObject {

	/** State names by KeyState number. */
	private static final String[] STATE_NAMES = { "UNKNOWN", "PREACTIVE", "ACTIVE", "LIMITED_ACTIVE", "COMPROMISED", "DESTROYED", "DESTROYED_COMPROMISED" };

	private String alias;
	private List<String> aliases;
	private String keyStoreName;
	private List<String> keyStoreNames;
	private String keyStoreUuid;
	private List<String> keyStoreUuids;
	private int deviceType = -1;
	private List<Integer> deviceTypes;
	private String description;
	private String algorithm;
	private int version = -1;
	private int pending = -1;
	private int previousState = -1;
	private byte[] hashValue;
	private boolean emptyKeyData;
	private String sha1PubKeySKI;
	private String x509ExtSKI;
	private boolean fresh;
	private boolean keyValuePresent;
	private String keyValueLocation;

	private static Date dateOf(AttributeDate attribute) {
		return attribute == null ? null : attribute.getValue().getDate();
	}

	public Date getInitialDate() {
		return dateOf(getInitial());
	}

	public void setInitialDate(Date date) {
		setInitial(date == null ? null : new Initial(date));
	}

	public Date getActivationDate() {
		return dateOf(getActivation());
	}

	public void setActivationDate(Date date) {
		setActivation(date == null ? null : new Activation(date));
	}

	public Date getDeactivationDate() {
		return dateOf(getDeactivation());
	}

	public void setDeactivationDate(Date date) {
		setDeactivation(date == null ? null : new Deactivation(date));
	}

	public Date getDestroyDate() {
		return dateOf(getDestroy());
	}

	public void setDestroyDate(Date date) {
		setDestroy(date == null ? null : new Destroy(date));
	}

	public Date getCompromiseDate() {
		return dateOf(getCompromise());
	}

	public void setCompromiseDate(Date date) {
		setCompromise(date == null ? null : new Compromise(date));
	}

	public Date getArchiveDate() {
		return dateOf(getArchive());
	}

	/** The KeyState number; UNKNOWN when no state is held. */
	public int getState() {
		State state = getState2();
		return state == null ? KeyState.UNKNOWN : state.getValue().getIntValue();
	}

	public void setState(int state) {
		setState(new State(state));
	}

	public String getStateName() {
		int state = getState();
		return state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : null;
	}

	/** The KeyState number of a state name (any case), or -1. */
	public static int getState(String name) {
		for (int i = 0; i < STATE_NAMES.length; i++) {
			if (STATE_NAMES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Copies the KMIP attributes and the description. */
	public void merge(KMIPObject other) {
		super.merge(other);
		if (other instanceof KLMManagedCryptoObjectBase) {
			description = ((KLMManagedCryptoObjectBase) other).description;
		}
	}

	/** The alias, else the first of the aliases (a lookup by UUID fills only the lists). */
	public String getAlias() {
		return alias == null && aliases != null && !aliases.isEmpty() ? aliases.get(0) : alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public List<String> getAliases() {
		return aliases;
	}

	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	/** The key store name, else the first of the key store names. */
	public String getKeyStoreName() {
		return keyStoreName == null && keyStoreNames != null && !keyStoreNames.isEmpty() ? keyStoreNames.get(0) : keyStoreName;
	}

	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}

	public List<String> getKeyStoreNames() {
		return keyStoreNames;
	}

	public void setKeyStoreNames(List<String> keyStoreNames) {
		this.keyStoreNames = keyStoreNames;
	}

	/** The key store uuid, else the first of the key store uuids (a lookup by UUID fills only the list). */
	public String getKeyStoreUuid() {
		return keyStoreUuid == null && keyStoreUuids != null && !keyStoreUuids.isEmpty() ? keyStoreUuids.get(0) : keyStoreUuid;
	}

	public void setKeyStoreUuid(String keyStoreUuid) {
		this.keyStoreUuid = keyStoreUuid;
	}

	public List<String> getKeyStoreUuids() {
		return keyStoreUuids;
	}

	public void setKeyStoreUuids(List<String> keyStoreUuids) {
		this.keyStoreUuids = keyStoreUuids;
	}

	/** The device type, else the first of the device types (a lookup by UUID fills only the list); -1 when none. */
	public int getDeviceType() {
		return deviceType == -1 && deviceTypes != null && !deviceTypes.isEmpty() && deviceTypes.get(0) != null ? deviceTypes.get(0) : deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/** The device types, else the one device type when set (a template or a lookup by alias sets only that). */
	public List<Integer> getDeviceTypes() {
		return deviceTypes == null && deviceType != -1 ? new ArrayList<Integer>(Arrays.asList(deviceType)) : deviceTypes;
	}

	public void setDeviceTypes(List<Integer> deviceTypes) {
		this.deviceTypes = deviceTypes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The AlgorithmType name of the KMIP attribute, else the name last set. */
	public String getAlgorithm() {
		Algorithm attribute = getAlgorithm2();
		return attribute == null ? algorithm : attribute.getValue().getValue();
	}

	/** An AlgorithmType name is also the KMIP attribute (the stored one), the provider name EC that of ECDSA; other names are held here only. */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
		String name = "EC".equals(algorithm) ? AlgorithmType.ECDSA.name() : algorithm;
		Algorithm attribute = null;
		for (AlgorithmType type : AlgorithmType.values()) {
			if (type.name().equals(name)) {
				attribute = new Algorithm(name);
			}
		}
		setAlgorithm(attribute);
	}

	/** The length in bits, or -1. */
	public Integer getLength() {
		Length length = getLength2();
		return length == null ? -1 : length.getValue().getValue();
	}

	public void setLength(Integer length) {
		setLength(length == null ? (Length) null : new Length(length));
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/** 1 when pending, 0 when not, -1 when not set. */
	public int getPending() {
		return pending;
	}

	public boolean isPending() {
		return pending == 1;
	}

	public void setPending(boolean pending) {
		this.pending = pending ? 1 : 0;
	}

	public int getPreviousState() {
		return previousState;
	}

	public void setPreviousState(int previousState) {
		this.previousState = previousState;
	}

	public byte[] getHashValue() {
		return hashValue;
	}

	public void setHashValue(byte[] hashValue) {
		this.hashValue = hashValue;
	}

	public boolean getEmptyKeyData() {
		return emptyKeyData;
	}

	public void setEmptyKeyData(boolean emptyKeyData) {
		this.emptyKeyData = emptyKeyData;
	}

	public String getSha1PubKeySKI() {
		return sha1PubKeySKI;
	}

	public void setSha1PubKeySKI(String sha1PubKeySKI) {
		this.sha1PubKeySKI = sha1PubKeySKI;
	}

	public String getX509ExtSKI() {
		return x509ExtSKI;
	}

	public void setX509ExtSKI(String x509ExtSKI) {
		this.x509ExtSKI = x509ExtSKI;
	}

	public boolean getFreshYesNo() {
		return fresh;
	}

	public void setFresh(boolean fresh) {
		this.fresh = fresh;
	}

	public void setKeyValuePresent(boolean keyValuePresent) {
		this.keyValuePresent = keyValuePresent;
	}

	public void setKeyValueLocation(String keyValueLocation) {
		this.keyValueLocation = keyValueLocation;
	}
}
