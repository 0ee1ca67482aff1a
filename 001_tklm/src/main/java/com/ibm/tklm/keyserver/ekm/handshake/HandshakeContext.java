package com.ibm.tklm.keyserver.ekm.handshake;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * The state of one protocol session: its ephemeral keys and nonce, the lists the client offered,
 * the negotiated codes and timeouts, the random bytes and the crypto services. ProtocolSession
 * reads and sets it by the short names below.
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

	void a(ECPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	void a(ECPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	// the upper bound of the nonce: the order of the ephemeral key's curve
	BigInteger e() {
		return publicKey.getParams().getOrder();
	}

	// sets the nonce
	void a(BigInteger nonce) {
		this.nonce = nonce;
	}

	// adds the lists the client offered
	void a(KeyRecord[] records) {
		KeyRecord[] all = new KeyRecord[offered.length + records.length];
		System.arraycopy(offered, 0, all, 0, offered.length);
		System.arraycopy(records, 0, all, offered.length, records.length);
		offered = all;
	}

	// sets the attribute code of the server record
	void a(short attribute) {
		this.attribute = attribute;
	}

	// sets the session counter
	void b(int sessionCounter) {
		this.sessionCounter = sessionCounter;
	}

	// the session counter
	int b() {
		return sessionCounter;
	}

	// sets the key options the client chose
	void c(int keyOptions) {
		this.keyOptions = keyOptions;
	}

	void d(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	void e(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	// sets the version length the client sent
	void e(byte versionLength) {
		this.versionLength = versionLength;
	}

	// sets the client's random bytes
	void b(byte[] peerRandom) {
		this.peerRandom = peerRandom;
	}

	// sets the server's random bytes
	void d(byte[] randomBytes) {
		this.randomBytes = randomBytes;
	}

	// the server's random bytes
	byte[] d() {
		return randomBytes;
	}

	// the client's key exchange has been read
	void i() {
	}

	CertificateCrypto D() {
		return crypto;
	}

	// the suite code
	int v() {
		return suite.getSuiteCode();
	}

	// the session version
	int w() {
		return sessionCounter;
	}

	// the session timeout in seconds
	int z() {
		return connectTimeout;
	}

	int A() {
		return responseTimeout;
	}

	// the key parameters of the suite
	KeyParams C() {
		return suite;
	}

	KeyParams g() {
		return suite;
	}

	KeyParams h() {
		return suite;
	}

	// the protocol version field
	TypedField f() {
		return version;
	}

	byte[] j() {
		return version.getBytes();
	}

	// the key size in bytes
	int m() {
		return privateKey == null ? 0 : (privateKey.getParams().getOrder().bitLength() + 7) / 8;
	}

	ECPrivateKey a() {
		return privateKey;
	}

	ECPublicKey r() {
		return publicKey;
	}

	ECPublicKey s() {
		return peerKey;
	}

	int p() {
		return suite.getSuiteCode();
	}

	int q() {
		return suite.getSuiteCode();
	}

	// the digest names of the server and client signatures
	String t() {
		return digestName;
	}

	String u() {
		return digestName;
	}

	// the digest of the bytes
	byte[] a(String algorithm, byte[] data, int offset, int length) throws Exception {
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
		return m();
	}

	public byte[] getSalt() {
		return nonce == null ? null : nonce.toByteArray();
	}

	public short getIvLength() {
		return 16;
	}

	public short getKeyLength() {
		return (short) m();
	}

	public short getTrailerLength() {
		return 0;
	}

	public CertificateCrypto getCrypto() {
		return crypto;
	}

	// the same state under the names the client side uses
	int getTimeout() {
		return z();
	}

	void setPublicValue(BigInteger value) {
		a(value);
	}

	void setSequence(int sequence) {
		b(sequence);
	}

	void computeKeys() {
		i();
	}

	void setDerivedKey(byte[] key) {
		d(key);
	}

	void setClientRandom(byte[] random) {
		b(random);
	}

	void setParamA(int value) {
		d(value);
	}

	void setParamB(int value) {
		e(value);
	}

	void setKeyPart1(KeyRecord[] records) {
		a(records);
	}

	void setKeyPart2(KeyRecord[] records) {
		a(records);
	}

	void setKeyPart3(KeyRecord[] records) {
		a(records);
	}

	void setKeyPart4(KeyRecord[] records) {
		a(records);
	}

	void setKeyPart5(KeyRecord[] records) {
		a(records);
	}

	void setKeyPart6(KeyRecord[] records) {
		a(records);
	}

	void setVersionInfo(byte[] value) {
		version.setValue(value);
	}

	void setSuiteId(int suiteCode) {
		suite = new KeyParams(suiteCode, suite.getKeyOptions());
	}

	void setFinishedHash(byte[] hash) {
		d(hash);
	}

	ProtocolVersion getNegotiatedVersion() {
		return version;
	}

	byte[] encryptPremaster(String algorithm, byte[] data, int offset, int length) throws Exception {
		return a(algorithm, data, offset, length);
	}

	int getSuiteCode() {
		return v();
	}

	int getSessionVersion() {
		return w();
	}

	KeyParams getSessionInfo() {
		return C();
	}

	byte[] getProtocolValue() {
		return j();
	}

	byte[] getRandomBytes() {
		return d();
	}

	KeyParams getKeyAlgorithm() {
		return g();
	}

	KeyParams getSignatureAlgorithm() {
		return h();
	}

	String getEphemeralValue() {
		return t();
	}

	String getPeerPublicKey() {
		return u();
	}

	int getKeyBytes() {
		return m();
	}

	ECPrivateKey getLocalKey() {
		return a();
	}

	ECPublicKey getSigningKey() {
		return s();
	}

	ECPublicKey getRandom() {
		return r();
	}

	int getCipherSuite() {
		return q();
	}

	int getPolicy() {
		return p();
	}
}
