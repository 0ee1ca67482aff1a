/*
 * Drives the client side of a multi-step key-exchange handshake as a state machine. Each server
 * message goes to processMessage, and the current state picks which parser runs and which reply is
 * built. A reply waits in pendingMessage for the caller to send, and each client-side record is
 * also appended to a transcript used later for signing and verification. A per-session
 * HandshakeContext carries the negotiated values from step to step, while one static counter hands
 * each new session a sequence number. Steps must arrive in order: start, server hello, server
 * done, certificate, finished, then server finished.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Random;

public class HandshakeSession
{
  public static final boolean ENABLED = true;
  
  /**
   * Shared by every session and changed only inside the synchronized nextSequence. Starting at 1,
   * the first call jumps it to 256, returns 256 and leaves 257.
   */
  protected static int sequence = 1;
  protected static final Random random = new Random();

  /**
   * Only 100, 102, 104, 106, 108 and 120 have case labels. The other values are set part-way
   * through a step, so if that step throws, state is left on a value no case matches and later
   * calls do nothing.
   */
  private static final int STATE_START = 100;
  private static final int STATE_HELLO_REQUEST = 101;
  private static final int STATE_SERVER_HELLO = 102;
  private static final int STATE_KEY_EXCHANGE = 103;
  private static final int STATE_SERVER_DONE = 104;
  private static final int STATE_CHAIN = 105;
  private static final int STATE_CERTIFICATE = 106;
  private static final int STATE_CERT_VERIFY = 107;
  private static final int STATE_FINISHED = 108;
  private static final int STATE_CLIENT_FINISHED = 109;
  private static final int STATE_PENDING = 110;
  private static final int STATE_SERVER_FINISHED = 120;
  private static final int STATE_DONE = 130;

  private static final int ALERT_INTERNAL_ERROR = 199;
  /**
   * Computed once at class load by the same two passes that fill the strings table, and sent as
   * the attribute identifier in the client finished message.
   */
  private static final byte[] identifierBytes = unscramble(scramble("")).getBytes();

  /**
   * Holds 25 entries, filled in the static block. Each one is read somewhere in this class: as
   * exception text, as hex input (entries 0 and 9), as the CertificateFactory type (15), or as
   * console output (3 and 14).
   */
  private static final String[] strings;

  /**
   * Set by verifyCertMessage and read by buildClientFinished, so the certificate step must succeed
   * before the finished step can build its reply.
   */
  private Certificate[] peerCertificates;
  protected HandshakeContext context;

  protected BigInteger ephemeralValue;

  /**
   * Stays null until the finished step creates it from the context.
   */
  protected KeyRecord2 sessionState;

  protected int keySize;

  /**
   * Stamped after the server hello and server done steps, then measured by isExpired in the two
   * steps that follow.
   */
  protected long lastActivityTime;

  /**
   * Gathers the client hello, the server's client record and the client key exchange. Its randoms
   * and seed are later hashed in verifyCertMessage and buildClientFinished.
   */
  protected KeyMaterial transcript;

  /**
   * The reply from the last step, or null when that step has nothing to send.
   */
  protected AbstractRecord pendingMessage = null;

  protected int state;

  protected int sessionVersion = -1;

  /**
   * The same table object is handed to the context in the constructor, so both read the same
   * suites and fields.
   */
  private MessageTable messageTable;

  private boolean isExpired()
  {
    long currentTime = System.currentTimeMillis();

    // Integer division drops partial seconds. With a timeout of 30, an elapsed 30999 ms gives 30,
    // which is not expired, while 31000 ms gives 31, which is.
    return (currentTime - this.lastActivityTime) / 1000L > this.context.getTimeout();
  }

  /**
   * Parses table entry 0 as hex into a non-negative BigInteger (signum 1) and stores it as the
   * context's public value.
   */
  private void initEphemeral(HandshakeContext context) throws Exception {
    BigInteger sessionKey = new BigInteger(1, RequestHandler.hexToBytes(strings[0]));

    context.setPublicValue(sessionKey);
  }

  /**
   * Copies the random, parameter and key parts from the server's record into the context. The
   * ephemeral value is set before the version check, so a version mismatch still leaves those
   * fields changed.
   */
  private void applyClientRecord(HandshakeContext context, ClientRecord clientRecord) throws Exception {
    context.setClientRandom(clientRecord.getRandomField().getBytes());

    ParameterBlock parameterBlock = clientRecord.getParameterBlock();

    context.setParamA(parameterBlock.getParamA());
    context.setParamB(parameterBlock.getParamB());

    KeyBlock keyBlock = clientRecord.getKeyBlock();

    context.setKeyPart1(keyBlock.getKeyPart1());
    context.setKeyPart2(keyBlock.getKeyPart2());
    context.setKeyPart3(keyBlock.getKeyPart3());
    context.setKeyPart4(keyBlock.getKeyPart4());
    context.setKeyPart5(keyBlock.getKeyPart5());
    context.setKeyPart6(keyBlock.getKeyPart6());

    initEphemeral(context);

    ProtocolVersion localVersion = clientRecord.getProtocolVersion();

    // Only the version lengths are compared here. The version value is stored afterwards without
    // any check.
    if (localVersion.getLength() != context.getNegotiatedVersion().getLength()) {
      throw new CryptoException(strings[22] + localVersion.getLength() + strings[20] + context.getNegotiatedVersion() + "", (byte)127, 199);
    }

    context.setVersionInfo(clientRecord.getProtocolVersion().getValue());

    context.setSuiteId(clientRecord.getSuiteField().getCode());

    // Half the key byte count, floored at 16 bytes, gives the bit size. For example, 24 key bytes
    // give 12, raised to 16, so 128 bits. 64 give 32, so 256 bits, which passes. 66 give 33, so
    // 264 bits, which throws.
    int keyBits = 8 * Math.max(16, context.getKeyBytes() / 2);

    if (keyBits > 256) {
      throw new CryptoException(strings[24] + keyBits + strings[23] + 256, strings[21], strings[19], (byte)86);
    }

    byte[] keyMaterial = decodeKeyBlock(keyBits);
    context.setDerivedKey(keyMaterial);
  }

  /**
   * Checks the server's certificate message in a fixed order: suite code, then certificate
   * entries, chain check, premaster entries and finally the signature. The first failure throws a
   * CryptoException and stops the later checks.
   */
  private void verifyCertMessage(HandshakeContext context, CertificateMessage2 certMessage, KeyMaterial transcript)
    throws Exception
  {
    if (context.getSuiteCode() != certMessage.getVersionField().getCode()) {
      throw new CryptoException(strings[10], (byte)127, 199);
    }

    byte[] encodedPremaster = certMessage.getKeyField().getBytes();

    // The signed data is the transcript's two randoms, the seed header code, and the premaster
    // encrypted under the context's ephemeral value, in that order. The server's signature must
    // cover exactly these bytes.
    ByteArrayOutputStream hashInput = new ByteArrayOutputStream();
    hashInput.write(transcript.getRandomA().getEncodedBytes());
    hashInput.write(transcript.getRandomB().getEncodedBytes());
    hashInput.write(transcript.getSeed().getHeader().getCode());
    hashInput.write(context.encryptPremaster(context.getEphemeralValue(), encodedPremaster, 0, encodedPremaster.length));

    context.setFinishedHash(certMessage.getTrailer().getHashValue());

    CertificateEntry[] certEntries = certMessage.getCertificateEntries();

    if ((certEntries == null) || (certEntries.length == 0)) {
      throw new CryptoException(strings[17], (byte)89, 199);
    }

    X509Certificate[] chain = new X509Certificate[certEntries.length];

    for (int i = 0; i < certEntries.length; i++) {
      // Tag 4 marks a certificate entry, the same tag buildClientFinished gives the certificates
      // it sends.
      if (certEntries[i].getEntryType() != 4) {
        throw new CryptoException(strings[13] + certEntries[i].getEntryType() + "", (byte)112, 199);
      }

      // Entries are parsed in message order, and chain[0] is the certificate whose public key
      // later checks the signature.
      chain[i] = ((X509Certificate)CertificateFactory.getInstance(strings[15]).generateCertificate(new ByteArrayInputStream(certEntries[i].getEntryBytes())));
    }

    int certStatus = context.getCrypto().checkCertificateChain(chain);

    if (certStatus != 0) {
      throw new CryptoException(strings[11], (byte)90, 199);
    }

    EncryptedPremaster[] encryptedEntries = certMessage.getPremasterEntries();

    if ((encryptedEntries == null) || (encryptedEntries.length == 0)) {
      throw new CryptoException(strings[18], (byte)89, 199);
    }

    // The stored peer chain comes from the crypto helper, not from the chain parsed above.
    peerCertificates = context.getCrypto().getCertificateChain((byte[][])null);

    SignatureEntry signatureEntry = certMessage.getSignatureEntry();

    // Only the low byte of the algorithm code is compared. For example, a code of 0x1A3 becomes
    // 0xA3, which is the byte -93.
    if (signatureEntry.getSignatureType() != (byte)(context.getKeyAlgorithm().getCode() & 0xFF))
    {
      throw new CryptoException(strings[12] + signatureEntry.getSignatureType() + "", (byte)112, 100);
    }

    byte[] signatureBytes = signatureEntry.getSignatureBytes();

    boolean validSignature = context.getCrypto().verifySignature(KeyRecord.describeAttribute(context.getKeyAlgorithm().getCode()), hashInput.toByteArray(), signatureBytes, chain[0].getPublicKey());

    if (!validSignature) {
      throw new CryptoException(strings[16], (byte)112, 100);
    }

    System.out.println(strings[14]);
  }

  /**
   * Checks only the suite and version codes against the context. Nothing else in the server
   * finished message is checked here.
   */
  private void verifyServerFinished(HandshakeContext context, ServerFinished serverFinished) throws Exception {
    ExpirationBlock finishedField = serverFinished.getFinishedField();

    if ((context.getSuiteCode() != finishedField.getSuiteCode()) || (context.getSessionVersion() != finishedField.getVersionCode()))
    {
      throw new CryptoException(strings[8], (byte)127, 120);
    }
  }

  /**
   * Adds every entry of the table's six arrays to the builder in a fixed group order: suites,
   * type-two records, hashes, types, chains, then alerts. Empty arrays add nothing.
   */
  private ClientHello buildClientHello(MessageTable messageTable)
    throws Exception
  {
    MessageBuilder builder = new MessageBuilder();

    CipherSuiteField[] suites = messageTable.getSuites();
    KeyRecordTypeTwo[] typedSuites = messageTable.getTypeTwo();
    HashField[] hashes = messageTable.getHashes();
    TypedRecord[] records = messageTable.getTypes();
    ChainField[] chains = messageTable.getChains();
    AlertField[] alerts = messageTable.getAlerts();

    for (int i = 0; i < suites.length; i++) {
      builder.add(suites[i]);
    }

    for (int i = 0; i < typedSuites.length; i++) {
      builder.add(typedSuites[i]);
    }

    for (int i = 0; i < hashes.length; i++) {
      builder.add(hashes[i]);
    }

    for (int i = 0; i < records.length; i++) {
      builder.add(records[i]);
    }

    for (int i = 0; i < chains.length; i++) {
      builder.add(chains[i]);
    }

    for (int i = 0; i < alerts.length; i++) {
      builder.add(alerts[i]);
    }

    return new ClientHello(builder);
  }

  private ClientKeyExchange buildClientKeyExchange(HandshakeContext context)
    throws Exception
  {
    ClientKeyExchange clientKeyExchange = new ClientKeyExchange();
    clientKeyExchange.setSuiteCode(context.getSuiteCode());
    clientKeyExchange.setSessionVersion(context.getSessionVersion());
    clientKeyExchange.setSessionInfo(context.getSessionInfo());

    ProtocolVersion version = new ProtocolVersion();
    // The protocol length is always 14 in the key exchange this class builds.
    version.setLength((short)14);
    version.setValue(context.getProtocolValue());
    clientKeyExchange.setProtocol(version);

    RandomInfo random = new RandomInfo();
    random.setValue(context.getRandomBytes());
    clientKeyExchange.setRandom(random);

    EncryptedPremaster premaster = new EncryptedPremaster();

    premaster.setType((byte)4);

    ArrayList chainEntries = context.getCrypto().getCertificateAuthorities();

    if (chainEntries == null) {
      throw new CryptoException(strings[7], (byte)86, 199);
    }

    // Certificate-authority entries are joined in list order with no length prefixes or
    // separators. An empty list gives empty data, while a null list throws above.
    ByteArrayOutputStream chainBuffer = new ByteArrayOutputStream();

    for (int i = 0; i < chainEntries.size(); i++) {
      byte[] entry = (byte[])chainEntries.get(i);

      chainBuffer.write(entry);
    }

    premaster.setData(chainBuffer.toByteArray());
    clientKeyExchange.setPremaster(premaster);

    return clientKeyExchange;
  }

  /**
   * Needs peerCertificates from the certificate step, with at least one entry. The issuer of its
   * first certificate is sent, and every certificate is re-encoded into the message.
   */
  private ClientFinished buildClientFinished(HandshakeContext context, KeyMaterial hashState)
    throws Exception
  {
    ClientFinished clientFinished = new ClientFinished(context.getCrypto(), context.getLocalKey(), context.getSigningKey(), context.getCipherSuite());

    clientFinished.setSuiteCode(context.getSuiteCode());
    clientFinished.setSessionVersion(context.getSessionVersion());

    IssuerInfo issuerInfo = new IssuerInfo();
    issuerInfo.setType((byte)9);

    X509Certificate serverCert = (X509Certificate)peerCertificates[0];
    byte[] issuerBytes = serverCert.getIssuerX500Principal().getEncoded();

    issuerInfo.setValue(issuerBytes);
    clientFinished.setIssuerInfo(issuerInfo);

    // Read back from issuerInfo, so the bytes that get encrypted are the ones the message carries.
    byte[] encodedIssuer = issuerInfo.getValue();

    byte[] identifierInfo = identifierBytes;

    AttributeSet attributeSet = AttributeSet.create();
    attributeSet.setAttribute((short)129);
    attributeSet.setIdentifier(identifierInfo);

    clientFinished.setAttributes(attributeSet);

    int certCount = peerCertificates.length;

    for (int i = 0; i < certCount; i++) {
      CertificateEntry wrapper = new CertificateEntry();
      wrapper.setType((byte)4);

      byte[] certData = ((X509Certificate)peerCertificates[i]).getEncoded();
      wrapper.setData(certData);

      clientFinished.addCertificate(wrapper);
    }

    // The signed data is randomA, the seed, the trailer code of randomB, and then the issuer
    // encrypted under the peer's public key.
    ByteArrayOutputStream encodedBuffer = new ByteArrayOutputStream();
    encodedBuffer.write(hashState.getRandomA().getEncodedBytes());
    encodedBuffer.write(hashState.getSeed().getEncodedBytes());
    encodedBuffer.write(hashState.getRandomB().getTrailer().getCode());

    byte[] encryptedIssuer = context.encryptPremaster(context.getPeerPublicKey(), encodedIssuer, 0, encodedIssuer.length);

    encodedBuffer.write(encryptedIssuer);

    SignatureEntry signatureEntry = new SignatureEntry();
    signatureEntry.setType((byte)(context.getKeyAlgorithm().getCode() & 0xFF));

    byte[] dataToSign = encodedBuffer.toByteArray();
    // The algorithm name comes from the signature algorithm, while the entry's type byte above
    // comes from the key algorithm.
    byte[] signature = context.getCrypto().sign(KeyRecord.describeAttribute(context.getSignatureAlgorithm().getCode()), dataToSign, peerCertificates[0]);

    signatureEntry.setSignature(signature);
    clientFinished.setSignatureEntry(signatureEntry);

    return clientFinished;
  }

  /**
   * Starts at STATE_START with a fresh table, context and transcript. Each session takes the next
   * shared sequence number.
   */
  public HandshakeSession(CertificateCrypto crypto)
    throws Exception
  {
    this.state = STATE_START;
    this.messageTable = MessageTable.create();

    this.context = new HandshakeContext(this.messageTable, crypto);
    this.context.setSequence(nextSequence());
    this.transcript = new KeyMaterial();
  }

  /**
   * Same as processMessage with the message starting at offset 0.
   */
  public void process(byte[] arrayOfByte)
    throws Exception
  {
    processMessage(arrayOfByte, 0);
  }

  /**
   * Call once per incoming server message, then read getPendingMessage or getPendingBytes for the
   * reply, which may be null.
   */
  public void processMessage(byte[] serverMessage, int offset)
    throws Exception
  {
    switch (this.state) {
    case STATE_START:
      HelloMessage helloMessage = new HelloMessage(serverMessage, offset);
      this.state = STATE_HELLO_REQUEST;

      ClientHello clientHello = buildClientHello(this.messageTable);

      // The mask treats the announced length as an unsigned 32-bit value, so -1 reads as
      // 4294967295. The client hello must fit within that length.
      if (clientHello.getEncodedBytes().length > (helloMessage.getLength() & 0xFFFFFFFFL)) {
        throw new CryptoException(strings[4] + clientHello.getEncodedBytes().length + strings[2] + helloMessage.getLength() + "", (byte)112, 199);
      }

      this.transcript.add(clientHello);
      this.pendingMessage = clientHello;
      this.state = STATE_SERVER_HELLO;
      break;
    case STATE_SERVER_HELLO:
      ClientRecord clientRecord = new ClientRecord(serverMessage, offset);
      this.state = STATE_KEY_EXCHANGE;
      // The record is applied before it joins the transcript, so a record that fails to apply is
      // never recorded.
      applyClientRecord(this.context, clientRecord);
      this.transcript.add(clientRecord);
      // Keys are computed only after the context holds everything the record supplied.
      this.context.computeKeys();
      this.pendingMessage = null;
      this.state = STATE_SERVER_DONE;
      this.lastActivityTime = System.currentTimeMillis();
      break;
    case STATE_SERVER_DONE:
      CertificateMessage certificateMessage = new CertificateMessage(serverMessage, offset);

      this.state = STATE_CHAIN;

      if (isExpired()) {
        // At this point state already reads 105, so that value goes into the exception text.
        throw new CryptoException(strings[1] + (System.currentTimeMillis() - this.lastActivityTime) + strings[6] + this.state + "", (byte)114, 199);
      }

      ClientKeyExchange clientKeyExchange = buildClientKeyExchange(this.context);
      this.pendingMessage = clientKeyExchange;
      long serverMessageLength = certificateMessage.getLength() & 0xFFFFFFFFL;

      if (serverMessageLength < this.pendingMessage.getEncodedBytes().length) {
        throw new CryptoException(strings[5] + this.pendingMessage.getEncodedBytes().length + strings[2] + certificateMessage.getLength() + "", (byte)112, 100);
      }

      // Only the key exchange is recorded here. The server's message parsed above is not added to
      // the transcript.
      this.transcript.add(clientKeyExchange);
      this.state = STATE_CERTIFICATE;
      this.lastActivityTime = System.currentTimeMillis();
      break;
    case STATE_CERTIFICATE:
      if (isExpired()) {
        throw new CryptoException(strings[1] + (System.currentTimeMillis() - this.lastActivityTime) + strings[6] + this.state + "", (byte)114, 199);
      }

      // Parsing depends on the local key, random and policy that the context holds from earlier
      // steps.
      CertificateMessage2 certificateMessage2 = new CertificateMessage2(this.context.getCrypto(), serverMessage, offset, this.context.getLocalKey(), this.context.getRandom(), this.context.getPolicy());

      this.state = STATE_CERT_VERIFY;

      verifyCertMessage(this.context, certificateMessage2, this.transcript);

      this.pendingMessage = null;
      this.state = STATE_FINISHED;
      break;
    case STATE_FINISHED:
      AckMessage complete = new AckMessage(serverMessage, offset);
      this.state = STATE_CLIENT_FINISHED;

      ClientFinished clientFinished = buildClientFinished(this.context, this.transcript);
      this.pendingMessage = clientFinished;
      long finishedMessageLength = complete.getLength() & 0xFFFFFFFFL;

      if (finishedMessageLength < this.pendingMessage.getEncodedBytes().length) {
        throw new CryptoException(strings[5] + this.pendingMessage.getEncodedBytes().length + strings[2] + complete.getLength() + "", (byte)112, 100);
      }

      this.state = STATE_PENDING;
      // States 110 and 120 are set back to back, so 110 remains only if the KeyRecord2 constructor
      // throws.
      this.sessionState = new KeyRecord2(this.context);

      this.state = STATE_SERVER_FINISHED;
      break;
    case STATE_SERVER_FINISHED:
      ServerFinished serverFinished = new ServerFinished(this.context.getCrypto(), serverMessage, offset, this.context.getLocalKey(), this.context.getRandom(), this.context.getPolicy());

      verifyServerFinished(this.context, serverFinished);
      System.out.println(strings[3]);

      // After this, every further call falls to default and is ignored.
      this.state = STATE_DONE;
      break;
    // Covers 130 and every intermediate state: nothing happens and no exception is thrown.
    default:
      break;
    }
  }

  public AbstractRecord getPendingMessage()
  {
    return this.pendingMessage;
  }

  /**
   * Returns null when there is no pending message, because the NullPointerException is caught, and
   * also when encoding fails.
   */
  public byte[] getPendingBytes() {
    try {
      return this.pendingMessage.getEncodedBytes();
    }
    catch (Exception e) {
    }
    return null;
  }

  public int getState() {
    return this.state;
  }

  public KeyRecord2 getSessionState() {
    return this.sessionState;
  }

  // Values below 256 jump to 256; an invalid counter is reset and yields -1.
  private static synchronized int nextSequence()
    throws Exception
  {
    if ((sequence != -1) && ((sequence & 0x0) == 0))
    {
      // Any counter whose bits above the low eight are all clear jumps to 256. For example, 200 &
      // ~0xFF is 0, so it jumps, while 300 keeps its value.
      if ((sequence & ~0xFF) == 0) {
        sequence = 256;
        return sequence++;
      }

      return sequence++;
    }

    // Resetting to 1 means the next call jumps to 256 again.
    sequence = 1;
    return -1;
  }

  private byte[] decodeKeyBlock(int keyBits)
  {
    int offset = 256 - keyBits + 1;

    byte[] bytes = RequestHandler.hexToBytes(strings[9]);

    return bytes;
  }

  // First decoding pass: only a single-character value has its character flipped.
  private static char[] scramble(String value)
  {
    // toCharArray returns a new array, which unscramble then changes in place.
    char[] arrayOfChar = value.toCharArray();

    if (arrayOfChar.length < 2) {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x6C);
    }

    return arrayOfChar;
  }

  // Second decoding pass: XORs every character with a repeating five-value key.
  private static String unscramble(char[] scrambledValue) {
    for (int j = 0; j < scrambledValue.length; j++) {
      char c = scrambledValue[j];

      // The key is chosen by position modulo 5. Position 7, for example, gives 2, which uses 0x61.
      // Because XOR undoes itself, running the same pass again restores the input.
      switch (j % 5) {
      case 0:
        c = (char)(c ^ 0x61);
        break;
      case 1:
        c = (char)(c ^ 0x60);
        break;
      case 2:
        c = (char)(c ^ 0x61);
        break;
      case 3:
        c = (char)(c ^ 0x61);
        break;
      default:
        c = (char)(c ^ 0x6C);
      }

      scrambledValue[j] = c;
    }

    // Interning makes equal results share one String instance.
    String result = new String(scrambledValue).intern();

    return result;
  }

  static
  {
    String[] decoded = new String[25];
    decoded[0] = unscramble(scramble(""));
    decoded[1] = unscramble(scramble(""));
    decoded[2] = unscramble(scramble(""));
    decoded[3] = unscramble(scramble(""));
    decoded[4] = unscramble(scramble(""));
    decoded[5] = unscramble(scramble(""));
    decoded[6] = unscramble(scramble(""));
    decoded[7] = unscramble(scramble(""));
    decoded[8] = unscramble(scramble(""));
    decoded[9] = unscramble(scramble(""));
    decoded[10] = unscramble(scramble(""));
    decoded[11] = unscramble(scramble(""));
    decoded[12] = unscramble(scramble(""));
    decoded[13] = unscramble(scramble(""));
    decoded[14] = unscramble(scramble(""));
    decoded[15] = unscramble(scramble(""));
    decoded[16] = unscramble(scramble(""));
    decoded[17] = unscramble(scramble(""));
    decoded[18] = unscramble(scramble(""));
    decoded[19] = unscramble(scramble(""));
    decoded[20] = unscramble(scramble(""));
    decoded[21] = unscramble(scramble(""));
    decoded[22] = unscramble(scramble(""));
    decoded[23] = unscramble(scramble(""));
    decoded[24] = unscramble(scramble(""));
    // The array is published only after all 25 slots are filled, and the final field is assigned
    // this single time.
    strings = decoded;
  }
}
