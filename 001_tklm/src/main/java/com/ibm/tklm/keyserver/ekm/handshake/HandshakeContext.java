package com.ibm.tklm.keyserver.ekm.handshake;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * The state of one protocol session: its ephemeral keys and nonce, the lists the client offered,
 * the negotiated codes and timeouts, the random bytes and the crypto services.
 */
class HandshakeContext implements MessageDecoder {
	private MessageTable table;
	private CertificateCrypto crypto;
	private ECPrivateKey privateKey;
	private ECPublicKey publicKey;
	private ECPublicKey peerKey;
	private BigInteger nonce;
	private KeyRecord[] offered = new KeyRecord[0];
	private short attribute;
	private int sessionCounter;
	private int keyOptions;
	private int connectTimeout;
	private int responseTimeout;
	private byte versionLength;
	private byte[] peerRandom;
	private byte[] randomBytes;
	private KeyParams suite = new KeyParams(0, 0);
	private ProtocolVersion version = new ProtocolVersion();
	private String digestName;

	HandshakeContext(MessageTable table, CertificateCrypto crypto) {
		this.table = table;
		this.crypto = crypto;
	}

	void setPrivateKey(ECPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	void setPublicKey(ECPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	// the upper bound of the nonce: the order of the ephemeral key's curve
	BigInteger getNonceBound() {
		return publicKey.getParams().getOrder();
	}

	// sets the nonce
	void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	// adds the lists the client offered
	void addOffered(KeyRecord[] records) {
		KeyRecord[] all = new KeyRecord[offered.length + records.length];
		System.arraycopy(offered, 0, all, 0, offered.length);
		System.arraycopy(records, 0, all, offered.length, records.length);
		offered = all;
	}

	// sets the attribute code of the server record
	void setAttribute(short attribute) {
		this.attribute = attribute;
	}

	// sets the session counter
	void setSessionCounter(int sessionCounter) {
		this.sessionCounter = sessionCounter;
	}

	// the session counter
	int getSessionCounter() {
		return sessionCounter;
	}

	// sets the key options the client chose
	void setKeyOptions(int keyOptions) {
		this.keyOptions = keyOptions;
	}

	void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	// sets the version length the client sent
	void setVersionLength(byte versionLength) {
		this.versionLength = versionLength;
	}

	// sets the client's random bytes
	void setClientRandom(byte[] peerRandom) {
		this.peerRandom = peerRandom;
	}

	// sets the server's random bytes
	void setServerRandom(byte[] randomBytes) {
		this.randomBytes = randomBytes;
	}

	// the server's random bytes
	byte[] getServerRandom() {
		return randomBytes;
	}

	// the client's key exchange has been read
	void keyExchangeRead() {
	}

	// the suite code
	int getSuiteCode() {
		return suite.getSuiteCode();
	}

	// the session version
	int getSessionVersion() {
		return sessionCounter;
	}

	// the session timeout in seconds
	int getConnectTimeout() {
		return connectTimeout;
	}

	int getResponseTimeout() {
		return responseTimeout;
	}

	// the key parameters of the suite
	KeyParams getSuiteParams() {
		return suite;
	}

	KeyParams getServerSignatureParams() {
		return suite;
	}

	KeyParams getClientSignatureParams() {
		return suite;
	}

	// the protocol version field
	TypedField getVersionField() {
		return version;
	}

	byte[] getVersionBytes() {
		return version.getBytes();
	}

	// the key size in bytes
	int getKeySize() {
		return privateKey == null ? 0 : (privateKey.getParams().getOrder().bitLength() + 7) / 8;
	}

	ECPrivateKey getPrivateKey() {
		return privateKey;
	}

	ECPublicKey getPublicKey() {
		return publicKey;
	}

	ECPublicKey getPeerKey() {
		return peerKey;
	}

	int getServerCipherSuite() {
		return suite.getSuiteCode();
	}

	int getClientCipherSuite() {
		return suite.getSuiteCode();
	}

	// the digest names of the server and client signatures
	String getServerDigestName() {
		return digestName;
	}

	String getClientDigestName() {
		return digestName;
	}

	// the digest of the bytes
	byte[] digest(String algorithm, byte[] data, int offset, int length) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.update(data, offset, length);
		return digest.digest();
	}

	public KeyParams getCipherAttribute() {
		return suite;
	}

	public KeyParams getAlgorithmAttribute() {
		return suite;
	}

	public KeyParams getTypeAttribute() {
		return suite;
	}

	public byte[] getFirstSeed() {
		return randomBytes;
	}

	public byte[] getSecondSeed() {
		return peerRandom;
	}

	public int getStatus() {
		return keyOptions;
	}

	public int getRevision() {
		return versionLength;
	}

	public int getSize() {
		return getKeySize();
	}

	public byte[] getSalt() {
		return nonce == null ? null : nonce.toByteArray();
	}

	public short getIvLength() {
		return 16;
	}

	public short getKeyLength() {
		return (short) getKeySize();
	}

	public short getTrailerLength() {
		return 0;
	}

	public CertificateCrypto getCrypto() {
		return crypto;
	}

	// the same state under the names the client side uses
	int getTimeout() {
		return getConnectTimeout();
	}

	void setPublicValue(BigInteger value) {
		setNonce(value);
	}

	void setSequence(int sequence) {
		setSessionCounter(sequence);
	}

	void computeKeys() {
		keyExchangeRead();
	}

	void setDerivedKey(byte[] key) {
		setServerRandom(key);
	}

	void setParamA(int value) {
		setConnectTimeout(value);
	}

	void setParamB(int value) {
		setResponseTimeout(value);
	}

	void setKeyPart1(KeyRecord[] records) {
		addOffered(records);
	}

	void setKeyPart2(KeyRecord[] records) {
		addOffered(records);
	}

	void setKeyPart3(KeyRecord[] records) {
		addOffered(records);
	}

	void setKeyPart4(KeyRecord[] records) {
		addOffered(records);
	}

	void setKeyPart5(KeyRecord[] records) {
		addOffered(records);
	}

	void setKeyPart6(KeyRecord[] records) {
		addOffered(records);
	}

	void setVersionInfo(byte[] value) {
		version.setValue(value);
	}

	void setSuiteId(int suiteCode) {
		suite = new KeyParams(suiteCode, suite.getKeyOptions());
	}

	void setFinishedHash(byte[] hash) {
		setServerRandom(hash);
	}

	ProtocolVersion getNegotiatedVersion() {
		return version;
	}

	byte[] encryptPremaster(String algorithm, byte[] data, int offset, int length) throws Exception {
		return digest(algorithm, data, offset, length);
	}

	KeyParams getSessionInfo() {
		return getSuiteParams();
	}

	byte[] getProtocolValue() {
		return getVersionBytes();
	}

	byte[] getRandomBytes() {
		return getServerRandom();
	}

	KeyParams getKeyAlgorithm() {
		return getServerSignatureParams();
	}

	KeyParams getSignatureAlgorithm() {
		return getClientSignatureParams();
	}

	String getEphemeralValue() {
		return getServerDigestName();
	}

	String getPeerPublicKey() {
		return getClientDigestName();
	}

	int getKeyBytes() {
		return getKeySize();
	}

	ECPrivateKey getLocalKey() {
		return getPrivateKey();
	}

	ECPublicKey getSigningKey() {
		return getPeerKey();
	}

	ECPublicKey getRandom() {
		return getPublicKey();
	}

	int getCipherSuite() {
		return getClientCipherSuite();
	}

	int getPolicy() {
		return getServerCipherSuite();
	}
}
