/*
 * Gathers the fields of a client key exchange. Each field setter keeps the field for its getter
 * and appends it to the record, so the encoding follows call order. The suite code and session
 * version live only in keyParams and are not appended.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The client's key exchange as read from it: key parameters, its version and random fields, an
 * optional field and the certificate authority entries.
 */
class ClientKeyExchange extends FieldRecord {
	private KeyParams keyParams;
	private TypedField random;
	private TypedField version;
	private TypedField extra;
	private TypedField info;
	private EncryptedPremaster[] authorities;

	ClientKeyExchange() {
	}

	ClientKeyExchange(byte[] data, int offset) throws CryptoException {
		super(data, offset);
	}

	KeyParams getKeyParams() {
		return keyParams;
	}

	TypedField getRandomField() {
		return random;
	}

	TypedField getVersionField() {
		return version;
	}

	TypedField getOptionalField() {
		return extra;
	}

	TypedField getSessionInfo() {
		return info;
	}

	EncryptedPremaster[] getAuthorities() {
		return authorities;
	}

	void setSuiteCode(int suiteCode) {
		// Each of these two setters rebuilds keyParams, keeping one value from the previous
		// instance, or 0 when none exists yet.
		keyParams = new KeyParams(suiteCode, keyParams == null ? 0 : keyParams.getKeyOptions());
	}

	void setSessionVersion(int sessionVersion) {
		keyParams = new KeyParams(keyParams == null ? 0 : keyParams.getSuiteCode(), sessionVersion);
	}

	void setSessionInfo(KeyParams info) {
		this.info = info;
		add(info);
	}

	void setProtocol(ProtocolVersion version) {
		this.version = version;
		add(version);
	}

	void setRandom(RandomInfo random) {
		this.random = random;
		add(random);
	}

	void setPremaster(EncryptedPremaster premaster) {
		// Only the latest premaster stays in authorities, though each call appends another field.
		authorities = new EncryptedPremaster[] { premaster };
		add(premaster);
	}

	TypedField getHeader() {
		return version;
	}
}
