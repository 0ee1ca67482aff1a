package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The server's answer to a hello: suite, timeouts, key parameters, version and random bytes.
 */
class ClientRecord extends FieldRecord {
	private int suiteCode;
	private TypedField version;

	ClientRecord(boolean server) {
	}

	ClientRecord(byte[] data, int offset) throws CryptoException {
		super(data, offset);
	}

	// sets the suite code
	void setSuiteCode(int suiteCode) {
		this.suiteCode = suiteCode;
	}

	// adds a field
	void addField(TypedField field) {
		if (field instanceof ProtocolVersion) {
			version = field;
		}
		add(field);
	}

	// the protocol version field
	TypedField getVersionField() {
		return version;
	}

	RandomInfo getRandomField() {
		return (RandomInfo) field(RandomInfo.class);
	}

	ParameterBlock getParameterBlock() {
		return (ParameterBlock) field(ParameterBlock.class);
	}

	KeyBlock getKeyBlock() {
		return new KeyBlock();
	}

	ProtocolVersion getProtocolVersion() {
		return (ProtocolVersion) field(ProtocolVersion.class);
	}

	KeyParams getSuiteField() {
		return (KeyParams) field(KeyParams.class);
	}

	// the version field, as the client checks it
	TypedField getTrailer() {
		return getVersionField();
	}
}
