/*
 * Collects the parts of a client's finished message. setAttributes, setSignatureEntry and
 * addCertificate each keep the part for its getter and also append it to the record's fields,
 * whose order fixes the encoding. Getters return null until the matching setter has run.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * The client's finished message as read from it: signed data, certificates, attributes and signature.
 */
class ClientFinished extends FieldRecord {
	private SignedData signedData;
	private CertificateEntry[] certificates;
	private AttributeSet attributes;
	private SignatureEntry signature;

	private int suiteCode;
	private int sessionVersion;

	ClientFinished(CertificateCrypto crypto, ECPrivateKey privateKey, ECPublicKey publicKey, int cipherSuite) {
	}

	ClientFinished(CertificateCrypto crypto, byte[] data, int offset, ECPrivateKey privateKey, ECPublicKey publicKey,
			int cipherSuite) throws CryptoException {
		super(data, offset);
	}

	SignedData getSignedData() {
		return signedData;
	}

	CertificateEntry[] getCertificates() {
		return certificates;
	}

	AttributeSet getAttributes() {
		return attributes;
	}

	SignatureEntry getSignatureEntry() {
		return signature;
	}

	void setSuiteCode(int suiteCode) {
		this.suiteCode = suiteCode;
	}

	void setSessionVersion(int sessionVersion) {
		this.sessionVersion = sessionVersion;
	}

	/**
	 * The issuer info is only appended as a field; no getter here returns it.
	 */
	void setIssuerInfo(IssuerInfo issuerInfo) {
		add(issuerInfo);
	}

	void setAttributes(AttributeSet attributes) {
		this.attributes = attributes;
		add(attributes);
	}

	/**
	 * The certificates array is rebuilt from all certificate fields after each addition, so it
	 * holds every certificate added so far, in order.
	 */
	void addCertificate(CertificateEntry certificate) {
		add(certificate);
		certificates = (CertificateEntry[]) fields(CertificateEntry.class, new CertificateEntry[0]);
	}

	void setSignatureEntry(SignatureEntry signature) {
		this.signature = signature;
		add(signature);
	}
}
