/*
 * Holds the server's certificate message as a FieldRecord whose fields are added in order,
 * together with the crypto services, ephemeral key pair and suite it was built with. Getters look
 * fields up by class, so the first field of a type wins, and an absent type gives null or an empty
 * array.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * The server's certificate message: suite, session version and its fields.
 */
class CertificateMessage2 extends FieldRecord {
	protected CertificateCrypto crypto;
	protected ECPrivateKey privateKey;
	protected ECPublicKey publicKey;
	protected int cipherSuite;
	protected int suiteCode;
	protected int sessionVersion;

	CertificateMessage2(CertificateCrypto crypto, ECPrivateKey privateKey, ECPublicKey publicKey, int cipherSuite,
			boolean server) {
		this.crypto = crypto;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.cipherSuite = cipherSuite;
	}

	/**
	 * Built from received bytes, the message keeps them, so getEncodedBytes returns those bytes
	 * even if fields are added later.
	 */
	CertificateMessage2(CertificateCrypto crypto, byte[] data, int offset, ECPrivateKey privateKey,
			ECPublicKey publicKey, int cipherSuite) throws CryptoException {
		super(data, offset);
		this.crypto = crypto;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.cipherSuite = cipherSuite;
	}

	// sets the suite code
	void setSuiteCode(int suiteCode) {
		this.suiteCode = suiteCode;
	}

	// sets the session version
	void setSessionVersion(int sessionVersion) {
		this.sessionVersion = sessionVersion;
	}

	// adds a field
	void addField(TypedField field) {
		add(field);
	}

	/**
	 * Makes a new KeyParams from the current suite code and session version on each call, so after
	 * setSuiteCode(5) the result carries 5.
	 */
	KeyParams getVersionField() {
		return new KeyParams(suiteCode, sessionVersion);
	}

	TypedField getKeyField() {
		return field(AttributeSet.class);
	}

	SignatureBlock getTrailer() {
		return (SignatureBlock) field(SignatureBlock.class);
	}

	CertificateEntry[] getCertificateEntries() {
		return (CertificateEntry[]) fields(CertificateEntry.class, new CertificateEntry[0]);
	}

	EncryptedPremaster[] getPremasterEntries() {
		return (EncryptedPremaster[]) fields(EncryptedPremaster.class, new EncryptedPremaster[0]);
	}

	SignatureEntry getSignatureEntry() {
		return (SignatureEntry) field(SignatureEntry.class);
	}
}
