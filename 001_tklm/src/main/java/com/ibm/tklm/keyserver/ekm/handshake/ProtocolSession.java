/*
 * Runs one side of a handshake as a state machine that callers advance by calling processMessage.
 * Calls alternate between null, which makes the session build its next outgoing record (read back
 * with getMessage or getMessageBytes), and received bytes, which are parsed as the next peer
 * record and checked. Along the way the session sends a hello, answers the ClientHello with a
 * ClientRecord, and sends a certificate message. It then checks the ClientKeyExchange and signs a
 * CertificateMessage2, sends an acknowledgement, verifies the ClientFinished, and finishes with a
 * ServerFinished. Negotiated values live in the shared HandshakeContext, and the transcript
 * collects the exchanged records that both signing and verification hash. The session counter and
 * the random generator are static and shared by all instances.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.crypto.provider.ECPrivateKey;
import com.ibm.crypto.provider.ECPublicKey;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Random;

/**
 * Drives the handshake state machine one message at a time.
 */
public class ProtocolSession {

	/**
	 * Debug channel obtained in the constructor; nearly every method brackets its work with entry
	 * and exit traces on it.
	 */
	private KMSDebug log;
	
	/**
	 * States in which a call may arrive are INITIAL, REQUEST, CERTIFICATE, KEY_RECEIVED, VERIFIED,
	 * CLOSING and ESTABLISHED; the others are passed through inside a single call, and remain only
	 * if that call throws before the next assignment.
	 */
	private static final int STATE_INITIAL                 = 0;
	private static final int STATE_REQUEST                 = 1;
	private static final int STATE_CHALLENGE               = 2;
	private static final int STATE_CERTIFICATE             = 3;
	private static final int STATE_KEY_SENT                = 4;
	private static final int STATE_KEY_RECEIVED            = 5;
	private static final int STATE_SIGNED                  = 6;
	private static final int STATE_VERIFIED                = 7;
	private static final int STATE_FINISHED                = 8;
	private static final int STATE_CLOSING                 = 9;
	private static final int STATE_CLOSED                  =10;
	private static final int STATE_ESTABLISHED             =20;
	private static final int STATE_EXPIRED                 =30;
	private static final int STATE_FAILED                  =99;

	/**
	 * Sentinel shared by the session counter logic and one trace; the counter code treats a
	 * counter equal to it as the signal to restart at 256.
	 */
	protected static final int NONE                        =-1;
	  
	// Message and trace texts, decoded once when the class loads.
	private static final String[] stringTable = 
	{
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars(""))
	};
  

	/**
	 * Carries everything negotiated across calls (keys, randoms, timeouts, suite and signature
	 * parameters), so one instance must serve the whole handshake.
	 */
	protected HandshakeContext context;
	  
	/**
	 * Attribute set sent in the signed certificate message; verifyCertificates requires the peer's
	 * attribute set to match it, and skips that check while this is still null.
	 */
	protected AttributeSet previousAttributes;
	  
	/**
	 * Supplies the formatted texts placed in every CryptoException this class raises.
	 */
	protected PropertyResource messages = new PropertyResource(stringTable[49]);
	  
	private static final byte MSG_TYPE_SESSION = 9;

	private static final byte[] DEFAULT_TAG = unscrambleString(scrambleChars("")).getBytes();

	/**
	 * Tag written on each outgoing certificate entry, and the only entry type verifyCertificates
	 * accepts as a certificate.
	 */
	private static final byte MSG_TYPE_CERTIFICATE = 4;

	private static final byte MSG_TYPE_CHAIN = 4;

	private static Certificate[] peerCertificates = null;

	/**
	 * Peer chain resolved from the key exchange's 20-byte entries; element 0 supplies both the
	 * issuer name and the signing certificate in buildServerRecord.
	 */
	private Certificate[] sessionPeerCertificates = null;
	  
	/**
	 * When true, the nonce and the random padding come from fixed hex entries of the string table
	 * instead of the random generator.
	 */
	private static boolean testMode = false;
	  
	/**
	 * Shared by all sessions and changed only inside the synchronized nextSessionCounter.
	 */
	private static int sessionCounter = 1;  
	  
	/**
	 * Shared generator; every use synchronizes on it so concurrent sessions do not interleave
	 * their draws.
	 */
	private static Random random = new SecureRandom();
	  
	protected KeyRecord2 pendingResult;
	  
	/**
	 * Read at the top of processMessage to pick the branch; the catch blocks may overwrite it with
	 * FAILED or with an exception's code.
	 */
	protected int state;

	/**
	 * Recomputed on every transition from the record just parsed, or -1 when the step produced an
	 * outgoing record instead.
	 */
	protected int sessionId;

	/**
	 * Outgoing record of the latest step; each step replaces it, and it stays null between parsing
	 * the ClientHello and building the reply.
	 */
	protected AbstractRecord message;

	/**
	 * Assigned only after the peer's finished message verifies; getResult hides it in every other
	 * state.
	 */
	protected KeyRecord2 result;
	   
	/**
	 * Millisecond timestamp refreshed after the REQUEST, CERTIFICATE and KEY_RECEIVED steps;
	 * isTimedOut measures elapsed time from it.
	 */
	protected long lastActivityTime;

	/**
	 * Holds the ClientHello, the ClientRecord and the ClientKeyExchange; buildServerRecord and
	 * verifyCertificates both read them, so they must be stored before those methods run.
	 */
	protected KeyMaterial transcript;
      
	/**
	 * Authority entries taken from the key exchange; their concatenated bytes form the chain
	 * lookup data.
	 */
	protected EncryptedPremaster[] extensions;

	private static String logClassName = ProtocolSession.class.getName();

	/**
	 * Creates a fresh EC key pair using the algorithm, provider and curve names held in the string
	 * table, and stores both halves in the context. These keys are later handed to
	 * CertificateMessage2, ServerFinished and the ClientFinished parser. A new SecureRandom is
	 * created per call instead of using the shared one.
	 */
	private void generateEphemeralKeys(HandshakeContext context)
			throws Exception 
	{
		SecureRandom secureRandom = new SecureRandom();
	    KeyPairGenerator generator = KeyPairGenerator.getInstance(stringTable[48], stringTable[47]);
	    generator.initialize(new ECGenParameterSpec(stringTable[46]), secureRandom);
	    KeyPair keyPair = generator.generateKeyPair();
	    ECPrivateKey privateKey = (ECPrivateKey)keyPair.getPrivate();
	    ECPublicKey publicKey = (ECPublicKey)keyPair.getPublic();
	    context.setPrivateKey(privateKey);
	    context.setPublicKey(publicKey);
	}
	
	/**
	 * Draws a nonce no greater than the context's bound by rejection sampling: each draw takes
	 * bitLength(bound) random bits and is kept if it does not exceed the bound. For example, a
	 * bound of 1000 has 10 bits, so draws fall in 0..1023 and 1001..1023 are redrawn. After 101
	 * redraws that all exceed the bound (102 draws in total), it raises a CryptoException.
	 */
	private void generateNonce(HandshakeContext context) throws Exception {
		BigInteger nonce = null;
		if (testMode) {
			nonce = new BigInteger(1, RequestHandler.hexToBytes(stringTable[83]));
		} else {
			synchronized (random) {
				BigInteger bound = context.getNonceBound();
				nonce = new BigInteger(bound.bitLength(), random);
				int count = 0;
				while(bound.compareTo(nonce) < 0) {
					if (count > 100) {
						throw new CryptoException(stringTable[82] + count + stringTable[85], logClassName, stringTable[84], (byte)86);
					}
					nonce = new BigInteger(bound.bitLength(), random);
					count++;
				}
				
			}
		}
		context.setNonce(nonce);
	}
	
	/**
	 * Copies the six offered lists from the hello into the context before keys and the reply
	 * record are built, so later steps can consult them.
	 */
	private void applyRequestFields(HandshakeContext context, MessageBuilder offered) throws Exception {
		log.entry(stringTable[0], logClassName, stringTable[81]);
		context.addOffered(offered.getSuites());
		context.addOffered(offered.getTypeTwo());
		context.addOffered(offered.getHashes());
		context.addOffered(offered.getTypes());
		context.addOffered(offered.getChains());
		context.addOffered(offered.getAlerts());
		log.exit(stringTable[0], logClassName, stringTable[81]);
	}

	/**
	 * Checks a ClientKeyExchange and records its values in the context. The suite must match, the
	 * random, version and session info must be present, and the optional field must be absent. The
	 * authority bytes are then split into 20-byte entries and resolved to a certificate chain. Any
	 * failed check raises a CryptoException whose reason byte tells processMessage how to react.
	 */
	private void readServerResponse(	HandshakeContext context, ClientKeyExchange keyExchange) throws Exception {
			log.entry(stringTable[0], logClassName, stringTable[78]);
		    KeyParams keyParams = keyExchange.getKeyParams();
		    // The suite fixed earlier in the context must equal the one the peer echoes back; a
		    // mismatch is reported with the peer's value in hex and reason 127.
		    if (context.getSuiteCode() != keyParams.getSuiteCode()) {
		      throw new CryptoException(messages.getFormattedString(stringTable[77], new Object[] { logClassName + stringTable[76] + RequestHandler.toHex(RequestHandler.intToBytes(keyParams.getSuiteCode())) }), (byte)127, 99);
		    }
		    int keyOptions = keyParams.getKeyOptions();
		    log.trace(stringTable[0], logClassName, stringTable[75], RequestHandler.toHex(RequestHandler.intToBytes(keyOptions)) + stringTable[74] + RequestHandler.toHex(RequestHandler.intToBytes(NONE)));
		    // the mask is zero, so this check never rejects a value
		    if ((0 & keyOptions) != 0) {
		      throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[78], stringTable[73] + RequestHandler.toHex(RequestHandler.intToBytes(keyOptions)) }), (byte)127, 99);
		    }
		    context.setKeyOptions(keyOptions);
		    // A missing random or version field is reported with reason 93, the same reason used
		    // for the missing session info below.
		    if (keyExchange.getRandomField() == null) {
		      throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[72], stringTable[71] }), (byte)93, 99);
		    }
		    if (keyExchange.getVersionField() == null) {
		      throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[72], stringTable[70] }), (byte)93, 99);
		    }
		    // Stored for later steps; the random goes into the context as the client random.
		    context.setVersionLength(keyExchange.getVersionField().getType());
		    context.setClientRandom(keyExchange.getRandomField().getBytes());
		    // Presence of the optional field is itself an error, reported with reason 116.
		    if (keyExchange.getOptionalField() != null) {
		      throw new CryptoException(messages.getString(stringTable[69]), (byte)116, 99);
		    }
		    if (keyExchange.getSessionInfo() == null) {
		      throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[72], stringTable[68] }), (byte)93, 99);
		    }
		    extensions = keyExchange.getAuthorities();
		    if ((extensions == null) || (extensions.length <= 0)) {
		      throw new CryptoException(messages.getString(stringTable[65]), (byte)93, 99);
		    }
		    byte[] chainData;
		    // One authority is used as is; several are joined in order, so only the total length
		    // matters. For example, entries of 12 and 28 bytes join into 40 bytes, which splits
		    // into two 20-byte entries.
		    if (extensions.length == 1) {
		      chainData = extensions[0].getBytes();
		    } else {
		    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		      for (int j = 0; j < extensions.length; j++) {
		        out.write(extensions[j].getBytes());
		      }
		      chainData = out.toByteArray();
		    }
	    	// the data is a sequence of 20-byte entries
	    	if (chainData.length % 20 != 0) {
	    		throw new CryptoException(messages.getString(stringTable[69]), (byte)85, 99);
	    	}
		    // Example: 60 bytes give 3 entries, while 50 bytes were already rejected above because
		    // 50 is not a multiple of 20.
		    int entryCount = chainData.length / 20;
		    byte[][] chainEntries = new byte[entryCount][];
		    ByteArrayInputStream in = new ByteArrayInputStream(chainData);
		    for (int m = 0; m < chainEntries.length; m++)
		    {
		      chainEntries[m] = new byte[20];
		      // Each entry must be filled completely, otherwise reason 80 is raised.
		      if (in.read(chainEntries[m]) < 20) {
		        throw new CryptoException(messages.getString(stringTable[67]), (byte)80, 99);
		      }
		    }
		    // Any failure inside the chain lookup is reported with the same message and reason 85
		    // as an empty result.
		    try
		    {
		      sessionPeerCertificates = context.getCrypto().getCertificateChain(chainEntries);
		    }
		    catch (Exception e)
		    {
		      throw new CryptoException(messages.getString(stringTable[66]), (byte)85, 99);
		    }
		    if ((sessionPeerCertificates == null) || (sessionPeerCertificates.length == 0)) {
		      throw new CryptoException(messages.getString(stringTable[66]), (byte)85, 99);
		    }
		    // Reached only after every check above has passed.
		    context.keyExchangeRead();
		    
		    log.exit(stringTable[0], logClassName, stringTable[78]);
		  }
	

	/**
	 * Builds the reply to the ClientHello and adds, in order, timeouts, suite parameters, protocol
	 * version and a random value. The timeouts are first copied from the crypto object into the
	 * context, so isTimedOut later uses the same connect timeout that was sent. The random value
	 * is also kept as the server random, because buildServerRecord places it in the attribute set.
	 */
	private ClientRecord buildClientRecord(HandshakeContext context) throws Exception
	{
		log.entry(stringTable[0], logClassName, stringTable[12]);
		ClientRecord record = new ClientRecord(true);
		record.setSuiteCode(context.getSuiteCode());
		ParameterBlock parameters = new ParameterBlock();
		context.setConnectTimeout(context.getCrypto().getConnectTimeout());
		context.setResponseTimeout(context.getCrypto().getResponseTimeout());
		parameters.setConnectTimeout(context.getConnectTimeout());
		parameters.setResponseTimeout(context.getResponseTimeout());
		record.addField(parameters);
		record.addField(context.getSuiteParams());
		ProtocolVersion version = new ProtocolVersion();
		version.setLengthByte(context.getVersionField().getType());
		version.setValue(context.getVersionBytes());
		record.addField(version);
		RandomInfo randomInfo = new RandomInfo();
		// Random size in bits is eight times the larger of 16 and half the key size. A key size of
		// 20 gives 8*16=128, 64 gives 8*32=256, and 66 gives 8*33=264, which exceeds 256 and is
		// rejected.
		int bits = 8 * Math.max(16, context.getKeySize() / 2);
		if (bits > 256) {
			throw new CryptoException(messages.getFormattedString(stringTable[11], new Object[] { Integer.valueOf(bits), Integer.valueOf(256) }), stringTable[13], stringTable[12], (byte)86);
		}
		// generatePadding returns a value whose bit length lies between this size and 256, so the
		// byte count can differ from call to call.
		byte[] randomBytes = generatePadding(bits);
		context.setServerRandom(randomBytes);
		randomInfo.setValue(randomBytes);
		record.addField(randomInfo);
		log.exit(stringTable[0], logClassName, stringTable[12]);
		return record;
	}

	/**
	 * Builds the signed certificate message that answers the key exchange. It holds the peer
	 * certificate's issuer name, an attribute set with the session counter and server random, one
	 * entry per resolved peer certificate, and the concatenated authority bytes from the crypto
	 * object. Last comes a signature over the transcript computed with the peer chain's first
	 * certificate.
	 */
	private CertificateMessage2 buildServerRecord(
			HandshakeContext context,
			CertificateCrypto crypto, KeyMaterial transcript)
			throws Exception {
		log.entry(stringTable[0], logClassName, stringTable[9]);
		CertificateMessage2 message = new CertificateMessage2(crypto, context.getPrivateKey(), context.getPublicKey(), context.getServerCipherSuite(), true);
		
		message.setSuiteCode(context.getSuiteCode());
		message.setSessionVersion(context.getSessionVersion());
		SignatureBlock signatureBlock = new SignatureBlock();
		signatureBlock.setType((byte)9);
		// Depends on readServerResponse having filled sessionPeerCertificates; the issuer is
		// always taken from element 0.
		byte[] issuerBytes = ((X509Certificate)sessionPeerCertificates[0]).getIssuerX500Principal().getEncoded();
		signatureBlock.setValue(issuerBytes);
		message.addField(signatureBlock);
		AttributeSet attributes = new AttributeSet();
		context.setAttribute(attributes.getAttribute());
		attributes.setValue(DEFAULT_TAG);
		attributes.setSessionCounter(context.getSessionCounter());
		attributes.setValue(context.getServerRandom());
		message.addField(attributes);
		// Remembered so verifyCertificates can compare the peer's attributes against what was sent
		// here.
		previousAttributes = attributes;
		// On the path through processMessage, readServerResponse has already rejected an empty
		// authority list, so certificate entries are added there.
		if ((extensions != null) && (extensions.length > 0))
		{
			for (int i = 0; i < sessionPeerCertificates.length; i++)
			{
				CertificateEntry certificateEntry = new CertificateEntry();
				certificateEntry.setType(MSG_TYPE_CERTIFICATE);
				certificateEntry.setValue(((X509Certificate)sessionPeerCertificates[i]).getEncoded());
				log.trace(stringTable[0], logClassName, stringTable[9], stringTable[8] + i + stringTable[6] + ((X509Certificate)sessionPeerCertificates[i]).getIssuerDN().getName());
				message.addField(certificateEntry);
			}
		}
		EncryptedPremaster premaster = new EncryptedPremaster();
		premaster.setType((byte)4);
		// A null list is rejected with reason 86; an empty list yields an empty premaster value.
		ArrayList authorities = context.getCrypto().getCertificateAuthorities();
		if (authorities == null) {
			throw new CryptoException(messages.getString(stringTable[7]), (byte) 86, 99);
		}
		ByteArrayOutputStream authorityBytes = new ByteArrayOutputStream();
		for (int j = 0; j < authorities.size(); j++) {
			byte[] authority = (byte[])authorities.get(j);
			authorityBytes.write(authority);
		}
		premaster.setValue(authorityBytes.toByteArray());
		message.addField(premaster);
		SignatureEntry signatureEntry = new SignatureEntry();
		// The signature type is the low byte of the server signature key options; options of
		// 0x0104, for example, give type 0x04.
		signatureEntry.setType((byte)(context.getServerSignatureParams().getKeyOptions() & 0xFF));
		ByteArrayOutputStream signedBytes = new ByteArrayOutputStream();
		// Signed bytes are the hello encoding, the ClientRecord encoding, one byte from the key
		// exchange's version field type (write(int) keeps only the low eight bits), and then the
		// digest of the signature block. Changing this order changes what the peer must reproduce.
		signedBytes.write(transcript.getHello().getEncodedBytes());
		signedBytes.write(transcript.getRecord().getEncodedBytes());
		signedBytes.write(transcript.getKeyExchange().getVersionField().getType());
		byte[] signatureBlockBytes = signatureBlock.getBytes();
		signedBytes.write(context.digest(context.getServerDigestName(), signatureBlockBytes, 0, signatureBlockBytes.length));
		byte[] dataToSign = signedBytes.toByteArray();
		// The raw data to be signed is traced only when the debug channel is on, which avoids the
		// formatting cost otherwise.
		if (log.isOn(stringTable[0])) {
			log.trace(stringTable[0], logClassName, stringTable[9], stringTable[10]);
			log.trace(stringTable[0], logClassName, stringTable[9], dataToSign);
		}
		log.trace(stringTable[0], logClassName, stringTable[9], KeyRecord.describeAttribute(context.getServerSignatureParams().getKeyOptions()));
		// The algorithm name is derived from the same key options that set the entry type, so the
		// two stay consistent.
		byte[] signature = context.getCrypto().sign(KeyRecord.describeAttribute(context.getServerSignatureParams().getKeyOptions()), dataToSign, sessionPeerCertificates[0]);
		signatureEntry.setValue(signature);
		message.addField(signatureEntry);
		log.exit(stringTable[0], logClassName, stringTable[9]);
		return message;
  }
  
	  /**
	   * Builds the closing ServerFinished with one expiration block that carries the suite and
	   * session version. It serves both as the normal final message and as the reply that the
	   * catch handlers prepare after certain failures.
	   */
	  private ServerFinished buildServerInitRecord(HandshakeContext context, CertificateCrypto crypto) throws Exception
	  {
	    log.entry(stringTable[0], logClassName, stringTable[5]);
	    ServerFinished finished = new ServerFinished(crypto, context.getPrivateKey(), context.getPublicKey(), context.getServerCipherSuite(), true);
	    finished.setSuiteCode(context.getSuiteCode());
	    finished.setSessionVersion(context.getSessionVersion());
	    ExpirationBlock expiration = new ExpirationBlock();
	    expiration.setSuiteCode(context.getSuiteCode());
	    expiration.setSessionVersion(context.getSessionVersion());
	    finished.addField(expiration);
	    log.exit(stringTable[0], logClassName, stringTable[5]);
	    return finished;
	  }

	  /**
	   * Elapsed time is cut to whole seconds before comparing it with the connect timeout. With a
	   * 2-second timeout, 2999 ms gives 2 and does not expire, while 3000 ms gives 3 and does.
	   */
	  private boolean isTimedOut(HandshakeContext context)
	  {
	    log.entry(stringTable[0], logClassName, stringTable[50]);
	    log.exit(stringTable[0], logClassName, stringTable[50]);
	    return (System.currentTimeMillis() - lastActivityTime) / 1000L > context.getConnectTimeout();
	  }
	  
	  /**
	   * Starts in INITIAL with no message and session id -1, takes a fresh counter value, and
	   * creates empty context and transcript objects that live for the whole handshake.
	   */
	  public ProtocolSession(CertificateCrypto crypto)
			    throws Exception
			  {
		    this.log = KMSDebug.getInstance();
		    log.entry(stringTable[0], logClassName, stringTable[13]);
		    this.message = null;
		    this.sessionId = -1;
		    this.state = STATE_INITIAL;
		    context = new HandshakeContext(MessageTable.getInstance(), crypto);
		    context.setSessionCounter(nextSessionCounter());
		    transcript = new KeyMaterial();
		    log.exit(stringTable[0], logClassName, stringTable[13]);
		  }

	  /**
	   * Treats the whole array as the record by delegating with offset zero.
	   */
	  public void processMessage(byte[] data)
	    throws Exception
	  {
	    log.entry(stringTable[0], logClassName, stringTable[3]);
	    processMessage(data, 0);
	    
	    log.exit(stringTable[0], logClassName, stringTable[3]);
	  }
	  
	  /**
	   * Advances the state machine by one step. Odd steps expect null and produce an outgoing
	   * record, even steps parse the given bytes from offset. A wrong null or non-null argument
	   * raises reason 84. On a CryptoException the reason byte decides the new state; other
	   * exceptions set FAILED unless the session is closing. The exception is always rethrown.
	   */
	  public void processMessage(byte[] data, int offset)
	    throws Exception
	  {
	    log.entry(stringTable[0], logClassName, stringTable[3]);
	    
	    // These checks only trace a null array or an offset past the end; they reject nothing.
	    log.trace(stringTable[0], logClassName, stringTable[3], stringTable[64] + this.state);
	    if (log.isOn(stringTable[0])) {
	      if (data == null) {
	        log.trace(stringTable[0], logClassName, stringTable[3], stringTable[63]);
	      } else if (data.length - offset < 0) {
	        log.trace(stringTable[0], logClassName, stringTable[3], stringTable[62] + offset + stringTable[61] + data.length);
	      }
	    }
	    try
	    {
	      switch (this.state)
	      {
	      // INITIAL takes no input and produces the hello for the caller to send.
	      case STATE_INITIAL: 
	        if (data != null) {
	          throw new CryptoException(messages.getFormattedString(stringTable[60], new Object[] { stateName(this.state), stringTable[59] }), (byte)84, 99);
	        }
	        
	        this.message = new HelloMessage(true);
	        this.state = STATE_REQUEST;
	        updateSessionId((AbstractRecord)null); break;
	      // REQUEST parses the ClientHello, records the offered lists, creates ephemeral keys and
	      // builds the ClientRecord, moving through CHALLENGE to CERTIFICATE. Its timestamp starts
	      // the timeout window for the later steps.
	      case STATE_REQUEST: 
	        if (data == null) {
	          throw new CryptoException(messages.getFormattedString(stringTable[60], new Object[] { stateName(this.state), stringTable[58] }), (byte)84, 99);
	        }
	        ClientHello hello = new ClientHello(data, offset);
	        updateSessionId(hello);
	        this.message = null;
	        this.state = STATE_CHALLENGE;
	        this.transcript.setHello(hello);

	        MessageBuilder offered = hello.getOffered();
	        applyRequestFields(this.context, offered);
	        generateEphemeralKeys(this.context);
	        
	        ClientRecord record = buildClientRecord(this.context);
	        
	        this.transcript.setRecord(record);

	        this.message = record;
	        this.state = STATE_CERTIFICATE;
	      
	        this.lastActivityTime = System.currentTimeMillis();
	        break;
	      // CERTIFICATE takes no input, produces the certificate message and moves through
	      // KEY_SENT to KEY_RECEIVED.
	      case STATE_CERTIFICATE: 
	        if (isTimedOut(this.context)) {
	          throw new CryptoException(messages.getFormattedString(stringTable[57], new Object[] { Long.valueOf(this.lastActivityTime), Long.valueOf(System.currentTimeMillis()) }), (byte)114, 99);
	        }
	        if (data != null) {
	          throw new CryptoException(messages.getFormattedString(stringTable[60], new Object[] { stateName(this.state), stringTable[59] }), (byte)84, 99);
	        }
	        this.updateSessionId((AbstractRecord)null);
	        this.state = STATE_KEY_SENT;
	        this.message = new CertificateMessage(true);
	        this.state = STATE_KEY_RECEIVED;
	      
	        this.lastActivityTime = System.currentTimeMillis();
	        break;
	      // KEY_RECEIVED parses the ClientKeyExchange, checks it and builds the signed certificate
	      // message, ending in VERIFIED.
	      case STATE_KEY_RECEIVED: 
	        if (isTimedOut(this.context)) {
	          throw new CryptoException(messages.getFormattedString(stringTable[57], new Object[] { Long.valueOf(this.lastActivityTime), Long.valueOf(System.currentTimeMillis()) }), (byte)114, 99);
	        }
	        if (data == null) {
	          throw new CryptoException(messages.getFormattedString(stringTable[60], new Object[] { stateName(this.state), stringTable[56] }), (byte)84, 99);
	        }
	        ClientKeyExchange keyExchange = new ClientKeyExchange(data, offset);
	        updateSessionId(keyExchange);
	        this.state = STATE_SIGNED;
	        
	        readServerResponse(this.context, keyExchange);
	        
	        // Must be stored before buildServerRecord, which reads the key exchange's version
	        // field from the transcript.
	        this.transcript.setKeyExchange(keyExchange);
	        
	        CertificateMessage2 certificateMessage = buildServerRecord(this.context, this.context.getCrypto(), this.transcript);
	        
	        this.message = certificateMessage;
	        this.state = STATE_VERIFIED;
	      
	        this.lastActivityTime = System.currentTimeMillis();
	        break;
	      // VERIFIED takes no input and produces the acknowledgement; the timestamp is not
	      // refreshed here, so the window from the previous step still applies.
	      case STATE_VERIFIED: 
	        if (isTimedOut(this.context)) {
	          throw new CryptoException(messages.getFormattedString(stringTable[57], new Object[] { Long.valueOf(this.lastActivityTime), Long.valueOf(System.currentTimeMillis()) }), (byte)114, 99);
	        }
	        if (data != null) {
	          throw new CryptoException(messages.getFormattedString(stringTable[60], new Object[] { stateName(this.state), stringTable[59] }), (byte)84, 99);
	        }
	        this.updateSessionId((AbstractRecord)null);
	        this.state = STATE_FINISHED;
	        this.message = new AckMessage(true);
	        this.state = STATE_CLOSING;
	        break;
	      // CLOSING parses the ClientFinished with the ephemeral private key, the peer key and the
	      // client cipher suite, then verifies it.
	      case STATE_CLOSING: 
	        if (isTimedOut(this.context)) {
	          throw new CryptoException(messages.getFormattedString(stringTable[57], new Object[] { Long.valueOf(this.lastActivityTime), Long.valueOf(System.currentTimeMillis()) }), (byte)114, 99);
	        }
	        if (data == null) {
	          throw new CryptoException(messages.getFormattedString(stringTable[60], new Object[] { stateName(this.state), stringTable[55] }), (byte)84, 99);
	        }
	        ClientFinished clientFinished = new ClientFinished(this.context.getCrypto(), data, offset, this.context.getPrivateKey(), this.context.getPeerKey(), this.context.getClientCipherSuite());
	        updateSessionId(clientFinished);
	        this.state = STATE_CLOSED;
	        // CryptoExceptions keep their own reason; any other failure is traced and turned into
	        // reason 91, so the handler below moves to FAILED and prepares a ServerFinished.
	        try {
	          verifyCertificates(this.context, clientFinished, this.transcript);
	        } catch (CryptoException e) {
	          throw e;
	        } catch (Exception e) {
	          this.log.trace(stringTable[0], logClassName, stringTable[3], e);
	          throw new CryptoException(messages.getString(stringTable[30]), (byte)91, 99);
	        }
	        this.result = new KeyRecord2(this.context);
	        this.state = STATE_ESTABLISHED;
	        break;

	      // ESTABLISHED produces the final ServerFinished and returns to INITIAL; after this call
	      // getResult returns null, so callers must read the result first.
	      case STATE_ESTABLISHED: 
	        if (data != null) {
	          throw new CryptoException(messages.getFormattedString(stringTable[60], new Object[] { stateName(this.state), stringTable[59] }), (byte)84, 99);
	        }
	        ServerFinished finished = buildServerInitRecord(this.context, this.context.getCrypto());
	        this.message = finished;
	        this.state = STATE_INITIAL;
	        this.log.trace(stringTable[0], logClassName, stringTable[3], stringTable[54]);
	        break;
	        // Reached from FAILED, from an intermediate state left by an earlier exception, or
	        // from any unknown value.
	        default: 
	          throw new CryptoException(stringTable[53], (byte)85, 99);
	      }
	    }
	    catch (CryptoException e)
	    {
	      // Reason 91 ends in FAILED with a ServerFinished ready to send, and 112 or 114 (timeout)
	      // end in FAILED. Reason 113 copies the exception's code into the state, and any other
	      // reason leaves the state as it was.
	      switch (e.getReason())
	      {
	      case 91: 
	        this.state = STATE_FAILED;
	        ServerFinished finished = buildServerInitRecord(this.context, this.context.getCrypto());
	        this.message = finished;
	        break;
	      case 112: 
	      case 114: 
	        this.state = STATE_FAILED;
	        break;
	      case 113: 
	        this.state = e.getCode();
	        break;
	      default: 
	        break;
	      }
	      throw e;
	    }
	    catch (Exception e)
	    {
	      // Outside a CryptoException, a failure while CLOSING or CLOSED still prepares a
	      // ServerFinished; in any other state the session becomes FAILED.
	      switch (this.state)
	      {
	      case STATE_CLOSING:
	      case STATE_CLOSED: 
	        ServerFinished finished = buildServerInitRecord(this.context, this.context.getCrypto());
	        this.message = finished;
	        break;
	      default: 
	        this.state = STATE_FAILED;
	        break;
	      }
	      throw e;
	    }
	    // Reached only when the step completed without an exception.
	    log.exit(stringTable[0], logClassName, stringTable[3]);
	  }
	  
	/**
	 * Verifies the ClientFinished. It rebuilds the bytes the peer signed (hello, key exchange, the
	 * ClientRecord's version type byte, and a digest of the signed data), decodes the certificate
	 * entries, checks the chain, and checks the signed data against the leaf. It then compares the
	 * attribute set with the one sent earlier, checks the signature type, and verifies the
	 * signature with the leaf's public key.
	 */
	private void verifyCertificates(HandshakeContext context, ClientFinished clientFinished, KeyMaterial transcript)
			throws Exception
	{
		this.log.entry(stringTable[0], logClassName, stringTable[44]);
		SignedData signedData = clientFinished.getSignedData();
		if (signedData == null) {
			throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[43], stringTable[42] }), (byte) 93, 99);
		}
		byte[] encodedData = signedData.getBytes();
		
		ByteArrayOutputStream signedBytes = new ByteArrayOutputStream();
		// The order differs from the server's own signed bytes: the key exchange comes second and
		// the version byte is taken from the ClientRecord.
		signedBytes.write(transcript.getHello().getEncodedBytes());
		signedBytes.write(transcript.getKeyExchange().getEncodedBytes());
		signedBytes.write(transcript.getRecord().getVersionField().getType());
		signedBytes.write(context.digest(context.getClientDigestName(), encodedData, 0, encodedData.length));
		
		CertificateEntry[] certificateEntries = clientFinished.getCertificates();
		if ((certificateEntries == null) || (certificateEntries.length == 0)) {
			throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[43], stringTable[41] }), (byte) 89, 99);
		}
		X509Certificate[] certificates = new X509Certificate[certificateEntries.length];
		// Each entry is decoded as an X.509 certificate; any decoding failure is reported with
		// reason 89.
		for (int i = 0; i < certificateEntries.length; i++) {
			try {
				if (certificateEntries[i].getType() == MSG_TYPE_CERTIFICATE) {
					CertificateFactory factory = CertificateFactory.getInstance(stringTable[40]);
					
					certificates[i] = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(certificateEntries[i].getBytes()));

					log.trace(stringTable[0], logClassName, stringTable[44], stringTable[39] + i + stringTable[6]
							+ certificates[i].getIssuerDN().getName());
				} else {
					throw new CryptoException(messages.getFormattedString(stringTable[38], new Object[] { Integer.valueOf(certificateEntries[i].getType()), stringTable[37] }), (byte) 112, 99);
				}
			} catch (Exception e) {
				throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[43], stringTable[36] }), (byte) 89, 99);
			}
		}
		// A non-zero chain status is treated as rejection with reason 90.
		int chainStatus = context.getCrypto().checkCertificateChain(certificates);
		if (chainStatus != 0) {
			throw new CryptoException(messages.getString(stringTable[35]), (byte) 90, 99);
		}
		// The leaf is certificates[0], so the entry order sent by the peer matters.
		boolean valid = context.getCrypto().verifyIssuer(signedData.getType(), encodedData, certificates[0]);
		if (!valid) {
			throw new CryptoException(messages.getString(stringTable[34]), (byte) 116, 99);
		}
		AttributeSet attributes = clientFinished.getAttributes();
		if (attributes == null) {
			throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[43], stringTable[33] }), (byte) 93, 99);
		}
		if (previousAttributes != null) {
			valid = attributes.matches(previousAttributes);
			if (!valid) {
				throw new CryptoException(messages.getString(stringTable[32]), (byte) 116, 99);
			}
		}
		SignatureEntry signatureEntry = clientFinished.getSignatureEntry();
		if (signatureEntry == null) {
			throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[43], stringTable[31] }), (byte) 93, 99);
		}
		// The entry's type must equal the low byte of the client signature key options, otherwise
		// reason 92 is raised.
		if (signatureEntry.getType() != (byte)(context.getClientSignatureParams().getKeyOptions() & 0xFF)) {
			throw new CryptoException(messages.getFormattedString(stringTable[28], new Object[] { stringTable[43],
					stringTable[27] + signatureEntry.getType() }), (byte) 92, 99);
		}
		byte[] signature = signatureEntry.getBytes();
		// A false result and any exception from verification both become reason 91.
		try {
			valid = context.getCrypto().verifySignature(KeyRecord.describeAttribute(context.getClientSignatureParams().getKeyOptions()), signedBytes.toByteArray(), signature, certificates[0].getPublicKey());

			if (!valid) {
				throw new CryptoException(messages.getString(stringTable[30]), (byte) 91, 99);
			}
			this.log.trace(stringTable[0], logClassName, stringTable[44], stringTable[29]);
		} catch (Exception e) {
			throw new CryptoException(messages.getString(stringTable[30]), (byte) 91, 99);
		}
		this.log.exit(stringTable[0], logClassName, stringTable[44]);
	}
	
	/**
	 * Resets to -1 first, so a step that parses no record never keeps a stale id.
	 */
	private void updateSessionId(AbstractRecord record)
			throws Exception {
		log.entry(stringTable[0], logClassName, stringTable[1]);
		
	    this.sessionId = -1;
	    if (record != null) {
	      this.sessionId = record.getSessionId();
	    }
		log.trace(stringTable[0], logClassName, stringTable[1], "" + this.sessionId);
		log.exit(stringTable[0], logClassName, stringTable[1]);
	}
	  
	
	  public int getSessionId()
	  {
		log.entry(stringTable[0], logClassName, stringTable[79]);
		log.exit(stringTable[0], logClassName, stringTable[79]);
		
	    return this.sessionId;
	  }
	  
	  
	  /**
	   * Returns the record built by the latest step, or null before the first step and between
	   * parsing and building.
	   */
	  public AbstractRecord getMessage()
	  {
		log.entry(stringTable[0], logClassName, stringTable[4]);
		log.exit(stringTable[0], logClassName, stringTable[4]);
		  
	    return this.message;
	  }
	  
	  
	  /**
	   * Requires a current message: call it only after a step that produced an outgoing record.
	   */
	  public byte[] getMessageBytes()
	    throws Exception
	  {
		log.entry(stringTable[0], logClassName, stringTable[2]);
		log.exit(stringTable[0], logClassName, stringTable[2]);
	    try
	    {
	      return this.message.getEncodedBytes();
	    }
	    catch (Exception e)
	    {
	      throw e;
	    }
	  }
	  
	  
	  /**
	   * May return an intermediate state, FAILED, or a code copied from a reason-113 exception.
	   */
	  public int getState()
	  {
		log.entry(stringTable[0], logClassName, stringTable[45]);
		log.exit(stringTable[0], logClassName, stringTable[45]);
		
	    return this.state;
	  }
	  

	  /**
	   * The result is exposed only while the state is ESTABLISHED, which lasts from successful
	   * verification until the next call.
	   */
	  public KeyRecord2 getResult()
	  {
		log.entry(stringTable[0], logClassName, stringTable[80]);
		log.exit(stringTable[0], logClassName, stringTable[80]);
	    if (this.state == STATE_ESTABLISHED) {
	      return this.result;
	    }
	    return null;
	  }
	  
	  /**
	   * Hands out increasing session counters from 256 upward under the class lock. The first call
	   * finds 1, sets 256, returns 256 and leaves 257. Any counter whose bits above the low byte
	   * are all zero (0 to 255) jumps to 256 first. A counter equal to NONE restarts at 256 and
	   * this call returns -1.
	   */
	  private static synchronized int nextSessionCounter()
			    throws Exception
			  {
			    if ((sessionCounter != NONE) && ((sessionCounter & 0) == 0)) {
			    	// values below 256 are skipped
			    	if ((sessionCounter & ~0xFF) == 0) {
			    		sessionCounter = 256;
			    		return sessionCounter++;
			    	}
			    	return sessionCounter++;
			    }
			    
			    sessionCounter = 256;
			    return -1;
			  }
			  
	  private byte[] generatePadding(int bits) {
		log.entry(stringTable[0], logClassName, stringTable[52]);
		    
	    // Spread of extra bits: for 128 bits, i is 129, so nextInt adds 0 to 128 and the requested
	    // length ranges from 128 to 256 bits.
	    int i = 256 - bits + 1;
	    byte[] randomBytes;
	    if (testMode) {
	    	randomBytes = RequestHandler.hexToBytes(stringTable[51]);
	    } else {
	      synchronized (random)
	      {
	    	  // The value is uniform below 2 to the chosen bit length, so leading zeros can make
	    	  // the byte array shorter than that length suggests.
	    	  BigInteger value = new BigInteger(bits + random.nextInt(i), random);
	        
	        randomBytes = RequestHandler.toUnsignedBytes(value);
	      }
	    }
		log.exit(stringTable[0], logClassName, stringTable[52]);

	    return randomBytes;
	  }
	  
	  /**
	   * Gives the label used in wrong-input error messages; CLOSING, CLOSED and unknown values all
	   * get the default label.
	   */
	  private String stateName(int state) {
		    switch (state)
		    {
		    case STATE_INITIAL: 
		      return stringTable[17];
		    case STATE_REQUEST: 
		      return stringTable[16];
		    case STATE_CHALLENGE: 
		      return stringTable[15];
		    case STATE_CERTIFICATE: 
		      return stringTable[14];
		    case STATE_KEY_SENT: 
		      return stringTable[26];
		    case STATE_KEY_RECEIVED: 
		      return stringTable[25];
		    case STATE_SIGNED: 
		      return stringTable[24];
		    case STATE_VERIFIED: 
		      return stringTable[23];
		    case STATE_FINISHED: 
		      return stringTable[22];
		    case STATE_ESTABLISHED: 
		      return stringTable[21];
		    case STATE_EXPIRED: 
		      return stringTable[20];
		    case STATE_FAILED: 
		      return stringTable[19];
		    }return stringTable[18];
		  }


	// Only a string shorter than two characters gets its first character masked.
	private static char[] scrambleChars(String input) {
		char[] chars = input.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x10;
		return chars;
	}
	  
	/**
	 * XORs each character in place with a mask that cycles every five positions (29, 33, 86, 91,
	 * 16). Position 7, for example, uses 7 % 5 = 2 and so mask 86. Because XOR undoes itself,
	 * applying the same pass twice restores the input. The result is interned, so equal texts
	 * share one String instance.
	 */
	private static String unscrambleString(char[] chars) {
		for (int k = 0; k < chars.length; k++) {
			int mask = 0;
			switch (k % 5) {
				case 0: mask = 29; break;
				case 1: mask = 33; break;
				case 2: mask = 86; break;
				case 3: mask = 91; break;
				default: mask = 16; break;
			}
			chars[k] = (char)(chars[k] ^ mask);
		}
		return new String(chars).intern();
	}
}
