package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.tklm.keyserver.ekm.drivetable.DeviceEntryHelper;
import com.ibm.tklm.keyserver.ekm.keygroups.KeyGroup;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

/**
 * Thread that holds the state of one transport connection, from its certificates and keys to its
 * pending requests and counters. Serves one device session of the key protocol. Its fields carry state
 * from one message to the next, and processRequest reads and rewrites them without locking.
 */
class EkmSessionThread extends Thread {
    /**
     * Consulted in case 255 before the runtime event for an unrecognised device is recorded.
     */
    Audit audit = null;
    Transport transport;
    // EKM server config class
    EkmServer config;
    RequestHandler connector;
    // Queue holding pending requests
    LinkedList pendingRequests;
    // Loop control flag, cleared by stopRunning()
    boolean running = true;
    /**
     * Client data from the session's opening envelope, copied into every key envelope sent back.
     */
    byte[] payload = null;
    /**
     * Records from the opening message in case 255. They are reused to build the closing reply in
     * case 254 and cleared there.
     */
    ResponseRecord deviceCertificateHolder = null;
    KeyRecord dataStore = null;
    DeviceRecord deviceInfo = null;
    /**
     * Transport keys from the key list of case 223. primaryRsaKey holds a key whose modulus array
     * is shorter than 256 bytes, and backupPublicKey one whose array is 256 bytes or longer.
     */
    RSAPublicKey primaryRsaKey = null;
    RSAPublicKey backupPublicKey = null;
    // Crypto helper class
    CryptoHelper cryptoHelper = null;
    Config config2 = null;
    /**
     * Decides in case 214 whether a presented certificate is accepted.
     */
    EventListener certificateValidator = null;
    /**
     * Cleared whenever a key reply is built or verifyKeys fails.
     */
    /**
     * Five hex digests, one per slot: 0 web service key, 1 mapping key, 2 and 3 the first two
     * certificate chain entries, 4 symmetric key. recordKeyHashes fills them and verifyKeys
     * compares against them, so both must keep the same slot order and digest name.
     */
    String[] hosts = null;

    private KMSDebug debug = KMSDebug.getInstance();
    /**
     * MESSAGE_KEYS is static, so it is filled before this instance initializer runs; it needs at
     * least four entries because index 3 is read below.
     */
    private PropertyResource messages = new PropertyResource(MESSAGE_KEYS[0]);

    CertificateOperationService certService = ServiceFactory
            .getCertOperationService();

    private static String className;
    /**
     * Kept as int because 254, 223 and 214 exceed the signed byte range (254 as a byte is -2), so
     * a raw byte must be masked with 0xFF before comparison.
     */
    /** Message codes; each one selects a branch of processRequest. */
    int fullMask = 255;
    /**
     * Together with fullMask these codes equal the case labels of processRequest. fullMask 0x00FF
     * is 255, ackCode 0x0071 is 113, nakCode 0x00FE is 254, busyCode 0x00DF is 223 and timeoutCode
     * 0x00D6 is 214. Each successful branch sets currentMask to the code it expects next. A normal
     * session therefore runs 255, then 214 or 223, then 223, then 113, and finally 254, which sets
     * currentMask back to 255.
     */
    int ackCode = 113;
    int nakCode = 254;
    int busyCode = 223;
    int timeoutCode = 214;
    /**
     * Must stay declared after fullMask; a forward reference in a field initializer does not
     * compile.
     */
    /** The message code expected next. */
    int currentMask = fullMask;
    /**
     * Flag byte for the signed reply to the key list. Case 255 sets it from the protocol revision.
     */
    byte flag;
    String deviceId = null;
    String deviceName = null;
    String deviceModel = null;
    String[] aliases = null;
    /**
     * The device's certificate for this session, either loaded from its stored entry in case 255
     * or received in case 214. Key list signatures are checked against it.
     */
    X509Certificate clientCert = null;
    /**
     * True only between accepting a certificate in case 214 and saving it in case 223.
     */
    boolean certificateSeen = false;
    /**
     * Holds the device serial from case 255. It is the key for device entry lookups in the
     * certificate steps and in import modes 2 and 3.
     */
    byte[] challenge = null;
    String keyGroupName = null;
    /**
     * Data key of the current request. Each request branch generates, loads or unwraps it anew.
     */
    SecretKey aesKey = null;
    String keyAlias = null;
    /**
     * Key group nonce for symmetric replies, and null for asymmetric ones.
     */
    byte[] nonce = null;
    int retryCount = 0;
    /**
     * Default client name, used until a request resolves the device type.
     */
    String clientName = MESSAGE_KEYS[3];
    /**
     * Stores an ordinal, so reordering the DefaultDeviceType constants changes this value.
     */
    /**
     * Type of the device being served. Each request sets it from the stored entry or from the
     * defaults.
     */
    int deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
    private static String logPrefix;
    private static String logSuffix;
    static final int SHARED_NUMBER = 19;

    /**
     * Names the device-type attribute that holds the approval policy.
     */
    private static final String deviceTypeAttributeKey;

    static final int MSG_TYPE_1 = 1;
    static final int MSG_TYPE_2 = 2;
    static final int MSG_TYPE_3 = 3;
    static final int MSG_TYPE_4 = 4;
    static final int MSG_TYPE_5 = 5;
    static final int MSG_TYPE_6 = 6;
    static final int MSG_TYPE_7 = 7;
    static final int MSG_TYPE_8 = 8;
    static final int FIELD_TAG_9 = 9;
    static final int FIELD_TAG_10 = 10;
    static final int MSG_TYPE_11 = 11;
    static final int FIELD_TAG_12 = 12;
    static final int MSG_TYPE_13 = 13;
    static final int FIELD_TAG_14 = 14;
    static final int MSG_TYPE_15 = 15;
    static final int MSG_TYPE_16 = 16;
    static final int MSG_TYPE_17 = 17;
    static final int MSG_TYPE_18 = 18;
    static final int FIELD_TAG_19 = 19;
    static final int MSG_TYPE_20 = 20;
    static final int MSG_TYPE_21 = 21;
    static final int MSG_TYPE_22 = 22;
    /**
     * 99 lies outside 1 to 22, so it cannot collide with a regular message type.
     */
    static final int MSG_TYPE_FAILURE = 99;


    static final byte TAG_2 = (byte) 2;
    static final byte TAG_3 = (byte) 3;
    static final byte TAG_4 = (byte) 4;
    static final byte TAG_15 = (byte) 15;
    static final byte TAG_37 = (byte) 37;
    static final byte TAG_43 = (byte) 43;
    static final byte TAG_44 = (byte) 44;
    static final byte TAG_45 = (byte) 45;
    static final byte TAG_41 = (byte) 41;
    static final byte TAG_46 = (byte) 46;
    static final byte TAG_35 = (byte) 35;
    static final byte TAG_48 = (byte) 48;
    static final byte TAG_49 = (byte) 49;
    static final byte TAG_50 = (byte) 50;
    static final byte TAG_51 = (byte) 51;
    static final byte TAG_52 = (byte) 52;
    static final byte TAG_53 = (byte) 53;
    /**
     * Not a byte like the tags: 225 as a byte would be -31.
     */
    static final int CODE_225 = 225;

    /**
     * 0 matches none of STATE_1 to STATE_3.
     */
    /**
     * 1, 2 or 3 for protocol revisions 17, 16 and 19, as negotiated in case 255.
     */
    int keyVersionState = 0;
    static final int STATE_1 = 1;
    static final int STATE_2 = 2;
    static final int STATE_3 = 3;
    /**
     * LABEL_L, LABEL_M and LABEL_N are passed to storeDriveEntry and updateDriveEntry by the
     * KeyHeader, MessageParser and MessageEnvelope branches respectively.
     */
    static final String LABEL_L;
    static final String LABEL_M;
    static final String LABEL_N;
    /**
     * LABEL_O to LABEL_S are used in case 223 to match the certificate's signature algorithm OID
     * and to name the verification algorithm.
     */
    static final String LABEL_O;
    static final String LABEL_P;
    static final String LABEL_Q;
    static final String LABEL_R;
    static final String LABEL_S;

    /**
     * Indexed by position throughout this class, so its entries must not be reordered. Index 0
     * names the message bundle, index 2 is the trace component of every debug call, index 176
     * prefixes each reason-byte trace, and index 72 prefixes exception text in audit events.
     */
    private static final String[] MESSAGE_KEYS;

	static {
		String[] keys = new String[273];
		String[] target = keys;
		int index = 0;
		String encoded = "";
		int state = 272;
		// Decoded into locals first, since final fields cannot be assigned inside the loop
		String[] messageKeys = null;
		String internalValue = null;
		String alphaValue = null;
		String betaValue = null;
		String gammaValue = null;
		String deltaValue = null;
		String epsilonValue = null;
		String zetaValue = null;
		String etaValue = null;
		String thetaValue = null;
		decoding: while (true) {
			String decoded = fromXorChars(toXorChars(encoded));
			switch (state) {
				case 0:
					target[index] = decoded;
					target = keys;
					index = 2;
					encoded = "";
					state = 1;
					continue;
				case 1:
					target[index] = decoded;
					target = keys;
					index = 3;
					encoded = "";
					state = 2;
					continue;
				case 2:
					target[index] = decoded;
					target = keys;
					index = 4;
					encoded = "";
					state = 3;
					continue;
				case 3:
					target[index] = decoded;
					target = keys;
					index = 5;
					encoded = "";
					state = 4;
					continue;
				case 4:
					target[index] = decoded;
					target = keys;
					index = 6;
					encoded = "";
					state = 5;
					continue;
				case 5:
					target[index] = decoded;
					target = keys;
					index = 7;
					encoded = "";
					state = 6;
					continue;
				case 6:
					target[index] = decoded;
					target = keys;
					index = 8;
					encoded = "";
					state = 7;
					continue;
				case 7:
					target[index] = decoded;
					target = keys;
					index = 9;
					encoded = "";
					state = 8;
					continue;
				case 8:
					target[index] = decoded;
					target = keys;
					index = 10;
					encoded = "";
					state = 9;
					continue;
				case 9:
					target[index] = decoded;
					target = keys;
					index = 11;
					encoded = "";
					state = 10;
					continue;
				case 10:
					target[index] = decoded;
					target = keys;
					index = 12;
					encoded = "";
					state = 11;
					continue;
				case 11:
					target[index] = decoded;
					target = keys;
					index = 13;
					encoded = "";
					state = 12;
					continue;
				case 12:
					target[index] = decoded;
					target = keys;
					index = 14;
					encoded = "";
					state = 13;
					continue;
				case 13:
					target[index] = decoded;
					target = keys;
					index = 15;
					encoded = "";
					state = 14;
					continue;
				case 14:
					target[index] = decoded;
					target = keys;
					index = 16;
					encoded = "";
					state = 15;
					continue;
				case 15:
					target[index] = decoded;
					target = keys;
					index = 17;
					encoded = "";
					state = 16;
					continue;
				case 16:
					target[index] = decoded;
					target = keys;
					index = 18;
					encoded = "";
					state = 17;
					continue;
				case 17:
					target[index] = decoded;
					target = keys;
					index = 19;
					encoded = "";
					state = 18;
					continue;
				case 18:
					target[index] = decoded;
					target = keys;
					index = 20;
					encoded = "";
					state = 19;
					continue;
				case 19:
					target[index] = decoded;
					target = keys;
					index = 21;
					encoded = "";
					state = 20;
					continue;
				case 20:
					target[index] = decoded;
					target = keys;
					index = 22;
					encoded = "";
					state = 21;
					continue;
				case 21:
					target[index] = decoded;
					target = keys;
					index = 23;
					encoded = "";
					state = 22;
					continue;
				case 22:
					target[index] = decoded;
					target = keys;
					index = 24;
					encoded = "";
					state = 23;
					continue;
				case 23:
					target[index] = decoded;
					target = keys;
					index = 25;
					encoded = "";
					state = 24;
					continue;
				case 24:
					target[index] = decoded;
					target = keys;
					index = 26;
					encoded = "";
					state = 25;
					continue;
				case 25:
					target[index] = decoded;
					target = keys;
					index = 27;
					encoded = "";
					state = 26;
					continue;
				case 26:
					target[index] = decoded;
					target = keys;
					index = 28;
					encoded = "";
					state = 27;
					continue;
				case 27:
					target[index] = decoded;
					target = keys;
					index = 29;
					encoded = "";
					state = 28;
					continue;
				case 28:
					target[index] = decoded;
					target = keys;
					index = 30;
					encoded = "";
					state = 29;
					continue;
				case 29:
					target[index] = decoded;
					target = keys;
					index = 31;
					encoded = "";
					state = 30;
					continue;
				case 30:
					target[index] = decoded;
					target = keys;
					index = 32;
					encoded = "";
					state = 31;
					continue;
				case 31:
					target[index] = decoded;
					target = keys;
					index = 33;
					encoded = "";
					state = 32;
					continue;
				case 32:
					target[index] = decoded;
					target = keys;
					index = 34;
					encoded = "";
					state = 33;
					continue;
				case 33:
					target[index] = decoded;
					target = keys;
					index = 35;
					encoded = "";
					state = 34;
					continue;
				case 34:
					target[index] = decoded;
					target = keys;
					index = 36;
					encoded = "";
					state = 35;
					continue;
				case 35:
					target[index] = decoded;
					target = keys;
					index = 37;
					encoded = "";
					state = 36;
					continue;
				case 36:
					target[index] = decoded;
					target = keys;
					index = 38;
					encoded = "";
					state = 37;
					continue;
				case 37:
					target[index] = decoded;
					target = keys;
					index = 39;
					encoded = "";
					state = 38;
					continue;
				case 38:
					target[index] = decoded;
					target = keys;
					index = 40;
					encoded = "";
					state = 39;
					continue;
				case 39:
					target[index] = decoded;
					target = keys;
					index = 41;
					encoded = "";
					state = 40;
					continue;
				case 40:
					target[index] = decoded;
					target = keys;
					index = 42;
					encoded = "";
					state = 41;
					continue;
				case 41:
					target[index] = decoded;
					target = keys;
					index = 43;
					encoded = "";
					state = 42;
					continue;
				case 42:
					target[index] = decoded;
					target = keys;
					index = 44;
					encoded = "";
					state = 43;
					continue;
				case 43:
					target[index] = decoded;
					target = keys;
					index = 45;
					encoded = "";
					state = 44;
					continue;
				case 44:
					target[index] = decoded;
					target = keys;
					index = 46;
					encoded = "";
					state = 45;
					continue;
				case 45:
					target[index] = decoded;
					target = keys;
					index = 47;
					encoded = "";
					state = 46;
					continue;
				case 46:
					target[index] = decoded;
					target = keys;
					index = 48;
					encoded = "";
					state = 47;
					continue;
				case 47:
					target[index] = decoded;
					target = keys;
					index = 49;
					encoded = "";
					state = 48;
					continue;
				case 48:
					target[index] = decoded;
					target = keys;
					index = 50;
					encoded = "";
					state = 49;
					continue;
				case 49:
					target[index] = decoded;
					target = keys;
					index = 51;
					encoded = "";
					state = 50;
					continue;
				case 50:
					target[index] = decoded;
					target = keys;
					index = 52;
					encoded = "";
					state = 51;
					continue;
				case 51:
					target[index] = decoded;
					target = keys;
					index = 53;
					encoded = "";
					state = 52;
					continue;
				case 52:
					target[index] = decoded;
					target = keys;
					index = 54;
					encoded = "";
					state = 53;
					continue;
				case 53:
					target[index] = decoded;
					target = keys;
					index = 55;
					encoded = "";
					state = 54;
					continue;
				case 54:
					target[index] = decoded;
					target = keys;
					index = 56;
					encoded = "";
					state = 55;
					continue;
				case 55:
					target[index] = decoded;
					target = keys;
					index = 57;
					encoded = "";
					state = 56;
					continue;
				case 56:
					target[index] = decoded;
					target = keys;
					index = 58;
					encoded = "";
					state = 57;
					continue;
				case 57:
					target[index] = decoded;
					target = keys;
					index = 59;
					encoded = "";
					state = 58;
					continue;
				case 58:
					target[index] = decoded;
					target = keys;
					index = 60;
					encoded = "";
					state = 59;
					continue;
				case 59:
					target[index] = decoded;
					target = keys;
					index = 61;
					encoded = "";
					state = 60;
					continue;
				case 60:
					target[index] = decoded;
					target = keys;
					index = 62;
					encoded = "";
					state = 61;
					continue;
				case 61:
					target[index] = decoded;
					target = keys;
					index = 63;
					encoded = "";
					state = 62;
					continue;
				case 62:
					target[index] = decoded;
					target = keys;
					index = 64;
					encoded = "";
					state = 63;
					continue;
				case 63:
					target[index] = decoded;
					target = keys;
					index = 65;
					encoded = "";
					state = 64;
					continue;
				case 64:
					target[index] = decoded;
					target = keys;
					index = 66;
					encoded = "";
					state = 65;
					continue;
				case 65:
					target[index] = decoded;
					target = keys;
					index = 67;
					encoded = "";
					state = 66;
					continue;
				case 66:
					target[index] = decoded;
					target = keys;
					index = 68;
					encoded = "";
					state = 67;
					continue;
				case 67:
					target[index] = decoded;
					target = keys;
					index = 69;
					encoded = "";
					state = 68;
					continue;
				case 68:
					target[index] = decoded;
					target = keys;
					index = 70;
					encoded = "";
					state = 69;
					continue;
				case 69:
					target[index] = decoded;
					target = keys;
					index = 71;
					encoded = "";
					state = 70;
					continue;
				case 70:
					target[index] = decoded;
					target = keys;
					index = 72;
					encoded = "";
					state = 71;
					continue;
				case 71:
					target[index] = decoded;
					target = keys;
					index = 73;
					encoded = "";
					state = 72;
					continue;
				case 72:
					target[index] = decoded;
					target = keys;
					index = 74;
					encoded = "";
					state = 73;
					continue;
				case 73:
					target[index] = decoded;
					target = keys;
					index = 75;
					encoded = "";
					state = 74;
					continue;
				case 74:
					target[index] = decoded;
					target = keys;
					index = 76;
					encoded = "";
					state = 75;
					continue;
				case 75:
					target[index] = decoded;
					target = keys;
					index = 77;
					encoded = "";
					state = 76;
					continue;
				case 76:
					target[index] = decoded;
					target = keys;
					index = 78;
					encoded = "";
					state = 77;
					continue;
				case 77:
					target[index] = decoded;
					target = keys;
					index = 79;
					encoded = "";
					state = 78;
					continue;
				case 78:
					target[index] = decoded;
					target = keys;
					index = 80;
					encoded = "";
					state = 79;
					continue;
				case 79:
					target[index] = decoded;
					target = keys;
					index = 81;
					encoded = "";
					state = 80;
					continue;
				case 80:
					target[index] = decoded;
					target = keys;
					index = 82;
					encoded = "";
					state = 81;
					continue;
				case 81:
					target[index] = decoded;
					target = keys;
					index = 83;
					encoded = "";
					state = 82;
					continue;
				case 82:
					target[index] = decoded;
					target = keys;
					index = 84;
					encoded = "";
					state = 83;
					continue;
				case 83:
					target[index] = decoded;
					target = keys;
					index = 85;
					encoded = "";
					state = 84;
					continue;
				case 84:
					target[index] = decoded;
					target = keys;
					index = 86;
					encoded = "";
					state = 85;
					continue;
				case 85:
					target[index] = decoded;
					target = keys;
					index = 87;
					encoded = "";
					state = 86;
					continue;
				case 86:
					target[index] = decoded;
					target = keys;
					index = 88;
					encoded = "";
					state = 87;
					continue;
				case 87:
					target[index] = decoded;
					target = keys;
					index = 89;
					encoded = "";
					state = 88;
					continue;
				case 88:
					target[index] = decoded;
					target = keys;
					index = 90;
					encoded = "";
					state = 89;
					continue;
				case 89:
					target[index] = decoded;
					target = keys;
					index = 91;
					encoded = "";
					state = 90;
					continue;
				case 90:
					target[index] = decoded;
					target = keys;
					index = 92;
					encoded = "";
					state = 91;
					continue;
				case 91:
					target[index] = decoded;
					target = keys;
					index = 93;
					encoded = "";
					state = 92;
					continue;
				case 92:
					target[index] = decoded;
					target = keys;
					index = 94;
					encoded = "";
					state = 93;
					continue;
				case 93:
					target[index] = decoded;
					target = keys;
					index = 95;
					encoded = "";
					state = 94;
					continue;
				case 94:
					target[index] = decoded;
					target = keys;
					index = 96;
					encoded = "";
					state = 95;
					continue;
				case 95:
					target[index] = decoded;
					target = keys;
					index = 97;
					encoded = "";
					state = 96;
					continue;
				case 96:
					target[index] = decoded;
					target = keys;
					index = 98;
					encoded = "";
					state = 97;
					continue;
				case 97:
					target[index] = decoded;
					target = keys;
					index = 99;
					encoded = "";
					state = 98;
					continue;
				case 98:
					target[index] = decoded;
					target = keys;
					index = 100;
					encoded = "";
					state = 99;
					continue;
				case 99:
					target[index] = decoded;
					target = keys;
					index = 101;
					encoded = "";
					state = 100;
					continue;
				case 100:
					target[index] = decoded;
					target = keys;
					index = 102;
					encoded = "";
					state = 101;
					continue;
				case 101:
					target[index] = decoded;
					target = keys;
					index = 103;
					encoded = "";
					state = 102;
					continue;
				case 102:
					target[index] = decoded;
					target = keys;
					index = 104;
					encoded = "";
					state = 103;
					continue;
				case 103:
					target[index] = decoded;
					target = keys;
					index = 105;
					encoded = "";
					state = 104;
					continue;
				case 104:
					target[index] = decoded;
					target = keys;
					index = 106;
					encoded = "";
					state = 105;
					continue;
				case 105:
					target[index] = decoded;
					target = keys;
					index = 107;
					encoded = "";
					state = 106;
					continue;
				case 106:
					target[index] = decoded;
					target = keys;
					index = 108;
					encoded = "";
					state = 107;
					continue;
				case 107:
					target[index] = decoded;
					target = keys;
					index = 109;
					encoded = "";
					state = 108;
					continue;
				case 108:
					target[index] = decoded;
					target = keys;
					index = 110;
					encoded = "";
					state = 109;
					continue;
				case 109:
					target[index] = decoded;
					target = keys;
					index = 111;
					encoded = "";
					state = 110;
					continue;
				case 110:
					target[index] = decoded;
					target = keys;
					index = 112;
					encoded = "";
					state = 111;
					continue;
				case 111:
					target[index] = decoded;
					target = keys;
					index = 113;
					encoded = "";
					state = 112;
					continue;
				case 112:
					target[index] = decoded;
					target = keys;
					index = 114;
					encoded = "";
					state = 113;
					continue;
				case 113:
					target[index] = decoded;
					target = keys;
					index = 115;
					encoded = "";
					state = 114;
					continue;
				case 114:
					target[index] = decoded;
					target = keys;
					index = 116;
					encoded = "";
					state = 115;
					continue;
				case 115:
					target[index] = decoded;
					target = keys;
					index = 117;
					encoded = "";
					state = 116;
					continue;
				case 116:
					target[index] = decoded;
					target = keys;
					index = 118;
					encoded = "";
					state = 117;
					continue;
				case 117:
					target[index] = decoded;
					target = keys;
					index = 119;
					encoded = "";
					state = 118;
					continue;
				case 118:
					target[index] = decoded;
					target = keys;
					index = 120;
					encoded = "";
					state = 119;
					continue;
				case 119:
					target[index] = decoded;
					target = keys;
					index = 121;
					encoded = "";
					state = 120;
					continue;
				case 120:
					target[index] = decoded;
					target = keys;
					index = 122;
					encoded = "";
					state = 121;
					continue;
				case 121:
					target[index] = decoded;
					target = keys;
					index = 123;
					encoded = "";
					state = 122;
					continue;
				case 122:
					target[index] = decoded;
					target = keys;
					index = 124;
					encoded = "";
					state = 123;
					continue;
				case 123:
					target[index] = decoded;
					target = keys;
					index = 125;
					encoded = "";
					state = 124;
					continue;
				case 124:
					target[index] = decoded;
					target = keys;
					index = 126;
					encoded = "";
					state = 125;
					continue;
				case 125:
					target[index] = decoded;
					target = keys;
					index = 127;
					encoded = "";
					state = 126;
					continue;
				case 126:
					target[index] = decoded;
					target = keys;
					index = 128;
					encoded = "";
					state = 127;
					continue;
				case 127:
					target[index] = decoded;
					target = keys;
					index = 129;
					encoded = "";
					state = 128;
					continue;
				case 128:
					target[index] = decoded;
					target = keys;
					index = 130;
					encoded = "";
					state = 129;
					continue;
				case 129:
					target[index] = decoded;
					target = keys;
					index = 131;
					encoded = "";
					state = 130;
					continue;
				case 130:
					target[index] = decoded;
					target = keys;
					index = 132;
					encoded = "";
					state = 131;
					continue;
				case 131:
					target[index] = decoded;
					target = keys;
					index = 133;
					encoded = "";
					state = 132;
					continue;
				case 132:
					target[index] = decoded;
					target = keys;
					index = 134;
					encoded = "";
					state = 133;
					continue;
				case 133:
					target[index] = decoded;
					target = keys;
					index = 135;
					encoded = "";
					state = 134;
					continue;
				case 134:
					target[index] = decoded;
					target = keys;
					index = 136;
					encoded = "";
					state = 135;
					continue;
				case 135:
					target[index] = decoded;
					target = keys;
					index = 137;
					encoded = "";
					state = 136;
					continue;
				case 136:
					target[index] = decoded;
					target = keys;
					index = 138;
					encoded = "";
					state = 137;
					continue;
				case 137:
					target[index] = decoded;
					target = keys;
					index = 139;
					encoded = "";
					state = 138;
					continue;
				case 138:
					target[index] = decoded;
					target = keys;
					index = 140;
					encoded = "";
					state = 139;
					continue;
				case 139:
					target[index] = decoded;
					target = keys;
					index = 141;
					encoded = "";
					state = 140;
					continue;
				case 140:
					target[index] = decoded;
					target = keys;
					index = 142;
					encoded = "";
					state = 141;
					continue;
				case 141:
					target[index] = decoded;
					target = keys;
					index = 143;
					encoded = "";
					state = 142;
					continue;
				case 142:
					target[index] = decoded;
					target = keys;
					index = 144;
					encoded = "";
					state = 143;
					continue;
				case 143:
					target[index] = decoded;
					target = keys;
					index = 145;
					encoded = "";
					state = 144;
					continue;
				case 144:
					target[index] = decoded;
					target = keys;
					index = 146;
					encoded = "";
					state = 145;
					continue;
				case 145:
					target[index] = decoded;
					target = keys;
					index = 147;
					encoded = "";
					state = 146;
					continue;
				case 146:
					target[index] = decoded;
					target = keys;
					index = 148;
					encoded = "";
					state = 147;
					continue;
				case 147:
					target[index] = decoded;
					target = keys;
					index = 149;
					encoded = "";
					state = 148;
					continue;
				case 148:
					target[index] = decoded;
					target = keys;
					index = 150;
					encoded = "";
					state = 149;
					continue;
				case 149:
					target[index] = decoded;
					target = keys;
					index = 151;
					encoded = "";
					state = 150;
					continue;
				case 150:
					target[index] = decoded;
					target = keys;
					index = 152;
					encoded = "";
					state = 151;
					continue;
				case 151:
					target[index] = decoded;
					target = keys;
					index = 153;
					encoded = "";
					state = 152;
					continue;
				case 152:
					target[index] = decoded;
					target = keys;
					index = 154;
					encoded = "";
					state = 153;
					continue;
				case 153:
					target[index] = decoded;
					target = keys;
					index = 155;
					encoded = "";
					state = 154;
					continue;
				case 154:
					target[index] = decoded;
					target = keys;
					index = 156;
					encoded = "";
					state = 155;
					continue;
				case 155:
					target[index] = decoded;
					target = keys;
					index = 157;
					encoded = "";
					state = 156;
					continue;
				case 156:
					target[index] = decoded;
					target = keys;
					index = 158;
					encoded = "";
					state = 157;
					continue;
				case 157:
					target[index] = decoded;
					target = keys;
					index = 159;
					encoded = "";
					state = 158;
					continue;
				case 158:
					target[index] = decoded;
					target = keys;
					index = 160;
					encoded = "";
					state = 159;
					continue;
				case 159:
					target[index] = decoded;
					target = keys;
					index = 161;
					encoded = "";
					state = 160;
					continue;
				case 160:
					target[index] = decoded;
					target = keys;
					index = 162;
					encoded = "";
					state = 161;
					continue;
				case 161:
					target[index] = decoded;
					target = keys;
					index = 163;
					encoded = "";
					state = 162;
					continue;
				case 162:
					target[index] = decoded;
					target = keys;
					index = 164;
					encoded = "";
					state = 163;
					continue;
				case 163:
					target[index] = decoded;
					target = keys;
					index = 165;
					encoded = "";
					state = 164;
					continue;
				case 164:
					target[index] = decoded;
					target = keys;
					index = 166;
					encoded = "";
					state = 165;
					continue;
				case 165:
					target[index] = decoded;
					target = keys;
					index = 167;
					encoded = "";
					state = 166;
					continue;
				case 166:
					target[index] = decoded;
					target = keys;
					index = 168;
					encoded = "";
					state = 167;
					continue;
				case 167:
					target[index] = decoded;
					target = keys;
					index = 169;
					encoded = "";
					state = 168;
					continue;
				case 168:
					target[index] = decoded;
					target = keys;
					index = 170;
					encoded = "";
					state = 169;
					continue;
				case 169:
					target[index] = decoded;
					target = keys;
					index = 171;
					encoded = "";
					state = 170;
					continue;
				case 170:
					target[index] = decoded;
					target = keys;
					index = 172;
					encoded = "";
					state = 171;
					continue;
				case 171:
					target[index] = decoded;
					target = keys;
					index = 173;
					encoded = "";
					state = 172;
					continue;
				case 172:
					target[index] = decoded;
					target = keys;
					index = 174;
					encoded = "";
					state = 173;
					continue;
				case 173:
					target[index] = decoded;
					target = keys;
					index = 175;
					encoded = "";
					state = 174;
					continue;
				case 174:
					target[index] = decoded;
					target = keys;
					index = 176;
					encoded = "";
					state = 175;
					continue;
				case 175:
					target[index] = decoded;
					target = keys;
					index = 177;
					encoded = "";
					state = 176;
					continue;
				case 176:
					target[index] = decoded;
					target = keys;
					index = 178;
					encoded = "";
					state = 177;
					continue;
				case 177:
					target[index] = decoded;
					target = keys;
					index = 179;
					encoded = "";
					state = 178;
					continue;
				case 178:
					target[index] = decoded;
					target = keys;
					index = 180;
					encoded = "";
					state = 179;
					continue;
				case 179:
					target[index] = decoded;
					target = keys;
					index = 181;
					encoded = "";
					state = 180;
					continue;
				case 180:
					target[index] = decoded;
					target = keys;
					index = 182;
					encoded = "";
					state = 181;
					continue;
				case 181:
					target[index] = decoded;
					target = keys;
					index = 183;
					encoded = "";
					state = 182;
					continue;
				case 182:
					target[index] = decoded;
					target = keys;
					index = 184;
					encoded = "";
					state = 183;
					continue;
				case 183:
					target[index] = decoded;
					target = keys;
					index = 185;
					encoded = "";
					state = 184;
					continue;
				case 184:
					target[index] = decoded;
					target = keys;
					index = 186;
					encoded = "";
					state = 185;
					continue;
				case 185:
					target[index] = decoded;
					target = keys;
					index = 187;
					encoded = "";
					state = 186;
					continue;
				case 186:
					target[index] = decoded;
					target = keys;
					index = 188;
					encoded = "";
					state = 187;
					continue;
				case 187:
					target[index] = decoded;
					target = keys;
					index = 189;
					encoded = "";
					state = 188;
					continue;
				case 188:
					target[index] = decoded;
					target = keys;
					index = 190;
					encoded = "";
					state = 189;
					continue;
				case 189:
					target[index] = decoded;
					target = keys;
					index = 191;
					encoded = "";
					state = 190;
					continue;
				case 190:
					target[index] = decoded;
					target = keys;
					index = 192;
					encoded = "";
					state = 191;
					continue;
				case 191:
					target[index] = decoded;
					target = keys;
					index = 193;
					encoded = "";
					state = 192;
					continue;
				case 192:
					target[index] = decoded;
					target = keys;
					index = 194;
					encoded = "";
					state = 193;
					continue;
				case 193:
					target[index] = decoded;
					target = keys;
					index = 195;
					encoded = "";
					state = 194;
					continue;
				case 194:
					target[index] = decoded;
					target = keys;
					index = 196;
					encoded = "";
					state = 195;
					continue;
				case 195:
					target[index] = decoded;
					target = keys;
					index = 197;
					encoded = "";
					state = 196;
					continue;
				case 196:
					target[index] = decoded;
					target = keys;
					index = 198;
					encoded = "";
					state = 197;
					continue;
				case 197:
					target[index] = decoded;
					target = keys;
					index = 199;
					encoded = "";
					state = 198;
					continue;
				case 198:
					target[index] = decoded;
					target = keys;
					index = 200;
					encoded = "";
					state = 199;
					continue;
				case 199:
					target[index] = decoded;
					target = keys;
					index = 201;
					encoded = "";
					state = 200;
					continue;
				case 200:
					target[index] = decoded;
					target = keys;
					index = 202;
					encoded = "";
					state = 201;
					continue;
				case 201:
					target[index] = decoded;
					target = keys;
					index = 203;
					encoded = "";
					state = 202;
					continue;
				case 202:
					target[index] = decoded;
					target = keys;
					index = 204;
					encoded = "";
					state = 203;
					continue;
				case 203:
					target[index] = decoded;
					target = keys;
					index = 205;
					encoded = "";
					state = 204;
					continue;
				case 204:
					target[index] = decoded;
					target = keys;
					index = 206;
					encoded = "";
					state = 205;
					continue;
				case 205:
					target[index] = decoded;
					target = keys;
					index = 207;
					encoded = "";
					state = 206;
					continue;
				case 206:
					target[index] = decoded;
					target = keys;
					index = 208;
					encoded = "";
					state = 207;
					continue;
				case 207:
					target[index] = decoded;
					target = keys;
					index = 209;
					encoded = "";
					state = 208;
					continue;
				case 208:
					target[index] = decoded;
					target = keys;
					index = 210;
					encoded = "";
					state = 209;
					continue;
				case 209:
					target[index] = decoded;
					target = keys;
					index = 211;
					encoded = "";
					state = 210;
					continue;
				case 210:
					target[index] = decoded;
					target = keys;
					index = 212;
					encoded = "";
					state = 211;
					continue;
				case 211:
					target[index] = decoded;
					target = keys;
					index = 213;
					encoded = "";
					state = 212;
					continue;
				case 212:
					target[index] = decoded;
					target = keys;
					index = 214;
					encoded = "";
					state = 213;
					continue;
				case 213:
					target[index] = decoded;
					target = keys;
					index = 215;
					encoded = "";
					state = 214;
					continue;
				case 214:
					target[index] = decoded;
					target = keys;
					index = 216;
					encoded = "";
					state = 215;
					continue;
				case 215:
					target[index] = decoded;
					target = keys;
					index = 217;
					encoded = "";
					state = 216;
					continue;
				case 216:
					target[index] = decoded;
					target = keys;
					index = 218;
					encoded = "";
					state = 217;
					continue;
				case 217:
					target[index] = decoded;
					target = keys;
					index = 219;
					encoded = "";
					state = 218;
					continue;
				case 218:
					target[index] = decoded;
					target = keys;
					index = 220;
					encoded = "";
					state = 219;
					continue;
				case 219:
					target[index] = decoded;
					target = keys;
					index = 221;
					encoded = "";
					state = 220;
					continue;
				case 220:
					target[index] = decoded;
					target = keys;
					index = 222;
					encoded = "";
					state = 221;
					continue;
				case 221:
					target[index] = decoded;
					target = keys;
					index = 223;
					encoded = "";
					state = 222;
					continue;
				case 222:
					target[index] = decoded;
					target = keys;
					index = 224;
					encoded = "";
					state = 223;
					continue;
				case 223:
					target[index] = decoded;
					target = keys;
					index = 225;
					encoded = "";
					state = 224;
					continue;
				case 224:
					target[index] = decoded;
					target = keys;
					index = 226;
					encoded = "";
					state = 225;
					continue;
				case 225:
					target[index] = decoded;
					target = keys;
					index = 227;
					encoded = "";
					state = 226;
					continue;
				case 226:
					target[index] = decoded;
					target = keys;
					index = 228;
					encoded = "";
					state = 227;
					continue;
				case 227:
					target[index] = decoded;
					target = keys;
					index = 229;
					encoded = "";
					state = 228;
					continue;
				case 228:
					target[index] = decoded;
					target = keys;
					index = 230;
					encoded = "";
					state = 229;
					continue;
				case 229:
					target[index] = decoded;
					target = keys;
					index = 231;
					encoded = "";
					state = 230;
					continue;
				case 230:
					target[index] = decoded;
					target = keys;
					index = 232;
					encoded = "";
					state = 231;
					continue;
				case 231:
					target[index] = decoded;
					target = keys;
					index = 233;
					encoded = "";
					state = 232;
					continue;
				case 232:
					target[index] = decoded;
					target = keys;
					index = 234;
					encoded = "";
					state = 233;
					continue;
				case 233:
					target[index] = decoded;
					target = keys;
					index = 235;
					encoded = "";
					state = 234;
					continue;
				case 234:
					target[index] = decoded;
					target = keys;
					index = 236;
					encoded = "";
					state = 235;
					continue;
				case 235:
					target[index] = decoded;
					target = keys;
					index = 237;
					encoded = "";
					state = 236;
					continue;
				case 236:
					target[index] = decoded;
					target = keys;
					index = 238;
					encoded = "";
					state = 237;
					continue;
				case 237:
					target[index] = decoded;
					target = keys;
					index = 239;
					encoded = "";
					state = 238;
					continue;
				case 238:
					target[index] = decoded;
					target = keys;
					index = 240;
					encoded = "";
					state = 239;
					continue;
				case 239:
					target[index] = decoded;
					target = keys;
					index = 241;
					encoded = "";
					state = 240;
					continue;
				case 240:
					target[index] = decoded;
					target = keys;
					index = 242;
					encoded = "";
					state = 241;
					continue;
				case 241:
					target[index] = decoded;
					target = keys;
					index = 243;
					encoded = "";
					state = 242;
					continue;
				case 242:
					target[index] = decoded;
					target = keys;
					index = 244;
					encoded = "";
					state = 243;
					continue;
				case 243:
					target[index] = decoded;
					target = keys;
					index = 245;
					encoded = "";
					state = 244;
					continue;
				case 244:
					target[index] = decoded;
					target = keys;
					index = 246;
					encoded = "";
					state = 245;
					continue;
				case 245:
					target[index] = decoded;
					target = keys;
					index = 247;
					encoded = "";
					state = 246;
					continue;
				case 246:
					target[index] = decoded;
					target = keys;
					index = 248;
					encoded = "";
					state = 247;
					continue;
				case 247:
					target[index] = decoded;
					target = keys;
					index = 249;
					encoded = "";
					state = 248;
					continue;
				case 248:
					target[index] = decoded;
					target = keys;
					index = 250;
					encoded = "";
					state = 249;
					continue;
				case 249:
					target[index] = decoded;
					target = keys;
					index = 251;
					encoded = "";
					state = 250;
					continue;
				case 250:
					target[index] = decoded;
					target = keys;
					index = 252;
					encoded = "";
					state = 251;
					continue;
				case 251:
					target[index] = decoded;
					target = keys;
					index = 253;
					encoded = "";
					state = 252;
					continue;
				case 252:
					target[index] = decoded;
					target = keys;
					index = 254;
					encoded = "";
					state = 253;
					continue;
				case 253:
					target[index] = decoded;
					target = keys;
					index = 255;
					encoded = "";
					state = 254;
					continue;
				case 254:
					target[index] = decoded;
					target = keys;
					index = 256;
					encoded = "";
					state = 255;
					continue;
				case 255:
					target[index] = decoded;
					target = keys;
					index = 257;
					encoded = "";
					state = 256;
					continue;
				case 256:
					target[index] = decoded;
					target = keys;
					index = 258;
					encoded = "";
					state = 257;
					continue;
				case 257:
					target[index] = decoded;
					target = keys;
					index = 259;
					encoded = "";
					state = 258;
					continue;
				case 258:
					target[index] = decoded;
					target = keys;
					index = 260;
					encoded = "";
					state = 259;
					continue;
				case 259:
					target[index] = decoded;
					target = keys;
					index = 261;
					encoded = "";
					state = 260;
					continue;
				case 260:
					target[index] = decoded;
					target = keys;
					index = 262;
					encoded = "";
					state = 261;
					continue;
				case 261:
					target[index] = decoded;
					target = keys;
					index = 263;
					encoded = "";
					state = 262;
					continue;
				case 262:
					target[index] = decoded;
					target = keys;
					index = 264;
					encoded = "";
					state = 263;
					continue;
				case 263:
					target[index] = decoded;
					target = keys;
					index = 265;
					encoded = "";
					state = 264;
					continue;
				case 264:
					target[index] = decoded;
					target = keys;
					index = 266;
					encoded = "";
					state = 265;
					continue;
				case 265:
					target[index] = decoded;
					target = keys;
					index = 267;
					encoded = "";
					state = 266;
					continue;
				case 266:
					target[index] = decoded;
					target = keys;
					index = 268;
					encoded = "";
					state = 267;
					continue;
				case 267:
					target[index] = decoded;
					target = keys;
					index = 269;
					encoded = "";
					state = 268;
					continue;
				case 268:
					target[index] = decoded;
					target = keys;
					index = 270;
					encoded = "";
					state = 269;
					continue;
				case 269:
					target[index] = decoded;
					target = keys;
					index = 271;
					encoded = "";
					state = 270;
					continue;
				case 270:
					target[index] = decoded;
					target = keys;
					index = 272;
					encoded = "";
					state = 271;
					continue;
				case 271:
					{
						target[index] = decoded;
						messageKeys = keys;
						String nameEncoded = "";
						int nameState = -1;
						while (true) {
							String nameDecoded = fromXorChars(toXorChars(nameEncoded));
							switch (nameState) {
								case 0:
									logPrefix = nameDecoded;
									nameEncoded = "";
									nameState = 1;
									continue;
								case 1:
									logSuffix = nameDecoded;
									break decoding;
								default:
									className = nameDecoded;
									nameEncoded = "";
									nameState = 0;
									continue;
							}
						}
					}
				case 272:
					alphaValue = decoded;
					encoded = "";
					state = 273;
					continue;
				case 273:
					gammaValue = decoded;
					encoded = "";
					state = 274;
					continue;
				case 274:
					internalValue = decoded;
					encoded = "";
					state = 275;
					continue;
				case 275:
					betaValue = decoded;
					encoded = "";
					state = 276;
					continue;
				case 276:
					thetaValue = decoded;
					encoded = "";
					state = 277;
					continue;
				case 277:
					etaValue = decoded;
					encoded = "";
					state = 278;
					continue;
				case 278:
					zetaValue = decoded;
					encoded = "";
					state = 279;
					continue;
				case 279:
					epsilonValue = decoded;
					encoded = "";
					state = 280;
					continue;
				case 280:
					deltaValue = decoded;
					encoded = "";
					state = -1;
					continue;
				default:
					target[index] = decoded;
					target = keys;
					index = 1;
					encoded = "";
					state = 0;
					continue;
			}
		}
		MESSAGE_KEYS = messageKeys;
		deviceTypeAttributeKey = internalValue;
		LABEL_L = alphaValue;
		LABEL_M = betaValue;
		LABEL_N = gammaValue;
		LABEL_O = deltaValue;
		LABEL_P = epsilonValue;
		LABEL_Q = zetaValue;
		LABEL_R = etaValue;
		LABEL_S = thetaValue;
	}

	/**
	 * Initialize EkmSessionThread class with the following parameters:
	 * 
	 * @param new_transport
	 *            transport of the session
	 * @param ekmServer
	 *            EKM server configuration
	 * @param new_connector
	 *            request handler of the session
	 * @throws KLMException
	 */
	EkmSessionThread(Transport new_transport, EkmServer ekmServer,
			RequestHandler new_connector) throws KLMException {

		audit = Audit.getInstance();
		String methodName = MESSAGE_KEYS[1];
		debug.entry(MESSAGE_KEYS[2], className, methodName);

		transport = new_transport;
		config = ekmServer;

		connector = new_connector;
		pendingRequests = new LinkedList();

		cryptoHelper = new CryptoHelper(ekmServer);
		certificateValidator = new EventListener(ekmServer);
		config2 = Config.getInstance();

		debug.exit(MESSAGE_KEYS[2], className, methodName);
	}

	@Override
	public void run() {
		debug.entry(MESSAGE_KEYS[2], className, MESSAGE_KEYS[4] + getName());
		Object pending = null;

		try {
			debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[6], MESSAGE_KEYS[5] + pending);
			Subject subject = ContextManagerFactory.getInstance()
					.getServerSubject();
			ContextManagerFactory.getInstance().runAsSpecified(subject,
					new QueueDrainTask(this));
		} catch (Exception e) {
			debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[6], e);
		}

		debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[4] + getName());
	}

	public void stopRunning() {
		debug.entry(MESSAGE_KEYS[2], className, MESSAGE_KEYS[271]);
		running = false;
		debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[271]);
	}

	LinkedList getPending() {
		debug.entry(MESSAGE_KEYS[2], className, MESSAGE_KEYS[233]);
		debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[233]);
		return pendingRequests;
	}

    /**
     * Handles one message of a session. mod is the message code and buf the whole raw message; the
     * return value is the reply bytes. Failures never throw. Each one records an audit event and
     * answers decodeRequest(buf, -18, reason) with the same reason byte it audited. Devices that
     * are not admitted get decodeRequest(buf, -17, 1) instead. A NoKeyToServeException that
     * escapes a branch becomes reason 52, and any other exception becomes reason 15. The method
     * reads and rewrites the session fields without locking, so one session's messages have to be
     * handled one at a time and in the order currentMask describes.
     */
    byte[] processRequest(int mod, byte[] buf) {
        String functionName = MESSAGE_KEYS[56];
        debug.entry(MESSAGE_KEYS[2], className, functionName);
        byte[] response;
        // Successful branches leave this block with break done, so the single debug.exit below
        // runs once. Error paths return directly and trace their own exit.
        done: {
            try {
                EKMKeyStoreInfoProvider ekmInfo = EKMKeyStoreInfoProvider.getInstance(config);
                KeyStoreManager km = KeyStoreManager.getInstance();
                // Assigned only when verifyKeys fails after the import envelope is built. The
                // plain break there leaves the switch, and the value is returned right after it.
                // Every other branch either returns or breaks out of done.
                byte[] switchResult;
                switch (mod) {
                    // Key request. The transport keys are primaryRsaKey and backupPublicKey, which
                    // only case 223 fills, and challenge comes from case 255.
                    case 113: {
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[140]);
                        // Set to 1 once an entry in the resolution loops below yields a name or
                        // label. It decides whether resolved aliases are passed to storeDriveEntry
                        // and updateDriveEntry.
                        int aliasFound = 0;
                        KeyBlobReader reader;
                        try {
                            reader = new KeyBlobReader(buf, cryptoHelper);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[52] + reader.getBlock().getSummary());
                        } catch (KLMException e) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[155] + e);
                            // Maps the parser's minor code to the reply reason: 1 gives 45, 2
                            // gives 41, 20 gives 46, 22 gives 3, and any other value gives 35. The
                            // same table is repeated for all five message types, so a new minor
                            // code has to be added to each of them.
                            int error;
                            if (e.getMinor() == 1) {
                                error = 45;
                            } else if (e.getMinor() == 2) {
                                error = 41;
                            } else if (e.getMinor() == 20) {
                                error = 46;
                            } else if (e.getMinor() == 22) {
                                error = 3;
                            } else {
                                error = 35;
                            }
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) error));
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) error);
                            byte[] errorResponse = decodeRequest(buf, (byte) -18, (byte) error);
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return errorResponse;
                        }
                        if (debug.isOn(MESSAGE_KEYS[2])) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[68]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, reader.getBlock().getSummary());
                        }
                        // requestRecord, device and context are echoed back unchanged in every
                        // KeyEnvelope this case builds. serial keys the device entry lookups in
                        // this case, except in import modes 2 and 3, which use challenge.
                        KeyRecord requestRecord = reader.getBlock().getRecord();
                        DeviceRecord device = reader.getAttributes().getDeviceInfo();
                        ResponseRecord context = reader.getAttributes().getContext();
                        byte[] serial = reader.getBlock().getRecord().getSerial();
                        byte[] wwn = reader.getBlock().getRecord().getWwn();
                        // Stays UNKNOWN unless the request's device record has partition 32 and
                        // variant 16, which sets it to DS8K. It only selects the DS8K default
                        // aliases in the import branch and appears in traces. Key lookups use the
                        // deviceType field instead.
                        int requestDeviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
                        if (device != null) {
                            byte partition = device.getPartition();
                            byte variant = device.getVariant();
                            if (partition == 32 && variant == 16) {
                                requestDeviceType = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
                            }
                        }
                        Object message = reader.getAttributes().getMessage();
                        byte[] version = reader.getAttributes().getVersion();
                        if (debug.isOn(MESSAGE_KEYS[2])) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[208]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, serial);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[171]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, wwn);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[137]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, requestRecord.getSummary());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[47]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, device.getSummary());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[151]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, context.getSummary());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[64]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, message.toString());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[84]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, version);
                        }
                        // Assigned by every branch that reaches the reply at the end of this case.
                        // A branch that cannot build it returns an error first.
                        KeyEnvelope envelope;
                        // The import branch ends with break envelopeBuilt. That jumps straight to
                        // sending the reply and skips the trailing refusal for unknown message
                        // types.
                        envelopeBuilt: {
                            if (message instanceof KeyHeader) {
                                KeyHeader header = (KeyHeader) message;
                                KeyBlock keyBlock = header.getValueItem();
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[188]);
                                int keyVersion = 0;
                                RSAPublicKey[] transportKeys = new RSAPublicKey[1];
                                PublicKey[] publicKeys = null;
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[100] + header.getFlagHigh());
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[204] + header.getFlagMiddle());
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[117] + header.getFlagLow());
                                // The second byte of the request version must be -17. Any other
                                // value is answered with reason 44 before any key is looked up.
                                if (version[1] != -17) {
                                    recordAuditEvent(messages.getString(MESSAGE_KEYS[175]), (byte) 44);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[87]);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + Integer.toString(44, 16).toUpperCase());
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 44);
                                }
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[28]);
                                WrappedKeyBlob[] entries = keyBlock.getEntries();
                                boolean symmetric = false;
                                byte[][] keyLabels;
                                byte[][] wrappedKeys;
                                // The three header flags select the path. (1,0,0) serves a stored
                                // symmetric key through the else branch further down. (0,0,0)
                                // generates a new data key and wraps it for the entries'
                                // certificates. Any other combination is refused with reason -31.
                                // The trace prints that reason as E1, because (byte) -31 is 225 as
                                // an unsigned value.
                                if (header.getFlagHigh() != 1 || header.getFlagMiddle() != 0 || header.getFlagLow() != 0) {
                                    if (header.getFlagHigh() != 0 || header.getFlagMiddle() != 0
                                            || header.getFlagLow() != 0) {
                                        recordAuditEvent(MESSAGE_KEYS[114], (byte) -31);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[25]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + Integer.toString(225, 16).toUpperCase());
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) -31);
                                    }
                                    // private keys are served from the key store
                                    KLMDevice deviceEntry;
                                    try {
                                        deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                    } catch (KLMException e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                    }
                                    // A stored entry of known type fixes both clientName and
                                    // deviceType for the rest of the session. Otherwise the
                                    // defaults from deviceTypeName and deviceTypeOrdinal are used,
                                    // here with the flag false.
                                    if (deviceEntry != null && deviceEntry.getDeviceType()
                                            != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                        deviceType = deviceEntry.getDeviceType();
                                        clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                    } else {
                                        clientName = deviceTypeName(false);
                                        deviceType = deviceTypeOrdinal(false);
                                    }
                                    boolean pending = false;
                                    // approval policy of the device type
                                    String approval = km.getDeviceTypeAttribute(deviceTypeAttributeKey, deviceType);
                                    // Approval policy values, compared ignoring case. "1" admits
                                    // any device. "2" admits only a stored, non-pending entry of
                                    // known type, and marks every other device pending. Any other
                                    // value, null included, refuses a stored pending entry or a
                                    // stored entry of unknown type with -17/1 before
                                    // storeDriveEntry runs. Under that same value a device with no
                                    // stored entry is admitted with pending false.
                                    if (approval != null && approval.equalsIgnoreCase("1")) {
                                        pending = false;
                                    } else if (approval != null && approval.equalsIgnoreCase("2")) {
                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                && deviceEntry.getDeviceType()
                                                != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            pending = false;
                                        } else {
                                            pending = true;
                                        }
                                    } else {
                                        if (deviceEntry != null && deviceEntry.isPending()) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                        }
                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                && deviceEntry.getDeviceType()
                                                == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                        }
                                    }
                                    // The drive entry is stored before the pending test. A device
                                    // that is then answered -17/1 still leaves an entry behind,
                                    // carrying its pending state.
                                    if (!symmetric && isKnownDevice() && aliasFound != 0) {
                                        storeDriveEntry(challenge, LABEL_L, aliases, clientName, pending);
                                    } else {
                                        storeDriveEntry(challenge, LABEL_L, null, clientName, pending);
                                    }
                                    if (pending) {
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[75] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -17, (byte) 1);
                                    }
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[210]);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[28]);
                                    // The arrays are sized to this request's entries. The aliases
                                    // field is replaced here, so aliases from an earlier request
                                    // in the session are dropped.
                                    aliases = new String[entries.length];
                                    String[] labels = new String[entries.length];
                                    keyLabels = new byte[entries.length][];
                                    publicKeys = new PublicKey[entries.length];
                                    KLMDevice storedDevice;
                                    String defaultAlias;
                                    String backupAlias;
                                    // The entry is read again to pick the default aliases.
                                    // logPrefix and logSuffix are used here as device-type
                                    // attribute keys: the first for entry 0, the second for every
                                    // later entry. A stored type of UNKNOWN takes the TS3592
                                    // attributes.
                                    try {
                                        storedDevice = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                        if (storedDevice.getDeviceType()
                                                == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            defaultAlias = km.getDeviceTypeAttribute(logPrefix,
                                                    KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
                                            backupAlias = km.getDeviceTypeAttribute(logSuffix,
                                                    KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
                                        } else {
                                            defaultAlias = km.getDeviceTypeAttribute(logPrefix, storedDevice.getDeviceType());
                                            backupAlias = km.getDeviceTypeAttribute(logSuffix, storedDevice.getDeviceType());
                                        }
                                    } catch (KLMException e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                    }
                                    SKIDefinition x509Extension = SKIDefinitionFactory.newX509ExtensionSKIDefinition();
                                    SKIDefinition pubKey = SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
                                    int privCount = 0;
                                    String useSki = null;
                                    try {
                                        // When this option equals MESSAGE_KEYS[66], case ignored,
                                        // an entry with neither a name nor a label also has its
                                        // label replaced by the SKI of its certificate.
                                        useSki = (String) config.getConfig().get(MESSAGE_KEYS[123]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[34]);
                                    } catch (Exception e) {
                                        // the setting is optional
                                    }
                                    int index = 0;
                                    // Resolves each entry to a key group and its certificate. The
                                    // alias is taken from the first of these that exists: the
                                    // entry's own name; its label, where the group found by label
                                    // supplies the certificate alias; the device's stored alias;
                                    // the device-type default. index advances only at the end of a
                                    // fully checked entry, and every failure returns. Leaving the
                                    // loop therefore means every entry has a certificate public
                                    // key.
                                    while (index < entries.length) {
                                        aliases[index] = entries[index].getBody().getName();
                                        int lookupSki = 0;
                                        if (aliases[index] != null && aliases[index].length() != 0) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[186]);
                                            aliasFound = 1;
                                        } else {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[49]);
                                            keyLabels[index] = entries[index].getBody().getLabel();
                                            if (keyLabels[index] == null) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[153]);
                                                if (useSki != null && useSki.equalsIgnoreCase(MESSAGE_KEYS[66])) {
                                                    lookupSki = 1;
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[169]);
                                                }
                                                try {
                                                    if (index == 0) {
                                                        // Entry 0 takes the device's keyAlias1 and every
                                                        // later entry takes keyAlias2. With three entries,
                                                        // both index 1 and index 2 get keyAlias2. A null
                                                        // stored alias falls back to the device-type default
                                                        // read above.
                                                        aliases[index] = defaultAlias;
                                                        aliases[index] = storedDevice.getKeyAlias1();
                                                        if (aliases[index] == null) {
                                                            aliases[index] = defaultAlias;
                                                        }
                                                    } else {
                                                        aliases[index] = backupAlias;
                                                        aliases[index] = storedDevice.getKeyAlias2();
                                                        if (aliases[index] == null) {
                                                            aliases[index] = backupAlias;
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                                }
                                            } else {
                                                try {
                                                    // Decoded with the charset named by
                                                    // MESSAGE_KEYS[88]. If that name is unsupported, the
                                                    // constructor throws and the platform default
                                                    // charset is used instead. Every byte-to-text
                                                    // conversion in this method uses the same fallback.
                                                    labels[index] = new String(keyLabels[index], MESSAGE_KEYS[88]);
                                                } catch (Exception e) {
                                                    labels[index] = new String(keyLabels[index]);
                                                }
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[82] + labels[index]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[186]);
                                                aliasFound = 1;
                                                try {
                                                    KeyGroup keyGroup;
                                                    // For the DS5K base family, the four-argument getKey
                                                    // also receives a KLMDevice. It is built from the
                                                    // wwn and serial of a fresh ByteReader parse of buf.
                                                    // Its wwn is the hex of the wwn bytes followed by
                                                    // the suffix decodeKeyLabel returns. Other families
                                                    // look up by alias, password and clientName alone.
                                                    // Every key group lookup in this method follows the
                                                    // same split.
                                                    if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                            == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                        KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                        byte[] lunWwn = lunRecord.getWwn();
                                                        byte[] lunSerial = lunRecord.getSerial();
                                                        String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                + new String(lunSerial, MESSAGE_KEYS[67]);
                                                        String serialNumber;
                                                        try {
                                                            serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                        } catch (Exception e) {
                                                            serialNumber = new String(lunSerial);
                                                        }
                                                        String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                        KLMDevice lunDevice = new KLMDevice();
                                                        lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                        lunDevice.setSerialNumber(serialNumber);
                                                        keyGroup = config.getKeyGroupManager().getKey(labels[index],
                                                                config.getPassword(), clientName, lunDevice);
                                                    } else {
                                                        keyGroup = config.getKeyGroupManager().getKey(labels[index],
                                                                config.getPassword(), clientName);
                                                    }
                                                    PrivateKey privateKey = null;
                                                    if (keyGroup != null) {
                                                        // The alias is replaced by the group's certificate
                                                        // alias. The later lookup and the drive entry
                                                        // therefore use that name rather than the label.
                                                        aliases[index] = keyGroup.getCertificateAlias();
                                                        debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[98], aliases[index]);
                                                        privateKey = (PrivateKey) keyGroup.getKey();
                                                    }
                                                    // privCount records that at least one entry maps to
                                                    // a private key. The check after the loop refuses
                                                    // the request with reason 49 if none did.
                                                    if (privateKey != null) {
                                                        privCount = 1;
                                                    }
                                                } catch (NoKeyToServeException e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                    return decodeRequest(buf, (byte) -18, (byte) 52);
                                                } catch (KeyStoreException e) {
                                                    aliases[index] = null;
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                                }
                                            }
                                        }
                                        byte[] typeCode = entries[index].getBody().getTypeCode();
                                        // Type code bytes 25,20 make the entry's label the subject
                                        // key identifier of its certificate. So does the SKI
                                        // option, for an entry with neither name nor label. The
                                        // X.509 extension form is tried first, and the SHA-1
                                        // public key form when the first returns null. Any label
                                        // found earlier is overwritten.
                                        if (typeCode[0] == 25 && typeCode[1] == 20 || lookupSki != 0) {
                                            String ski = null;
                                            try {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[202]);
                                                KeyGroup keyGroup;
                                                if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                        == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                    KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                    byte[] lunWwn = lunRecord.getWwn();
                                                    byte[] lunSerial = lunRecord.getSerial();
                                                    String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                            + new String(lunSerial, MESSAGE_KEYS[67]);
                                                    String serialNumber;
                                                    try {
                                                        serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                    } catch (Exception e) {
                                                        serialNumber = new String(lunSerial);
                                                    }
                                                    String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                    KLMDevice lunDevice = new KLMDevice();
                                                    lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                    lunDevice.setSerialNumber(serialNumber);
                                                    keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                            config.getPassword(), clientName, lunDevice);
                                                } else {
                                                    keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                            config.getPassword(), clientName);
                                                }
                                                ski = x509Extension.getSubjectKeyIdentifier(
                                                        (X509Certificate) keyGroup.getCertificate());
                                                if (ski == null) {
                                                    ski = pubKey.getSubjectKeyIdentifier(
                                                            (X509Certificate) keyGroup.getCertificate());
                                                }
                                            } catch (NoKeyToServeException e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                return decodeRequest(buf, (byte) -18, (byte) 52);
                                            } catch (KeyStoreException e) {
                                                e.printStackTrace();
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[115]);
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            } catch (Exception e) {
                                                // A null exception message is replaced by an empty
                                                // string before it is formatted into the audit text.
                                                String msg = e.getMessage();
                                                if (msg == null) {
                                                    msg = "";
                                                }
                                                recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[26],
                                                        new Object[] { msg }), (byte) 49);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[132] + e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[42]);
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            if (ski == null) {
                                                recordAuditEvent(messages.getString(MESSAGE_KEYS[145]), (byte) 49);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[115]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            try {
                                                // The SKI text is sent as bytes in the
                                                // MESSAGE_KEYS[88] charset, with the platform
                                                // default as the fallback.
                                                keyLabels[index] = ski.getBytes(MESSAGE_KEYS[88]);
                                            } catch (Exception e) {
                                                keyLabels[index] = ski.getBytes();
                                            }
                                        }
                                        try {
                                            // By this point every entry needs a non-empty alias.
                                            // An entry that still has none is refused with reason
                                            // 49.
                                            if (aliases[index] == null || aliases[index].length() == 0) {
                                                recordAuditEvent(messages.getString(MESSAGE_KEYS[194]), (byte) 49);
                                                if (debug.isOn(MESSAGE_KEYS[2])) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                    debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[105]);
                                                }
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            KeyGroup keyGroup;
                                            if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                    == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                byte[] lunWwn = lunRecord.getWwn();
                                                byte[] lunSerial = lunRecord.getSerial();
                                                String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                        + new String(lunSerial, MESSAGE_KEYS[67]);
                                                String serialNumber;
                                                try {
                                                    serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                } catch (Exception e) {
                                                    serialNumber = new String(lunSerial);
                                                }
                                                String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                KLMDevice lunDevice = new KLMDevice();
                                                lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                lunDevice.setSerialNumber(serialNumber);
                                                keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                        config.getPassword(), clientName, lunDevice);
                                            } else {
                                                keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                        config.getPassword(), clientName);
                                            }
                                            // A group must have a current backup and be eligible;
                                            // otherwise reason 53 names its alias. A null group
                                            // skips both tests and is refused below, because it
                                            // yields no certificate.
                                            if (keyGroup != null) {
                                                if (!isBackupCurrent(keyGroup)) {
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[170],
                                                            new Object[] { keyGroup.getAlias() }), (byte) 53);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 53));
                                                    return decodeRequest(buf, (byte) -18, (byte) 53);
                                                }
                                                if (!isKeyGroupEligible(keyGroup)) {
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[83],
                                                            new Object[] { keyGroup.getAlias() }), (byte) 53);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 53));
                                                    return decodeRequest(buf, (byte) -18, (byte) 53);
                                                }
                                            }
                                            // A group that holds a private key also counts, even
                                            // when its key was not read out above.
                                            if (keyGroup != null && privCount == 0 && keyGroup.hasPrivateKey()) {
                                                privCount = 1;
                                            }
                                            X509Certificate certificate = null;
                                            if (keyGroup != null) {
                                                certificate = (X509Certificate) keyGroup.getCertificate();
                                            }
                                            if (certificate == null) {
                                                recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[145],
                                                        new Object[] { aliases[index] }), (byte) 49);
                                                if (debug.isOn(MESSAGE_KEYS[2])) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                    debug.exit(MESSAGE_KEYS[2], className,
                                                            MESSAGE_KEYS[177] + aliases[index] + MESSAGE_KEYS[89]);
                                                }
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            if (!validateCertificate(certificate, aliases[index])) {
                                                recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[57],
                                                        new Object[] { aliases[index] }), (byte) 49);
                                                if (debug.isOn(MESSAGE_KEYS[2])) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                    debug.exit(MESSAGE_KEYS[2], className,
                                                            MESSAGE_KEYS[161] + aliases[index] + MESSAGE_KEYS[73]);
                                                }
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            // recordKeyHashes receives the whole array each time,
                                            // so entries not yet resolved are still null in it.
                                            publicKeys[index] = certificate.getPublicKey();
                                            recordKeyHashes(null, null, publicKeys, null);
                                            index++;
                                        } catch (NoKeyToServeException e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                            return decodeRequest(buf, (byte) -18, (byte) 52);
                                        } catch (KeyStoreException e) {
                                            publicKeys[index] = null;
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 49);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 49);
                                        }
                                    }
                                    // At least one entry must map to a private key; otherwise the
                                    // request is refused with reason 49.
                                    if (privCount == 0) {
                                        recordAuditEvent(messages.getString(MESSAGE_KEYS[209]), (byte) 49);
                                        if (debug.isOn(MESSAGE_KEYS[2])) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[122]);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        }
                                        return decodeRequest(buf, (byte) -18, (byte) 49);
                                    }
                                    // The algorithm option MESSAGE_KEYS[33] defaults to
                                    // MESSAGE_KEYS[138]. The value MESSAGE_KEYS[66], case ignored,
                                    // generates a MESSAGE_KEYS[43] key sent as key version 1.
                                    // Anything else generates a MESSAGE_KEYS[146] key sent as
                                    // version 2. Unwrapping elsewhere in this method uses the same
                                    // pairing: version 1 with MESSAGE_KEYS[43] and every other
                                    // version with MESSAGE_KEYS[146]. The two sides have to change
                                    // together.
                                    try {
                                        String algo = (String) config.getConfig().get(MESSAGE_KEYS[33]);
                                        if (algo == null) {
                                            algo = MESSAGE_KEYS[138];
                                        }
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[48] + algo);
                                        if (algo.equalsIgnoreCase(MESSAGE_KEYS[66])) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[152]);
                                            aesKey = cryptoHelper.generateKey(MESSAGE_KEYS[43]);
                                            recordKeyHashes(null, null, null, aesKey);
                                            keyVersion = 1;
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[65]);
                                        } else {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[168]);
                                            aesKey = cryptoHelper.generateKey(MESSAGE_KEYS[146]);
                                            recordKeyHashes(null, null, null, aesKey);
                                            keyVersion = 2;
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[81]);
                                            if (aesKey == null) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[185]);
                                            }
                                        }
                                    } catch (Exception e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[97] + e);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                    }
                                    try {
                                        // The new data key is wrapped for every certificate public
                                        // key, and wrappedKeys goes into the envelope together
                                        // with aliases and keyLabels. verifyKeys is checked again
                                        // after each stage of building the reply. A failure clears
                                        // hosts and is refused with reason 4.
                                        wrappedKeys = cryptoHelper.wrapKey(publicKeys, aesKey);
                                        if (!verifyKeys(primaryRsaKey, backupPublicKey, publicKeys, aesKey)) {
                                            hosts = null;
                                            recordAuditEvent(MESSAGE_KEYS[201], (byte) 4);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 4));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 4);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                    }
                                    // Transport key choice. With both keys from case 223, the
                                    // primary key is used unless some recipient key's size figure
                                    // exceeds 128, which switches to the backup key. With only one
                                    // of them, that one is used. If case 223 supplied neither,
                                    // transportKeys[0] stays null.
                                    if (primaryRsaKey != null && backupPublicKey != null) {
                                        int chooseKey = 1;
                                        for (int keyIndex = 0; keyIndex < entries.length; keyIndex++) {
                                            if ((((RSAKey) publicKeys[keyIndex]).getModulus().toByteArray().length + 7) / 8
                                                    > 128) {
                                                chooseKey = 0;
                                                break;
                                            }
                                        }
                                        if (chooseKey != 0) {
                                            transportKeys[0] = primaryRsaKey;
                                        } else {
                                            transportKeys[0] = backupPublicKey;
                                        }
                                    } else if (primaryRsaKey == null) {
                                        transportKeys[0] = backupPublicKey;
                                    } else {
                                        transportKeys[0] = primaryRsaKey;
                                    }
                                    // The asymmetric reply carries no nonce. Only the symmetric
                                    // branch sets nonce, from the key group.
                                    nonce = null;
                                } else {
                                    // a symmetric key is served
                                    try {
                                        // Exactly one entry selects a key by its type code. No
                                        // entries, or a null list, falls back to the device's
                                        // stored symmetric alias.
                                        if (entries != null && entries.length != 0) {
                                            if (entries.length == 1) {
                                                PayloadRecord body = entries[0].getBody();
                                                byte[] typeCode = entries[0].getBody().getTypeCode();
                                                // A single entry must have type code 25,48 or 25,49.
                                                // Any other code still passes through device
                                                // admission and storeDriveEntry, and is then refused
                                                // with reason 35 with the entry body in the audit
                                                // text.
                                                if ((typeCode[0] != 25 || typeCode[1] != 48)
                                                        && (typeCode[0] != 25 || typeCode[1] != 49)) {
                                                    // Unlike the other symmetric paths, the defaults
                                                    // here are taken with the flag false.
                                                    boolean symmetricEntry = false;
                                                    KLMDevice deviceEntry;
                                                    try {
                                                        deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                                    } catch (KLMException e) {
                                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                                    }
                                                    if (deviceEntry != null && deviceEntry.getDeviceType()
                                                            != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                        deviceType = deviceEntry.getDeviceType();
                                                        clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                                    } else {
                                                        clientName = deviceTypeName(symmetricEntry);
                                                        deviceType = deviceTypeOrdinal(symmetricEntry);
                                                    }
                                                    boolean pending = false;
                                                    String approval = km.getDeviceTypeAttribute(deviceTypeAttributeKey, deviceType);
                                                    if (approval != null && approval.equalsIgnoreCase("1")) {
                                                        pending = false;
                                                    } else if (approval != null && approval.equalsIgnoreCase("2")) {
                                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                                && deviceEntry.getDeviceType()
                                                                != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                            pending = false;
                                                        } else {
                                                            pending = true;
                                                        }
                                                    } else {
                                                        if (deviceEntry != null && deviceEntry.isPending()) {
                                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                                        }
                                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                                && deviceEntry.getDeviceType()
                                                                == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                                        }
                                                    }
                                                    if (!symmetricEntry && isKnownDevice() && aliasFound != 0) {
                                                        storeDriveEntry(challenge, LABEL_L, aliases, clientName, pending);
                                                    } else {
                                                        storeDriveEntry(challenge, LABEL_L, null, clientName, pending);
                                                    }
                                                    if (pending) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[75] + byteToHex((byte) 15));
                                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                        return decodeRequest(buf, (byte) -17, (byte) 1);
                                                    }
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[35],
                                                            new Object[] { body }), (byte) 35);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[139] + body);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 35));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 35);
                                                }
                                                symmetric = true;
                                                KLMDevice deviceEntry;
                                                try {
                                                    deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                                } catch (KLMException e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                                }
                                                if (deviceEntry != null && deviceEntry.getDeviceType()
                                                        != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                    deviceType = deviceEntry.getDeviceType();
                                                    clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                                } else {
                                                    clientName = deviceTypeName(symmetric);
                                                    deviceType = deviceTypeOrdinal(symmetric);
                                                }
                                                boolean pending = false;
                                                String approval = km.getDeviceTypeAttribute(deviceTypeAttributeKey, deviceType);
                                                if (approval != null && approval.equalsIgnoreCase("1")) {
                                                    pending = false;
                                                } else if (approval != null && approval.equalsIgnoreCase("2")) {
                                                    if (deviceEntry != null && !deviceEntry.isPending()
                                                            && deviceEntry.getDeviceType()
                                                            != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                        pending = false;
                                                    } else {
                                                        pending = true;
                                                    }
                                                } else {
                                                    if (deviceEntry != null && deviceEntry.isPending()) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                        return decodeRequest(buf, (byte) -17, (byte) 1);
                                                    }
                                                    if (deviceEntry != null && !deviceEntry.isPending()
                                                            && deviceEntry.getDeviceType()
                                                            == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                        return decodeRequest(buf, (byte) -17, (byte) 1);
                                                    }
                                                }
                                                if (!symmetric && isKnownDevice() && aliasFound != 0) {
                                                    storeDriveEntry(challenge, LABEL_L, aliases, clientName, pending);
                                                } else {
                                                    storeDriveEntry(challenge, LABEL_L, null, clientName, pending);
                                                }
                                                if (pending) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[75] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -17, (byte) 1);
                                                }
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[107]);
                                                keyAlias = entries[0].getBody().getName();
                                                // Type code 25,49 must not carry a key name; with
                                                // one, the request is refused with reason 35. Type
                                                // 25,48 may name its key.
                                                if (typeCode[1] == 49 && keyAlias != null) {
                                                    recordAuditEvent(messages.getString(MESSAGE_KEYS[18]), (byte) 35);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[124]);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 35));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 35);
                                                }
                                                KLMDevice storedDevice;
                                                try {
                                                    storedDevice = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                                } catch (KLMException e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                                }
                                                // With no named key, chooseDKI picks one by the
                                                // stored device type. When that stored type is -1 or
                                                // 0, it picks by the session's deviceType instead.
                                                if (keyAlias == null) {
                                                    if (storedDevice.getDeviceType() != -1
                                                            && storedDevice.getDeviceType() != 0) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[195] + storedDevice.getDeviceType());
                                                        keyAlias = ekmInfo.chooseDKI(storedDevice.getDeviceType()).getAlias();
                                                    } else {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[91] + requestDeviceType);
                                                        keyAlias = ekmInfo.chooseDKI(deviceType).getAlias();
                                                    }
                                                }
                                            }
                                        } else {
                                            symmetric = true;
                                            KLMDevice deviceEntry;
                                            try {
                                                deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                            } catch (KLMException e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            if (deviceEntry != null && deviceEntry.getDeviceType()
                                                    != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                deviceType = deviceEntry.getDeviceType();
                                                clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                            } else {
                                                clientName = deviceTypeName(symmetric);
                                                deviceType = deviceTypeOrdinal(symmetric);
                                            }
                                            boolean pending = false;
                                            String approval = km.getDeviceTypeAttribute(deviceTypeAttributeKey, deviceType);
                                            if (approval != null && approval.equalsIgnoreCase("1")) {
                                                pending = false;
                                            } else if (approval != null && approval.equalsIgnoreCase("2")) {
                                                if (deviceEntry != null && !deviceEntry.isPending()
                                                        && deviceEntry.getDeviceType()
                                                        != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                    pending = false;
                                                } else {
                                                    pending = true;
                                                }
                                            } else {
                                                if (deviceEntry != null && deviceEntry.isPending()) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -17, (byte) 1);
                                                }
                                                if (deviceEntry != null && !deviceEntry.isPending()
                                                        && deviceEntry.getDeviceType()
                                                        == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -17, (byte) 1);
                                                }
                                            }
                                            if (!symmetric && isKnownDevice() && aliasFound != 0) {
                                                storeDriveEntry(challenge, LABEL_L, aliases, clientName, pending);
                                            } else {
                                                storeDriveEntry(challenge, LABEL_L, null, clientName, pending);
                                            }
                                            if (pending) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[75] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -17, (byte) 1);
                                            }
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[179]);
                                            KLMDevice storedDevice;
                                            try {
                                                storedDevice = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                            } catch (KLMException e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            // The alias comes from the device's stored symmetric
                                            // alias, with chooseDKI as the fallback under the same
                                            // type rule as above.
                                            keyAlias = storedDevice.getSymAlias();
                                            if ((keyAlias == null || keyAlias.length() == 0) && keyAlias == null) {
                                                if (storedDevice.getDeviceType() != -1
                                                        && storedDevice.getDeviceType() != 0) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[195] + storedDevice.getDeviceType());
                                                    keyAlias = ekmInfo.chooseDKI(storedDevice.getDeviceType()).getAlias();
                                                } else {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[91] + requestDeviceType);
                                                    keyAlias = ekmInfo.chooseDKI(deviceType).getAlias();
                                                }
                                            }
                                        }
                                        // Serves a stored symmetric key. keyAlias must be set, and
                                        // the group must have a current backup and be eligible.
                                        // Its key must also have an algorithm that maps to a key
                                        // version below.
                                        if (symmetric) {
                                            if (keyAlias == null) {
                                                recordAuditEvent(messages.getString(MESSAGE_KEYS[50]), (byte) 49);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[154]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            KLMDevice deviceEntry;
                                            try {
                                                deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                            } catch (KLMException e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            KeyGroup keyGroup;
                                            try {
                                                // clientName is recomputed from the entry just read.
                                                // A type change since the admission check above is
                                                // therefore picked up here.
                                                if (deviceEntry.getDeviceType()
                                                        == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                    clientName = deviceTypeName(symmetric);
                                                } else {
                                                    clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                                }
                                                if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                        == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                    KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                    byte[] lunWwn = lunRecord.getWwn();
                                                    byte[] lunSerial = lunRecord.getSerial();
                                                    String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                            + new String(lunSerial, MESSAGE_KEYS[67]);
                                                    String serialNumber;
                                                    try {
                                                        serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                    } catch (Exception e) {
                                                        serialNumber = new String(lunSerial);
                                                    }
                                                    String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                    KLMDevice lunDevice = new KLMDevice();
                                                    lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                    lunDevice.setSerialNumber(serialNumber);
                                                    keyGroup = config.getKeyGroupManager().getKey(keyAlias,
                                                            config.getPassword(), clientName, lunDevice);
                                                } else {
                                                    keyGroup = config.getKeyGroupManager().getKey(keyAlias,
                                                            config.getPassword(), clientName);
                                                }
                                                if (keyGroup != null) {
                                                    if (!isBackupCurrent(keyGroup)) {
                                                        recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[170],
                                                                new Object[] { keyGroup.getAlias() }), (byte) 53);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 53));
                                                        return decodeRequest(buf, (byte) -18, (byte) 53);
                                                    }
                                                    if (!isKeyGroupEligible(keyGroup)) {
                                                        recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[83],
                                                                new Object[] { keyGroup.getAlias() }), (byte) 53);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 53));
                                                        return decodeRequest(buf, (byte) -18, (byte) 53);
                                                    }
                                                    // When the device has no symmetric alias,
                                                    // updateLastKeyServed is called with the value of
                                                    // the device-type attribute MESSAGE_KEYS[187]. When
                                                    // its stored alias differs, ignoring case, from the
                                                    // alias of the group being served, it is called with
                                                    // that stored alias. When the two match, nothing is
                                                    // written.
                                                    if (deviceEntry.getSymAlias() == null) {
                                                        String lastKeyAttribute = km.getDeviceTypeAttribute(MESSAGE_KEYS[187],
                                                                deviceEntry.getDeviceType());
                                                        config.getKeyGroupManager().updateLastKeyServed(lastKeyAttribute,
                                                                keyGroup.getAlias(), deviceEntry.getDeviceType());
                                                    } else if (!keyGroup.getAlias().equalsIgnoreCase(deviceEntry.getSymAlias())) {
                                                        config.getKeyGroupManager().updateLastKeyServed(deviceEntry.getSymAlias(),
                                                                keyGroup.getAlias(), deviceEntry.getDeviceType());
                                                    }
                                                    aesKey = (SecretKey) keyGroup.getKey();
                                                    recordKeyHashes(null, null, null, aesKey);
                                                }
                                            } catch (NoKeyToServeException e) {
                                                recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[99],
                                                        new Object[] { keyAlias }), (byte) 52);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[203]
                                                        + messages.getFormattedString(MESSAGE_KEYS[116], new Object[] { keyAlias })
                                                        + MESSAGE_KEYS[27] + byteToHex((byte) 52));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 52);
                                            }
                                            if (aesKey == null) {
                                                recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[99],
                                                        new Object[] { keyAlias }), (byte) 49);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[133] + keyAlias);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            // MESSAGE_KEYS[43] keys are sent as version 1 and
                                            // MESSAGE_KEYS[146] keys as version 2. Any other
                                            // algorithm is refused with reason 15, with the
                                            // algorithm name in the audit text.
                                            String algo = aesKey.getAlgorithm();
                                            if (algo.equals(MESSAGE_KEYS[43])) {
                                                keyVersion = 1;
                                            } else {
                                                if (!algo.equals(MESSAGE_KEYS[146])) {
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[58],
                                                            new Object[] { algo }), (byte) 15);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[162] + algo);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                                }
                                                keyVersion = 2;
                                            }
                                            // The group's nonce is stored as hex. It is decoded to
                                            // bytes for the envelope and re-encoded into
                                            // keyGroupName. keyAlias takes the group's own alias,
                                            // which may differ from the name that found it.
                                            String nonceHex = keyGroup.getNonce();
                                            nonce = RequestHandler.hexToBytes(nonceHex);
                                            keyGroupName = bytesToHex(nonce);
                                            keyAlias = keyGroup.getAlias();
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[74] + nonceHex + MESSAGE_KEYS[178] + keyGroupName
                                                    + MESSAGE_KEYS[90] + keyAlias);
                                        }
                                    } catch (NoKeyToServeException e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                        return decodeRequest(buf, (byte) -18, (byte) 52);
                                    } catch (Exception e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[13], e);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                    }
                                    // A symmetric reply carries no per-recipient wraps, labels or
                                    // aliases, and its transport key is always backupPublicKey.
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[106]);
                                    transportKeys[0] = backupPublicKey;
                                    keyLabels = null;
                                    wrappedKeys = null;
                                    aliases = null;
                                }
                                // The data key is wrapped once more under the transport key, and
                                // only transportWrapped[0] goes into the envelope.
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[131]);
                                byte[][] transportWrapped;
                                try {
                                    transportWrapped = cryptoHelper.wrapKey(transportKeys, aesKey);
                                    if (!verifyKeys(primaryRsaKey, backupPublicKey, publicKeys, aesKey)) {
                                        hosts = null;
                                        recordAuditEvent(MESSAGE_KEYS[201], (byte) 4);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 4));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 4);
                                    }
                                } catch (Exception e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                                // The digest uses the algorithm named by MESSAGE_KEYS[41], covers
                                // the whole encoded transport public key, and is sent next to the
                                // wrapped key.
                                byte[] keyDigest;
                                try {
                                    byte[] encoded = transportKeys[0].getEncoded();
                                    keyDigest = cryptoHelper.digest(MESSAGE_KEYS[41], encoded, 0, encoded.length);
                                } catch (Exception e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[144]);
                                try {
                                    // The byte -32 and mode 0 are used for KeyHeader and
                                    // MessageParser replies. Import replies use -31 and
                                    // the request's import mode instead.
                                    envelope = new KeyEnvelope(requestRecord, device, context, (byte) -32, aliases,
                                            keyLabels, wrappedKeys, null, (byte) 0, nonce, keyVersion,
                                            transportWrapped[0], keyDigest, payload, cryptoHelper);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, envelope.getPayload());
                                    if (!verifyKeys(primaryRsaKey, backupPublicKey, publicKeys, aesKey)) {
                                        hosts = null;
                                        recordAuditEvent(MESSAGE_KEYS[201], (byte) 4);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 4));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 4);
                                    }
                                    hosts = null;
                                } catch (KLMException e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                                // Records the aliases resolved by this request on the drive entry.
                                // Symmetric replies and unknown devices leave the entry unchanged.
                                if (!symmetric && isKnownDevice() && aliasFound != 0) {
                                    storeDriveEntry(challenge, LABEL_L, aliases);
                                }
                                // A failure to record the device audit is only traced, and the
                                // reply is sent regardless.
                                try {
                                    Properties properties = buildProperties(symmetric);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[55] + properties);
                                    km.createDeviceAudit(properties);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[159]);
                                } catch (Exception e) {
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[71]);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                }
                            } else {
                                if (!(message instanceof MessageParser)) {
                                    // Key import request. An empty entry list gets reason 48
                                    // before the mode is checked. Modes 2 and 3 only recover the
                                    // data key and rewrap it for the transport key. Modes 0 and 1
                                    // also resolve recipient certificates and rewrap the key for
                                    // each one. Any other mode gets reason 35.
                                    if (message instanceof MessageEnvelope) {
                                        MessageEnvelope request = (MessageEnvelope) message;
                                        WrappedKeyBlob[] entries = request.getBody().getEntries();
                                        KeyBlock keyBlock = request.getKeyBlock();
                                        if (entries.length == 0) {
                                            recordAuditEvent(messages.getString(MESSAGE_KEYS[70]), (byte) 48);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 48));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 48);
                                        }
                                        aliases = new String[entries.length];
                                        String[] labels = new String[entries.length];
                                        byte[][] keyLabels = new byte[entries.length][];
                                        byte importMode = request.getMode();
                                        PublicKey[] publicKeys = new PublicKey[entries.length];
                                        // Cleared so that a key left over from an earlier request
                                        // in the session cannot pass the null check after the
                                        // loop.
                                        aesKey = null;
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[173]);
                                        if (importMode != 0 && importMode != 1) {
                                            if (importMode != 2 && importMode != 3) {
                                                recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[21],
                                                        new Object[] { Byte.valueOf(importMode) }), (byte) 35);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 35));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[127] + importMode);
                                                return decodeRequest(buf, (byte) -18, (byte) 35);
                                            }
                                            if (debug.isOn(MESSAGE_KEYS[2])) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[190]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, new byte[] { importMode });
                                            }
                                            SKIDefinitionFactory.newX509ExtensionSKIDefinition();
                                            SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
                                            WrappedKeyBlob[] wrappingEntries = keyBlock.getEntries();
                                            int wrapIndex = 0;
                                            // Tries the wrapping entries in order and stops at the
                                            // first usable one. An entry with no name and no label
                                            // supplies its own secret key as is. An entry with no
                                            // name but a label has its label text used as an SKI,
                                            // tried first as the X.509 extension SKI and then as
                                            // the SHA-1 public key SKI. An entry with a name takes
                                            // the private key of the key group of that name.
                                            // Lookup errors other than NoKeyToServeException are
                                            // only traced, and the next entry is tried. An unwrap
                                            // failure ends the request with reason 49.
                                            while (wrapIndex < wrappingEntries.length) {
                                                PrivateKey privateKey = null;
                                                String wrapAlias = wrappingEntries[wrapIndex].getHeader().getName();
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[205] + wrapAlias);
                                                if (wrapAlias == null) {
                                                    byte[] skiBytes = wrappingEntries[wrapIndex].getHeader().getLabel();
                                                    if (skiBytes == null) {
                                                        aesKey = wrappingEntries[wrapIndex].getHeader().getSecretKey();
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[29]);
                                                        break;
                                                    }
                                                    String ski;
                                                    try {
                                                        ski = new String(skiBytes, MESSAGE_KEYS[88]);
                                                    } catch (Exception e) {
                                                        ski = new String(skiBytes);
                                                    }
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[118] + ski);
                                                    try {
                                                        KLMKey skiQuery = new KLMKey();
                                                        skiQuery.setX509ExtSKI(ski);
                                                        privateKey = (PrivateKey) APIUtil.getDataStore()
                                                                .getKeyMaterialBySKI(skiQuery).getKeyMaterial();
                                                        if (privateKey == null) {
                                                            skiQuery.setX509ExtSKI(null);
                                                            skiQuery.setSha1PubKeySKI(ski);
                                                            privateKey = (PrivateKey) APIUtil.getDataStore()
                                                                    .getKeyMaterialBySKI(skiQuery).getKeyMaterial();
                                                        }
                                                    } catch (Exception e) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    }
                                                } else {
                                                    try {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[197]);
                                                        // This branch looks the device up by challenge, the
                                                        // serial saved in case 255, not by this request's
                                                        // serial. It updates clientName and deviceType from
                                                        // that entry.
                                                        KLMDevice deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(challenge,
                                                                null);
                                                        if (deviceEntry != null && deviceEntry.getDeviceType()
                                                                != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                            deviceType = deviceEntry.getDeviceType();
                                                            clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                                        } else {
                                                            clientName = deviceTypeName(false);
                                                            deviceType = deviceTypeOrdinal(false);
                                                        }
                                                        KeyGroup keyGroup;
                                                        if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                                == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                            KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                            byte[] lunWwn = lunRecord.getWwn();
                                                            byte[] lunSerial = lunRecord.getSerial();
                                                            String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                    + new String(lunSerial, MESSAGE_KEYS[67]);
                                                            String serialNumber;
                                                            try {
                                                                serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                            } catch (Exception e) {
                                                                serialNumber = new String(lunSerial);
                                                            }
                                                            String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                            KLMDevice lunDevice = new KLMDevice();
                                                            lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                            lunDevice.setSerialNumber(serialNumber);
                                                            keyGroup = config.getKeyGroupManager().getKey(wrapAlias,
                                                                    config.getPassword(), clientName, lunDevice);
                                                        } else {
                                                            keyGroup = config.getKeyGroupManager().getKey(wrapAlias,
                                                                    config.getPassword(), clientName);
                                                        }
                                                        if (keyGroup != null) {
                                                            privateKey = (PrivateKey) keyGroup.getKey();
                                                        }
                                                    } catch (NoKeyToServeException e) {
                                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                        return decodeRequest(buf, (byte) -18, (byte) 52);
                                                    } catch (Exception e) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    }
                                                }
                                                if (privateKey == null) {
                                                    wrapIndex++;
                                                    continue;
                                                }
                                                try {
                                                    // Key version 1 unwraps to a MESSAGE_KEYS[43] key,
                                                    // and every other version to a MESSAGE_KEYS[146]
                                                    // key.
                                                    if (wrappingEntries[wrapIndex].getHeader().getKeyVersion() == 1) {
                                                        aesKey = cryptoHelper.unwrapKey(
                                                                wrappingEntries[wrapIndex].getHeader().getWrappedKey(),
                                                                privateKey, MESSAGE_KEYS[43]);
                                                    } else {
                                                        aesKey = cryptoHelper.unwrapKey(
                                                                wrappingEntries[wrapIndex].getHeader().getWrappedKey(),
                                                                privateKey, MESSAGE_KEYS[146]);
                                                    }
                                                } catch (Exception e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 49);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 49);
                                                }
                                                break;
                                            }
                                            // No entry yielded a key, which also covers an empty
                                            // wrapping list; the request gets reason 15.
                                            if (aesKey == null) {
                                                recordAuditEvent(messages.getString(MESSAGE_KEYS[148]), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[61]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            RSAPublicKey[] transportKeys = new RSAPublicKey[1];
                                            // Reaching this point means the loop above recovered a
                                            // key, so wrappingEntries[0] exists. When both
                                            // transport keys are present, the first entry's key
                                            // version picks between them: 1 selects primaryRsaKey
                                            // and anything else selects backupPublicKey. This
                                            // holds even when a later entry supplied the key.
                                            if (primaryRsaKey != null && backupPublicKey != null) {
                                                if (wrappingEntries[0].getHeader().getKeyVersion() == 1) {
                                                    transportKeys[0] = primaryRsaKey;
                                                } else {
                                                    transportKeys[0] = backupPublicKey;
                                                }
                                            } else if (primaryRsaKey == null) {
                                                transportKeys[0] = backupPublicKey;
                                            } else {
                                                transportKeys[0] = primaryRsaKey;
                                            }
                                            byte[][] transportWrapped;
                                            try {
                                                transportWrapped = cryptoHelper.wrapKey(transportKeys, aesKey);
                                            } catch (Exception e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            byte[] keyDigest;
                                            try {
                                                byte[] encoded = transportKeys[0].getEncoded();
                                                keyDigest = cryptoHelper.digest(MESSAGE_KEYS[41], encoded, 0, encoded.length);
                                            } catch (Exception e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[110]);
                                            try {
                                                // Modes 2 and 3 send back the request's key block
                                                // and mode with no recipient lists. The key version
                                                // is the first wrapping entry's.
                                                envelope = new KeyEnvelope(requestRecord, device, context, (byte) -31,
                                                        (String[]) null, (byte[][]) null, (byte[][]) null, keyBlock,
                                                        importMode, (byte[]) null,
                                                        wrappingEntries[0].getHeader().getKeyVersion(),
                                                        transportWrapped[0], keyDigest, payload, cryptoHelper);
                                                if (debug.isOn(MESSAGE_KEYS[2])) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[181]);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, envelope.getPayload());
                                                }
                                            } catch (KLMException e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            // Both outcomes leave with break envelopeBuilt, so the
                                            // reply is sent even when the device audit fails.
                                            try {
                                                Properties properties = buildProperties(false);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[55] + properties);
                                                km.createDeviceAudit(properties);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[159]);
                                                break envelopeBuilt;
                                            } catch (Exception e) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[71]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                break envelopeBuilt;
                                            }
                                        }
                                        // Modes 0 and 1 pass through the same admission policy as
                                        // key requests, storing the drive entry with LABEL_N.
                                        KLMDevice deviceEntry;
                                        try {
                                            deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                        } catch (KLMException e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                        if (deviceEntry != null && deviceEntry.getDeviceType()
                                                != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            deviceType = deviceEntry.getDeviceType();
                                            clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                        } else {
                                            clientName = deviceTypeName(false);
                                            deviceType = deviceTypeOrdinal(false);
                                        }
                                        boolean pending = false;
                                        String approval = km.getDeviceTypeAttribute(deviceTypeAttributeKey, deviceType);
                                        if (approval != null && approval.equalsIgnoreCase("1")) {
                                            pending = false;
                                        } else if (approval != null && approval.equalsIgnoreCase("2")) {
                                            if (deviceEntry != null && !deviceEntry.isPending()
                                                    && deviceEntry.getDeviceType()
                                                    != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                pending = false;
                                            } else {
                                                pending = true;
                                            }
                                        } else {
                                            if (deviceEntry != null && deviceEntry.isPending()) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -17, (byte) 1);
                                            }
                                            if (deviceEntry != null && !deviceEntry.isPending()
                                                    && deviceEntry.getDeviceType()
                                                    == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -17, (byte) 1);
                                            }
                                        }
                                        if (aliasFound != 0 && isKnownDevice()) {
                                            storeDriveEntry(challenge, LABEL_N, aliases, clientName, pending);
                                        } else {
                                            storeDriveEntry(challenge, LABEL_N, null, clientName, pending);
                                        }
                                        if (pending) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[75] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                        }
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[190]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, new byte[] { importMode });
                                        // Default aliases come from one of three places. A stored
                                        // entry of known type uses its own type's attributes.
                                        // Otherwise a request recognised as DS8K uses the DS8K
                                        // attributes, and any other request the TS3592 ones.
                                        String backupAlias = null;
                                        KLMDevice storedDevice;
                                        String defaultAlias;
                                        try {
                                            storedDevice = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                            if (storedDevice.getDeviceType()
                                                    != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                                defaultAlias = km.getDeviceTypeAttribute(logPrefix, storedDevice.getDeviceType());
                                                backupAlias = km.getDeviceTypeAttribute(logSuffix, storedDevice.getDeviceType());
                                            } else if (requestDeviceType == KLMDeviceType.DefaultDeviceType.DS8K.ordinal()) {
                                                defaultAlias = km.getDeviceTypeAttribute(logPrefix,
                                                        KLMDeviceType.DefaultDeviceType.DS8K.ordinal());
                                                backupAlias = km.getDeviceTypeAttribute(logSuffix,
                                                        KLMDeviceType.DefaultDeviceType.DS8K.ordinal());
                                            } else {
                                                defaultAlias = km.getDeviceTypeAttribute(logPrefix,
                                                        KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
                                                backupAlias = km.getDeviceTypeAttribute(logSuffix,
                                                        KLMDeviceType.DefaultDeviceType.TS3592.ordinal());
                                            }
                                        } catch (KLMException e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                        SKIDefinition x509Extension = SKIDefinitionFactory.newX509ExtensionSKIDefinition();
                                        SKIDefinition pubKey = SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
                                        int privCount = 0;
                                        String useSki = null;
                                        try {
                                            useSki = (String) config.getConfig().get(MESSAGE_KEYS[123]);
                                        } catch (Exception e) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e.toString());
                                        }
                                        int index = 0;
                                        // Same resolution as in the KeyHeader branch, with one
                                        // difference: only a null name triggers the label and
                                        // default lookups. An empty name is kept here and then
                                        // refused with reason 49 further down.
                                        while (index < entries.length) {
                                            aliases[index] = entries[index].getBody().getName();
                                            int lookupSki = 0;
                                            if (aliases[index] == null) {
                                                keyLabels[index] = entries[index].getBody().getLabel();
                                                if (keyLabels[index] == null) {
                                                    if (useSki != null && useSki.equalsIgnoreCase(MESSAGE_KEYS[66])) {
                                                        lookupSki = 1;
                                                    }
                                                    try {
                                                        if (index == 0) {
                                                            aliases[index] = defaultAlias;
                                                            aliases[index] = storedDevice.getKeyAlias1();
                                                            if (aliases[index] == null) {
                                                                aliases[index] = defaultAlias;
                                                            }
                                                        } else {
                                                            aliases[index] = backupAlias;
                                                            aliases[index] = storedDevice.getKeyAlias2();
                                                            if (aliases[index] == null) {
                                                                aliases[index] = backupAlias;
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                                    }
                                                } else {
                                                    try {
                                                        labels[index] = new String(keyLabels[index], MESSAGE_KEYS[88]);
                                                    } catch (Exception e) {
                                                        labels[index] = new String(keyLabels[index]);
                                                    }
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[186]);
                                                    aliasFound = 1;
                                                    try {
                                                        KeyGroup keyGroup;
                                                        if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                                == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                            KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                            byte[] lunWwn = lunRecord.getWwn();
                                                            byte[] lunSerial = lunRecord.getSerial();
                                                            String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                    + new String(lunSerial, MESSAGE_KEYS[67]);
                                                            String serialNumber;
                                                            try {
                                                                serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                            } catch (Exception e) {
                                                                serialNumber = new String(lunSerial);
                                                            }
                                                            String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                            KLMDevice lunDevice = new KLMDevice();
                                                            lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                            lunDevice.setSerialNumber(serialNumber);
                                                            keyGroup = config.getKeyGroupManager().getKey(labels[index],
                                                                    config.getPassword(), clientName, lunDevice);
                                                        } else {
                                                            keyGroup = config.getKeyGroupManager().getKey(labels[index],
                                                                    config.getPassword(), clientName);
                                                        }
                                                        PrivateKey privateKey = null;
                                                        if (keyGroup != null) {
                                                            aliases[index] = keyGroup.getCertificateAlias();
                                                            debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[98], aliases[index]);
                                                            privateKey = (PrivateKey) keyGroup.getKey();
                                                        }
                                                        if (privateKey != null) {
                                                            privCount = 1;
                                                        }
                                                    } catch (NoKeyToServeException e) {
                                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                        return decodeRequest(buf, (byte) -18, (byte) 52);
                                                    } catch (KeyStoreException e) {
                                                        aliases[index] = null;
                                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                                    }
                                                }
                                            } else {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[186]);
                                                aliasFound = 1;
                                            }
                                            byte[] typeCode = entries[index].getBody().getTypeCode();
                                            if (typeCode[0] == 25 && typeCode[1] == 20 || lookupSki != 0) {
                                                String ski = null;
                                                try {
                                                    KeyGroup keyGroup;
                                                    if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                            == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                        KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                        byte[] lunWwn = lunRecord.getWwn();
                                                        byte[] lunSerial = lunRecord.getSerial();
                                                        String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                + new String(lunSerial, MESSAGE_KEYS[67]);
                                                        String serialNumber;
                                                        try {
                                                            serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                        } catch (Exception e) {
                                                            serialNumber = new String(lunSerial);
                                                        }
                                                        String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                        KLMDevice lunDevice = new KLMDevice();
                                                        lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                        lunDevice.setSerialNumber(serialNumber);
                                                        keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                                config.getPassword(), clientName, lunDevice);
                                                    } else {
                                                        keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                                config.getPassword(), clientName);
                                                    }
                                                    // A missing group leaves ski null. The request is
                                                    // then refused with reason 15 here, not 49 as in the
                                                    // KeyHeader branch.
                                                    if (keyGroup != null) {
                                                        ski = x509Extension.getSubjectKeyIdentifier(
                                                                (X509Certificate) keyGroup.getCertificate());
                                                        if (ski == null) {
                                                            ski = pubKey.getSubjectKeyIdentifier(
                                                                    (X509Certificate) keyGroup.getCertificate());
                                                        }
                                                    }
                                                } catch (NoKeyToServeException e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                    return decodeRequest(buf, (byte) -18, (byte) 52);
                                                } catch (KeyStoreException e) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[115]);
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                }
                                                if (ski == null) {
                                                    recordAuditEvent(messages.getString(MESSAGE_KEYS[145]), (byte) 15);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[115]);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                                }
                                                try {
                                                    keyLabels[index] = ski.getBytes(MESSAGE_KEYS[88]);
                                                } catch (Exception e) {
                                                    keyLabels[index] = ski.getBytes();
                                                }
                                            }
                                            try {
                                                if (aliases[index] == null || aliases[index].length() == 0) {
                                                    recordAuditEvent(messages.getString(MESSAGE_KEYS[194]), (byte) 49);
                                                    if (debug.isOn(MESSAGE_KEYS[2])) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                        debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[105]);
                                                    }
                                                    return decodeRequest(buf, (byte) -18, (byte) 49);
                                                }
                                                KeyGroup keyGroup;
                                                if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                        == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                    KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                    byte[] lunWwn = lunRecord.getWwn();
                                                    byte[] lunSerial = lunRecord.getSerial();
                                                    String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                            + new String(lunSerial, MESSAGE_KEYS[67]);
                                                    String serialNumber;
                                                    try {
                                                        serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                    } catch (Exception e) {
                                                        serialNumber = new String(lunSerial);
                                                    }
                                                    String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                    KLMDevice lunDevice = new KLMDevice();
                                                    lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                    lunDevice.setSerialNumber(serialNumber);
                                                    keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                            config.getPassword(), clientName, lunDevice);
                                                } else {
                                                    keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                            config.getPassword(), clientName);
                                                }
                                                if (keyGroup != null && !isBackupCurrent(keyGroup)) {
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[170],
                                                            new Object[] { keyGroup.getAlias() }), (byte) 53);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 53));
                                                    return decodeRequest(buf, (byte) -18, (byte) 53);
                                                }
                                                if (keyGroup != null && !isKeyGroupEligible(keyGroup)) {
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[83],
                                                            new Object[] { keyGroup.getAlias() }), (byte) 53);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 53));
                                                    return decodeRequest(buf, (byte) -18, (byte) 53);
                                                }
                                                if (keyGroup != null && privCount == 0 && keyGroup.hasPrivateKey()) {
                                                    privCount = 1;
                                                }
                                                X509Certificate certificate = null;
                                                if (keyGroup != null) {
                                                    certificate = (X509Certificate) keyGroup.getCertificate();
                                                }
                                                if (certificate == null) {
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[26],
                                                            new Object[] { aliases[index] }), (byte) 49);
                                                    if (debug.isOn(MESSAGE_KEYS[2])) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                        debug.exit(MESSAGE_KEYS[2], className,
                                                                MESSAGE_KEYS[177] + aliases[index] + MESSAGE_KEYS[89]);
                                                    }
                                                    return decodeRequest(buf, (byte) -18, (byte) 49);
                                                }
                                                if (!validateCertificate(certificate, aliases[index])) {
                                                    recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[57],
                                                            new Object[] { aliases[index] }), (byte) 49);
                                                    if (debug.isOn(MESSAGE_KEYS[2])) {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                        debug.exit(MESSAGE_KEYS[2], className,
                                                                MESSAGE_KEYS[161] + aliases[index] + MESSAGE_KEYS[73]);
                                                    }
                                                    return decodeRequest(buf, (byte) -18, (byte) 49);
                                                }
                                                publicKeys[index] = certificate.getPublicKey();
                                                recordKeyHashes(null, null, publicKeys, null);
                                                index++;
                                            } catch (NoKeyToServeException e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                return decodeRequest(buf, (byte) -18, (byte) 52);
                                            } catch (KeyStoreException e) {
                                                publicKeys[index] = null;
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 49);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                        }
                                        if (privCount == 0) {
                                            recordAuditEvent(messages.getString(MESSAGE_KEYS[209]), (byte) 49);
                                            if (debug.isOn(MESSAGE_KEYS[2])) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[122]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            }
                                            return decodeRequest(buf, (byte) -18, (byte) 49);
                                        }
                                        // Recovers the imported data key. This loop matches the
                                        // one for modes 2 and 3, with one addition. For a
                                        // label-only entry, a key group named by the SKI text,
                                        // when found, replaces the key found in the SKI store.
                                        WrappedKeyBlob[] wrappingEntries = keyBlock.getEntries();
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[102]);
                                        int wrapIndex = 0;
                                        while (wrapIndex < wrappingEntries.length) {
                                            PrivateKey privateKey = null;
                                            String wrapAlias = wrappingEntries[wrapIndex].getHeader().getName();
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[205] + wrapAlias);
                                            if (wrapAlias == null) {
                                                byte[] skiBytes = wrappingEntries[wrapIndex].getHeader().getLabel();
                                                if (skiBytes == null) {
                                                    aesKey = wrappingEntries[wrapIndex].getHeader().getSecretKey();
                                                    recordKeyHashes(null, null, null, aesKey);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[29]);
                                                    break;
                                                }
                                                String ski;
                                                try {
                                                    ski = new String(skiBytes, MESSAGE_KEYS[88]);
                                                } catch (Exception e) {
                                                    ski = new String(skiBytes);
                                                }
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[118] + ski);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[134]);
                                                try {
                                                    KLMKey skiQuery = new KLMKey();
                                                    skiQuery.setX509ExtSKI(ski);
                                                    privateKey = (PrivateKey) APIUtil.getDataStore()
                                                            .getKeyMaterialBySKI(skiQuery).getKeyMaterial();
                                                    if (privateKey == null) {
                                                        skiQuery.setSha1PubKeySKI(ski);
                                                        skiQuery.setX509ExtSKI(null);
                                                        privateKey = (PrivateKey) APIUtil.getDataStore()
                                                                .getKeyMaterialBySKI(skiQuery).getKeyMaterial();
                                                    }
                                                    KeyGroup keyGroup;
                                                    if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                            == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                        KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                        byte[] lunWwn = lunRecord.getWwn();
                                                        byte[] lunSerial = lunRecord.getSerial();
                                                        String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                + new String(lunSerial, MESSAGE_KEYS[67]);
                                                        String serialNumber;
                                                        try {
                                                            serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                        } catch (Exception e) {
                                                            serialNumber = new String(lunSerial);
                                                        }
                                                        String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                        KLMDevice lunDevice = new KLMDevice();
                                                        lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                        lunDevice.setSerialNumber(serialNumber);
                                                        keyGroup = config.getKeyGroupManager().getKey(ski,
                                                                config.getPassword(), clientName, lunDevice);
                                                    } else {
                                                        keyGroup = config.getKeyGroupManager().getKey(ski,
                                                                config.getPassword(), clientName);
                                                    }
                                                    if (keyGroup != null) {
                                                        privateKey = (PrivateKey) keyGroup.getKey();
                                                    }
                                                } catch (NoKeyToServeException e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                    return decodeRequest(buf, (byte) -18, (byte) 52);
                                                } catch (Exception e) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                }
                                            } else {
                                                try {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[44]);
                                                    KeyGroup keyGroup;
                                                    if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                            == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                        KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                        byte[] lunWwn = lunRecord.getWwn();
                                                        byte[] lunSerial = lunRecord.getSerial();
                                                        String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                + new String(lunSerial, MESSAGE_KEYS[67]);
                                                        String serialNumber;
                                                        try {
                                                            serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                        } catch (Exception e) {
                                                            serialNumber = new String(lunSerial);
                                                        }
                                                        String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                        KLMDevice lunDevice = new KLMDevice();
                                                        lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                        lunDevice.setSerialNumber(serialNumber);
                                                        keyGroup = config.getKeyGroupManager().getKey(wrapAlias,
                                                                config.getPassword(), clientName, lunDevice);
                                                    } else {
                                                        keyGroup = config.getKeyGroupManager().getKey(wrapAlias,
                                                                config.getPassword(), clientName);
                                                    }
                                                    if (keyGroup != null) {
                                                        privateKey = (PrivateKey) keyGroup.getKey();
                                                    }
                                                } catch (NoKeyToServeException e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                    return decodeRequest(buf, (byte) -18, (byte) 52);
                                                } catch (Exception e) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                }
                                            }
                                            if (privateKey == null) {
                                                wrapIndex++;
                                                continue;
                                            }
                                            try {
                                                if (wrappingEntries[wrapIndex].getHeader().getKeyVersion() == 1) {
                                                    aesKey = cryptoHelper.unwrapKey(
                                                            wrappingEntries[wrapIndex].getHeader().getWrappedKey(),
                                                            privateKey, MESSAGE_KEYS[43]);
                                                } else {
                                                    aesKey = cryptoHelper.unwrapKey(
                                                            wrappingEntries[wrapIndex].getHeader().getWrappedKey(),
                                                            privateKey, MESSAGE_KEYS[146]);
                                                }
                                                recordKeyHashes(null, null, null, aesKey);
                                            } catch (Exception e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 49);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 49);
                                            }
                                            break;
                                        }
                                        if (aesKey == null) {
                                            recordAuditEvent(messages.getString(MESSAGE_KEYS[148]), (byte) 15);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[61]);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                        byte[][] wrappedKeys;
                                        try {
                                            // The recovered key is rewrapped under each recipient
                                            // public key resolved above.
                                            wrappedKeys = cryptoHelper.wrapKey(publicKeys, aesKey);
                                            if (!verifyKeys(primaryRsaKey, backupPublicKey, publicKeys, aesKey)) {
                                                hosts = null;
                                                recordAuditEvent(MESSAGE_KEYS[201], (byte) 4);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 4));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 4);
                                            }
                                        } catch (Exception e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                        RSAPublicKey[] transportKeys = new RSAPublicKey[1];
                                        if (primaryRsaKey != null && backupPublicKey != null) {
                                            int chooseKey = 1;
                                            for (int keyIndex = 0; keyIndex < entries.length; keyIndex++) {
                                                if ((((RSAKey) publicKeys[keyIndex]).getModulus().toByteArray().length + 7) / 8
                                                        > 128) {
                                                    chooseKey = 0;
                                                    break;
                                                }
                                            }
                                            if (chooseKey != 0) {
                                                transportKeys[0] = primaryRsaKey;
                                            } else {
                                                transportKeys[0] = backupPublicKey;
                                            }
                                        } else if (primaryRsaKey == null) {
                                            transportKeys[0] = backupPublicKey;
                                        } else {
                                            transportKeys[0] = primaryRsaKey;
                                        }
                                        byte[][] transportWrapped;
                                        try {
                                            transportWrapped = cryptoHelper.wrapKey(transportKeys, aesKey);
                                            if (!verifyKeys(primaryRsaKey, backupPublicKey, publicKeys, aesKey)) {
                                                hosts = null;
                                                recordAuditEvent(MESSAGE_KEYS[201], (byte) 4);
                                                debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[164],
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 4));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 4);
                                            }
                                        } catch (Exception e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                        byte[] keyDigest;
                                        try {
                                            byte[] encoded = transportKeys[0].getEncoded();
                                            keyDigest = cryptoHelper.digest(MESSAGE_KEYS[41], encoded, 0, encoded.length);
                                        } catch (Exception e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                            debug.exit(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[77]);
                                        try {
                                            envelope = new KeyEnvelope(requestRecord, device, context, (byte) -31, aliases,
                                                    keyLabels, wrappedKeys, keyBlock, importMode, (byte[]) null,
                                                    wrappingEntries[0].getHeader().getKeyVersion(), transportWrapped[0],
                                                    keyDigest, payload, cryptoHelper);
                                            if (debug.isOn(MESSAGE_KEYS[2])) {
                                                debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[1], MESSAGE_KEYS[181]);
                                                debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[1], envelope.getPayload());
                                            }
                                            // On this failure the branch breaks out of the switch,
                                            // and the reply is returned through switchResult.
                                            if (!verifyKeys(primaryRsaKey, backupPublicKey, publicKeys, aesKey)) {
                                                hosts = null;
                                                recordAuditEvent(MESSAGE_KEYS[72], (byte) 4);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[93] + byteToHex((byte) 4));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                switchResult = decodeRequest(buf, (byte) -18, (byte) 4);
                                                break;
                                            }
                                        } catch (KLMException e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                        // Stores the drive entry again, now with the aliases
                                        // resolved by this request when any were found for a known
                                        // device.
                                        if (aliasFound != 0 && isKnownDevice()) {
                                            storeDriveEntry(challenge, LABEL_N, aliases, clientName, pending);
                                        }
                                        try {
                                            Properties properties = buildProperties(false);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[55] + properties);
                                            km.createDeviceAudit(properties);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[159]);
                                            break envelopeBuilt;
                                        } catch (Exception e) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[71]);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            break envelopeBuilt;
                                        }
                                    }
                                    // A message that is none of KeyHeader, MessageEnvelope or
                                    // MessageParser is refused with reason 44.
                                    recordAuditEvent(messages.getString(MESSAGE_KEYS[175]), (byte) 44);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[38]);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 44));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 44);
                                }
                                // A request that names its key material directly. With entries,
                                // the data key is recovered from them; with none, the key
                                // identifier names a stored symmetric key.
                                MessageParser request = (MessageParser) message;
                                WrappedKeyBlob[] entries = request.getBody().getEntries();
                                byte[] keyId = request.getBody().getKeyIdentifier().getValue();
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[192]);
                                RSAPublicKey[] transportKeys = new RSAPublicKey[1];
                                int keyVersion = 0;
                                byte[][] wrappedKeys;
                                byte[][] keyLabels;
                                boolean symmetric;
                                if (entries.length != 0) {
                                    aliases = new String[entries.length];
                                    wrappedKeys = new byte[entries.length][];
                                    Key[] keyMaterial = new Key[entries.length];
                                    keyLabels = new byte[entries.length][];
                                    symmetric = false;
                                    KLMDevice deviceEntry;
                                    try {
                                        deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                    } catch (KLMException e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                    }
                                    if (deviceEntry != null && deviceEntry.getDeviceType()
                                            != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                        deviceType = deviceEntry.getDeviceType();
                                        clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                    } else {
                                        clientName = deviceTypeName(symmetric);
                                        deviceType = deviceTypeOrdinal(symmetric);
                                    }
                                    boolean pending = false;
                                    String approval = km.getDeviceTypeAttribute(deviceTypeAttributeKey, deviceType);
                                    if (approval != null && approval.equalsIgnoreCase("1")) {
                                        pending = false;
                                    } else if (approval != null && approval.equalsIgnoreCase("2")) {
                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                && deviceEntry.getDeviceType()
                                                != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            pending = false;
                                        } else {
                                            pending = true;
                                        }
                                    } else {
                                        if (deviceEntry != null && deviceEntry.isPending()) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                        }
                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                && deviceEntry.getDeviceType()
                                                == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                        }
                                    }
                                    if (!symmetric && isKnownDevice()) {
                                        storeDriveEntry(challenge, LABEL_M, aliases, clientName, pending);
                                    } else {
                                        storeDriveEntry(challenge, LABEL_M, null, clientName, pending);
                                    }
                                    if (pending) {
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[75] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -17, (byte) 1);
                                    }
                                    SKIDefinitionFactory.newX509ExtensionSKIDefinition();
                                    SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
                                    // Cleared so that the null check after the loop reflects this
                                    // request only.
                                    aesKey = null;
                                    keyVersion = entries[0].getHeader().getKeyVersion();
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[207] + keyVersion);
                                    // Each entry takes one of two forms. Either it carries a
                                    // secret key, whose wrapped-key bytes are used directly as raw
                                    // key material, or it is wrapped for a private key. That
                                    // private key is found by the entry's name, or by its label
                                    // when it has no name. Entries whose key cannot be found are
                                    // skipped. Every entry that yields a key replaces aesKey, so
                                    // the last usable entry decides. A NoKeyToServeException still
                                    // ends the request with reason 52, and an unwrap failure with
                                    // reason 49.
                                    for (int index = 0; index < entries.length; index++) {
                                        try {
                                            wrappedKeys[index] = entries[index].getHeader().getWrappedKey();
                                            if (entries[index].getHeader().getSecretKey() == null) {
                                                aliases[index] = entries[index].getHeader().getName();
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[120] + index + MESSAGE_KEYS[31] + aliases[index]);
                                                keyLabels[index] = entries[index].getHeader().getLabel();
                                                try {
                                                    if (aliases[index] == null) {
                                                        String label;
                                                        try {
                                                            label = new String(keyLabels[index], MESSAGE_KEYS[88]);
                                                        } catch (Exception e) {
                                                            label = new String(keyLabels[index]);
                                                        }
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[136] + label);
                                                        KeyGroup keyGroup;
                                                        if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                                == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                            KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                            byte[] lunWwn = lunRecord.getWwn();
                                                            byte[] lunSerial = lunRecord.getSerial();
                                                            String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                    + new String(lunSerial, MESSAGE_KEYS[67]);
                                                            String serialNumber;
                                                            try {
                                                                serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                            } catch (Exception e) {
                                                                serialNumber = new String(lunSerial);
                                                            }
                                                            String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                            KLMDevice lunDevice = new KLMDevice();
                                                            lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                            lunDevice.setSerialNumber(serialNumber);
                                                            keyGroup = config.getKeyGroupManager().getKey(label,
                                                                    config.getPassword(), clientName, lunDevice);
                                                        } else {
                                                            keyGroup = config.getKeyGroupManager().getKey(label,
                                                                    config.getPassword(), clientName);
                                                        }
                                                        if (keyGroup != null) {
                                                            aliases[index] = keyGroup.getCertificateAlias();
                                                            debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[46], aliases[index]);
                                                            keyMaterial[index] = (PrivateKey) keyGroup.getKey();
                                                            debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[150],
                                                                    keyMaterial[index].getAlgorithm());
                                                        } else {
                                                            debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[63], MESSAGE_KEYS[166]);
                                                        }
                                                    } else {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                MESSAGE_KEYS[120] + index + MESSAGE_KEYS[31] + aliases[index]);
                                                        KeyGroup keyGroup;
                                                        if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                                == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                                            KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                                            byte[] lunWwn = lunRecord.getWwn();
                                                            byte[] lunSerial = lunRecord.getSerial();
                                                            String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                                    + new String(lunSerial, MESSAGE_KEYS[67]);
                                                            String serialNumber;
                                                            try {
                                                                serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                                            } catch (Exception e) {
                                                                serialNumber = new String(lunSerial);
                                                            }
                                                            String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                                            KLMDevice lunDevice = new KLMDevice();
                                                            lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                                            lunDevice.setSerialNumber(serialNumber);
                                                            keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                                    config.getPassword(), clientName, lunDevice);
                                                        } else {
                                                            keyGroup = config.getKeyGroupManager().getKey(aliases[index],
                                                                    config.getPassword(), clientName);
                                                        }
                                                        if (keyGroup != null) {
                                                            keyMaterial[index] = keyGroup.getKey();
                                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                                    MESSAGE_KEYS[79] + keyMaterial[index].getAlgorithm());
                                                        }
                                                    }
                                                } catch (NoKeyToServeException e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                                    return decodeRequest(buf, (byte) -18, (byte) 52);
                                                } catch (Exception e) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[183] + index);
                                                    continue;
                                                }
                                                if (keyMaterial[index] == null) {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[95] + index);
                                                    continue;
                                                }
                                                try {
                                                    if (keyVersion == 1) {
                                                        aesKey = cryptoHelper.unwrapKey(wrappedKeys[index],
                                                                (PrivateKey) keyMaterial[index], MESSAGE_KEYS[43]);
                                                        recordKeyHashes(null, null, null, aesKey);
                                                    } else {
                                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[199]);
                                                        aesKey = cryptoHelper.unwrapKey(wrappedKeys[index],
                                                                (PrivateKey) keyMaterial[index], MESSAGE_KEYS[146]);
                                                        recordKeyHashes(null, null, null, aesKey);
                                                    }
                                                } catch (Exception e) {
                                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 49);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                            MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                    return decodeRequest(buf, (byte) -18, (byte) 49);
                                                }
                                            } else {
                                                // The bytes become a SecretKeySpec of the algorithm
                                                // matching keyVersion: MESSAGE_KEYS[43] for 1,
                                                // MESSAGE_KEYS[146] for any other version.
                                                wrappedKeys[index] = entries[index].getHeader().getWrappedKey();
                                                if (keyVersion == 1) {
                                                    SecretKeySpec keySpec = new SecretKeySpec(wrappedKeys[index], MESSAGE_KEYS[43]);
                                                    aesKey = cryptoHelper.createSecretKey(MESSAGE_KEYS[43], keySpec);
                                                } else {
                                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[112]);
                                                    SecretKeySpec keySpec = new SecretKeySpec(wrappedKeys[index], MESSAGE_KEYS[146]);
                                                    aesKey = cryptoHelper.createSecretKey(MESSAGE_KEYS[146], keySpec);
                                                }
                                            }
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[23]);
                                        } catch (Exception e) {
                                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -18, (byte) 15);
                                        }
                                    }
                                    // No entry yielded a key, so the request gets reason 49.
                                    if (aesKey == null) {
                                        recordAuditEvent(messages.getString(MESSAGE_KEYS[209]), (byte) 49);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[129]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 49));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 49);
                                    }
                                    // Same transport choice as for key requests, except that the
                                    // size figure comes from the private keys found above. An
                                    // entry with no key, or with a key that is not RSA, counts as
                                    // 0 and never switches to the backup key.
                                    if (primaryRsaKey != null && backupPublicKey != null) {
                                        int chooseKey = 1;
                                        for (int keyIndex = 0; keyIndex < entries.length; keyIndex++) {
                                            if (keyMaterial[keyIndex] != null) {
                                                int length;
                                                try {
                                                    length = (((RSAKey) keyMaterial[keyIndex]).getModulus().toByteArray().length + 7)
                                                            / 8;
                                                } catch (Exception e) {
                                                    length = 0;
                                                }
                                                if (length > 128) {
                                                    chooseKey = 0;
                                                    break;
                                                }
                                            }
                                        }
                                        if (chooseKey != 0) {
                                            transportKeys[0] = primaryRsaKey;
                                        } else {
                                            transportKeys[0] = backupPublicKey;
                                        }
                                    } else if (primaryRsaKey == null) {
                                        transportKeys[0] = backupPublicKey;
                                    } else {
                                        transportKeys[0] = primaryRsaKey;
                                    }
                                } else {
                                    wrappedKeys = null;
                                    keyLabels = null;
                                    aliases = null;
                                    aesKey = null;
                                    symmetric = true;
                                    KLMDevice deviceEntry;
                                    try {
                                        deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(serial, null);
                                    } catch (KLMException e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 15);
                                    }
                                    if (deviceEntry != null && deviceEntry.getDeviceType()
                                            != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                        deviceType = deviceEntry.getDeviceType();
                                        clientName = km.getDeviceTypeName(deviceEntry.getDeviceType());
                                    } else {
                                        clientName = deviceTypeName(symmetric);
                                        deviceType = deviceTypeOrdinal(symmetric);
                                    }
                                    boolean pending = false;
                                    String approval = km.getDeviceTypeAttribute(deviceTypeAttributeKey, deviceType);
                                    if (approval != null && approval.equalsIgnoreCase("1")) {
                                        pending = false;
                                    } else if (approval != null && approval.equalsIgnoreCase("2")) {
                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                && deviceEntry.getDeviceType()
                                                != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            pending = false;
                                        } else {
                                            pending = true;
                                        }
                                    } else {
                                        if (deviceEntry != null && deviceEntry.isPending()) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                        }
                                        if (deviceEntry != null && !deviceEntry.isPending()
                                                && deviceEntry.getDeviceType()
                                                == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[59] + byteToHex((byte) 15));
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            return decodeRequest(buf, (byte) -17, (byte) 1);
                                        }
                                    }
                                    if (!symmetric && isKnownDevice()) {
                                        storeDriveEntry(challenge, LABEL_M, aliases, clientName, pending);
                                    } else {
                                        storeDriveEntry(challenge, LABEL_M, null, clientName, pending);
                                    }
                                    if (pending) {
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[75] + byteToHex((byte) 15));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -17, (byte) 1);
                                    }
                                    int keyMissing = 0;
                                    try {
                                        // The key identifier bytes name the stored key. A missing
                                        // group and any lookup error other than
                                        // NoKeyToServeException both end as reason 50, with the
                                        // identifier in hex in the audit text.
                                        keyAlias = RequestHandler.decodeKey12(keyId);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[40] + keyAlias);
                                        KeyGroup keyGroup;
                                        if (resolveDeviceType(clientName).getBaseDeviceFamily()
                                                == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
                                            KeyRecord lunRecord = new ByteReader(buf).getRecord();
                                            byte[] lunWwn = lunRecord.getWwn();
                                            byte[] lunSerial = lunRecord.getSerial();
                                            String lunId = new String(lunWwn, MESSAGE_KEYS[67])
                                                    + new String(lunSerial, MESSAGE_KEYS[67]);
                                            String serialNumber;
                                            try {
                                                serialNumber = new String(lunSerial, MESSAGE_KEYS[88]);
                                            } catch (Exception e) {
                                                serialNumber = new String(lunSerial);
                                            }
                                            String wwnSuffix = decodeKeyLabel(buf, (byte) -17, (byte) 1);
                                            KLMDevice lunDevice = new KLMDevice();
                                            lunDevice.setWwn(TKLMUtil.byteArrayToHexString(lunWwn) + wwnSuffix);
                                            lunDevice.setSerialNumber(serialNumber);
                                            keyGroup = config.getKeyGroupManager().getKey(keyAlias,
                                                    config.getPassword(), clientName, lunDevice);
                                        } else {
                                            keyGroup = config.getKeyGroupManager().getKey(keyAlias,
                                                    config.getPassword(), clientName);
                                        }
                                        // A missing group leaves keyValue null and sets
                                        // keyMissing, which is reported below as reason 50.
                                        Key keyValue = null;
                                        if (keyGroup != null) {
                                            keyValue = keyGroup.getKey();
                                        } else {
                                            keyMissing = 1;
                                        }
                                        aesKey = (SecretKey) keyValue;
                                    } catch (NoKeyToServeException e) {
                                        recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 52));
                                        return decodeRequest(buf, (byte) -18, (byte) 52);
                                    } catch (Exception e) {
                                        // Any other lookup failure is reported the same way as a
                                        // missing key.
                                        keyMissing = 1;
                                    }
                                    if (keyMissing != 0) {
                                        String keyIdHex = bytesToHex(keyId);
                                        recordAuditEvent(messages.getFormattedString(MESSAGE_KEYS[143],
                                                new Object[] { keyIdHex }), (byte) 50);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[54]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 50));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                        return decodeRequest(buf, (byte) -18, (byte) 50);
                                    }
                                    // Replies by key identifier always use backupPublicKey as the
                                    // transport key.
                                    transportKeys[0] = backupPublicKey;
                                }
                                byte[][] transportWrapped;
                                try {
                                    transportWrapped = cryptoHelper.wrapKey(transportKeys, aesKey);
                                } catch (Exception e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                                byte[] keyDigest;
                                try {
                                    byte[] encoded = transportKeys[0].getEncoded();
                                    keyDigest = cryptoHelper.digest(MESSAGE_KEYS[41], encoded, 0, encoded.length);
                                } catch (Exception e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                                try {
                                    // keyId takes the position that the nonce has in key-header
                                    // replies.
                                    envelope = new KeyEnvelope(requestRecord, device, context, (byte) -32, aliases,
                                            keyLabels, wrappedKeys, null, (byte) 0, keyId, keyVersion,
                                            transportWrapped[0], keyDigest, payload, cryptoHelper);
                                    if (debug.isOn(MESSAGE_KEYS[2])) {
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[157]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, envelope.getPayload());
                                    }
                                } catch (KLMException e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                                // Only the path with entries records aliases on the drive entry.
                                if (!symmetric && isKnownDevice()) {
                                    storeDriveEntry(challenge, LABEL_M, aliases);
                                }
                            }
                        }
                        // The key reply is ready, and the session now expects code 254.
                        currentMask = nakCode;
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[141]);
                        response = envelope.getPayload();
                        break done;
                    }
                    // Certificate message. Only one certificate is accepted: a LengthPrefixedBlock
                    // of type 9,1 that parses and that certificateValidator.isTrusted accepts.
                    // Type 0,0, missing data, any other type, a parse failure or a rejected
                    // certificate all get reason 37. Any message that is not a LengthPrefixedBlock
                    // gets reason 44.
                    case 214: {
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[149]);
                        KeyBlobReader reader;
                        try {
                            reader = new KeyBlobReader(buf, cryptoHelper);
                        } catch (KLMException e) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                            int error;
                            if (e.getMinor() == 1) {
                                error = 45;
                            } else if (e.getMinor() == 2) {
                                error = 41;
                            } else if (e.getMinor() == 20) {
                                error = 46;
                            } else if (e.getMinor() == 22) {
                                error = 3;
                            } else {
                                error = 35;
                            }
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) error);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) error));
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return decodeRequest(buf, (byte) -18, (byte) error);
                        }
                        Object message = reader.getAttributes().getMessage();
                        if (message instanceof LengthPrefixedBlock) {
                            LengthPrefixedBlock certificateMessage = (LengthPrefixedBlock) message;
                            byte[] certificateData = certificateMessage.getData();
                            byte[] certificateType = certificateMessage.getType();
                            // Cleared first, so a certificate refused below never remains in the
                            // session.
                            clientCert = null;
                            if (certificateType[0] == 0 && certificateType[1] == 0) {
                                if (debug.isOn(MESSAGE_KEYS[2])) {
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[182]);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 37));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                }
                                recordAuditEvent(messages.getString(MESSAGE_KEYS[78]), (byte) 37);
                                return decodeRequest(buf, (byte) -18, (byte) 37);
                            }
                            if (certificateData == null) {
                                if (debug.isOn(MESSAGE_KEYS[2])) {
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[94]);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 37));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                }
                                recordAuditEvent(messages.getString(MESSAGE_KEYS[198]), (byte) 37);
                                return decodeRequest(buf, (byte) -18, (byte) 37);
                            }
                            if (certificateType[0] == 9 && certificateType[1] == 1) {
                                try {
                                    // Parsed with the certificate type and provider named by
                                    // MESSAGE_KEYS[86] and MESSAGE_KEYS[191]. Case 255 uses the
                                    // same pair for stored certificates.
                                    clientCert = (X509Certificate) CertificateFactory.getInstance(MESSAGE_KEYS[86], MESSAGE_KEYS[191])
                                            .generateCertificate(new ByteArrayInputStream(certificateData));
                                } catch (CertificateException e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 37);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 37));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 37);
                                }
                                if (!certificateValidator.isTrusted(clientCert)) {
                                    if (debug.isOn(MESSAGE_KEYS[2])) {
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[39]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[142]);
                                        debug.trace(MESSAGE_KEYS[2], className, functionName, clientCert.toString());
                                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                MESSAGE_KEYS[176] + byteToHex((byte) 37));
                                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    }
                                    recordAuditEvent(messages.getString(MESSAGE_KEYS[53]), (byte) 37);
                                    return decodeRequest(buf, (byte) -18, (byte) 37);
                                }
                                if (debug.isOn(MESSAGE_KEYS[2])) {
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[30]);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, clientCert.toString());
                                }
                                // Marks the certificate as received in this session. Case 223 then
                                // saves it on the device entry once the key list signatures
                                // verify, and a signature failure there becomes final instead of a
                                // request to resend.
                                certificateSeen = true;
                                SignedHeader signedMessage;
                                try {
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[135]);
                                    // Flag -33 is the same one case 255 uses when a stored
                                    // certificate is found; both lead to code 223.
                                    signedMessage = new SignedHeader(reader.getBlock(), (byte) -128, (byte) -33, cryptoHelper);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[45]);
                                } catch (KLMException e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                                // The session now expects the key list, code 223.
                                currentMask = busyCode;
                                response = signedMessage.toBytes();
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[119]);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, response);
                                break done;
                            }
                            if (debug.isOn(MESSAGE_KEYS[2])) {
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[111]);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[22]);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, certificateType);
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[176] + byteToHex((byte) 37));
                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                            }
                            recordAuditEvent(messages.getString(MESSAGE_KEYS[128]), (byte) 37);
                            return decodeRequest(buf, (byte) -18, (byte) 37);
                        }
                        if (debug.isOn(MESSAGE_KEYS[2])) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[62]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[165]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, buf);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) 44));
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                        }
                        recordAuditEvent(messages.getString(MESSAGE_KEYS[78]), (byte) 44);
                        return decodeRequest(buf, (byte) -18, (byte) 44);
                    }
                    // Key list. When the session holds a certificate, every entry's key data must
                    // carry a signature that verifies against it. The listed keys then replace
                    // primaryRsaKey and backupPublicKey, and the session expects the key request,
                    // code 113.
                    case 223: {
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[156]);
                        KeyBlobReader reader;
                        try {
                            reader = new KeyBlobReader(buf, cryptoHelper);
                        } catch (KLMException e) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                            int error;
                            if (e.getMinor() == 1) {
                                error = 45;
                            } else if (e.getMinor() == 2) {
                                error = 41;
                            } else if (e.getMinor() == 20) {
                                error = 46;
                            } else if (e.getMinor() == 22) {
                                error = 3;
                            } else {
                                error = 35;
                            }
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) error));
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) error);
                            byte[] errorResponse = decodeRequest(buf, (byte) -18, (byte) error);
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return errorResponse;
                        }
                        Object message = reader.getAttributes().getMessage();
                        if (message instanceof KeyBlock2) {
                            KeyBlock2 keyList = (KeyBlock2) message;
                            // An empty key list is refused with reason 44.
                            if (keyList.getCount() == 0) {
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[69]);
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[176] + byteToHex((byte) 44));
                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                recordAuditEvent(messages.getString(MESSAGE_KEYS[172]), (byte) 44);
                                return decodeRequest(buf, (byte) -18, (byte) 44);
                            }
                            WrappedKeyParser[] keyEntries = keyList.getEntries();
                            if (clientCert != null) {
                                try {
                                    for (int index = 0; index < keyList.getCount(); index++) {
                                        byte[] keyData = keyEntries[index].getData();
                                        byte[] signature = keyEntries[index].getSignature();
                                        // An unsigned entry is refused with reason 43, and the
                                        // audit text carries its index.
                                        if (signature == null) {
                                            recordAuditEvent(messages.getString(MESSAGE_KEYS[189]) + index, (byte) 43);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[101] + index);
                                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                    MESSAGE_KEYS[176] + byteToHex((byte) 43));
                                            return decodeRequest(buf, (byte) -18, (byte) 43);
                                        }
                                        // The verification algorithm follows the certificate's own
                                        // signature algorithm OID. LABEL_O or LABEL_P select
                                        // LABEL_Q, and LABEL_R selects LABEL_S. Any other OID, or
                                        // none at all, is refused with reason 43.
                                        String sigAlgOID = clientCert.getSigAlgOID();
                                        String algorithm;
                                        if (sigAlgOID != null && (sigAlgOID.equalsIgnoreCase(LABEL_O)
                                                || sigAlgOID.equalsIgnoreCase(LABEL_P))) {
                                            algorithm = LABEL_Q;
                                        } else {
                                            if (sigAlgOID == null || !sigAlgOID.equalsIgnoreCase(LABEL_R)) {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[147] + index);
                                                recordAuditEvent(messages.getString(MESSAGE_KEYS[60]) + index, (byte) 43);
                                                return decodeRequest(buf, (byte) -18, (byte) 43);
                                            }
                                            algorithm = LABEL_S;
                                        }
                                        // The signature covers the entry's key data and is checked
                                        // with the certificate's public key.
                                        if (!cryptoHelper.verifySignature(clientCert.getPublicKey(), algorithm, signature, keyData)) {
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[163] + index);
                                            // A certificate received in case 214 of this same
                                            // session that fails verification is final: reason 43,
                                            // with no retry.
                                            if (certificateSeen) {
                                                recordAuditEvent(messages.getString(MESSAGE_KEYS[60]) + index, (byte) 43);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[76] + index);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[142]);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, clientCert.toString());
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 43));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 43);
                                            }
                                            // the stored certificate no longer matches: drop it
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[180]);
                                            try {
                                                // Removing the stored certificate has to succeed
                                                // before the resend request is sent; a failure gets
                                                // reason 15.
                                                DeviceEntryHelper.setObject(challenge, MESSAGE_KEYS[92], null);
                                            } catch (KLMException e) {
                                                recordAuditEvent(MESSAGE_KEYS[196] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            SignedHeader signedMessage;
                                            try {
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[103]);
                                                // Flag -42 is the same reply case 255 sends when no
                                                // certificate is stored; both lead to code 214.
                                                signedMessage = new SignedHeader(reader.getBlock(), (byte) -128, (byte) -42,
                                                        cryptoHelper);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[206]);
                                            } catch (KLMException e) {
                                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                                return decodeRequest(buf, (byte) -18, (byte) 15);
                                            }
                                            // A certificate loaded from the device entry in case
                                            // 255 that no longer verifies has now been removed
                                            // from the entry. The reply asks for a fresh
                                            // certificate, and the session goes back to expecting
                                            // code 214.
                                            currentMask = timeoutCode;
                                            byte[] retryResponse = signedMessage.toBytes();
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[119]);
                                            debug.trace(MESSAGE_KEYS[2], className, functionName, retryResponse);
                                            return retryResponse;
                                        }
                                    }
                                } catch (Exception e) {
                                    recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                            } else {
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[85]);
                            }
                            // A certificate accepted in case 214 is saved on the device entry
                            // under MESSAGE_KEYS[92] only after the key list has verified against
                            // it. The flag is then cleared, so the certificate is saved once per
                            // exchange.
                            if (certificateSeen) {
                                try {
                                    DeviceEntryHelper.setObject(challenge, MESSAGE_KEYS[92], clientCert);
                                    DeviceEntryHelper.getDeviceEntry(challenge, null);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[109]);
                                    certificateSeen = false;
                                } catch (KLMException e) {
                                    recordAuditEvent(MESSAGE_KEYS[196] + e.getMessage(), (byte) 15);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                    debug.trace(MESSAGE_KEYS[2], className, functionName,
                                            MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                    debug.exit(MESSAGE_KEYS[2], className, functionName);
                                    return decodeRequest(buf, (byte) -18, (byte) 15);
                                }
                            }
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[20]);
                            try {
                                // Both keys are cleared first, so keys from an earlier list never
                                // survive into this one.
                                primaryRsaKey = null;
                                backupPublicKey = null;
                                for (int index = 0; index < keyList.getCount(); index++) {
                                    X509EncodedKeySpec spec = new X509EncodedKeySpec(keyEntries[index].getData());
                                    RSAPublicKey key = cryptoHelper.createPublicKey(spec);
                                    // (L * 8 + 7) / 8 equals L, so this test is simply a modulus
                                    // array shorter than 256 bytes. toByteArray adds a sign byte.
                                    // A 1024-bit modulus gives 129 bytes and becomes the primary
                                    // key; a 2048-bit modulus gives 257 bytes and becomes the
                                    // backup key. A later key of the same class replaces an
                                    // earlier one, so the last key of each class in the list wins.
                                    if ((key.getModulus().toByteArray().length * 8 + 7) / 8 < 256) {
                                        primaryRsaKey = key;
                                        recordKeyHashes(primaryRsaKey, null, null, null);
                                    } else {
                                        backupPublicKey = key;
                                        recordKeyHashes(null, backupPublicKey, null, null);
                                    }
                                }
                            } catch (Exception e) {
                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                return decodeRequest(buf, (byte) -18, (byte) 15);
                            }
                            SignedHeader signedMessage;
                            try {
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[126]);
                                // Signed with the flag that case 255 chose from the protocol
                                // revision.
                                signedMessage = new SignedHeader(reader.getBlock(), (byte) -128, flag, cryptoHelper);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[37]);
                            } catch (KLMException e) {
                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                return decodeRequest(buf, (byte) -18, (byte) 15);
                            }
                            currentMask = ackCode;
                            response = signedMessage.toBytes();
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[119]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, response);
                            break done;
                        }
                        if (debug.isOn(MESSAGE_KEYS[2])) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[62]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[165]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, buf);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) 44));
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                        }
                        recordAuditEvent(messages.getString(MESSAGE_KEYS[78]), (byte) 44);
                        return decodeRequest(buf, (byte) -18, (byte) 44);
                    }
                    // End of session. The writer takes the records saved in case 255 as
                    // constructor arguments, so it is built before those fields are cleared below.
                    // It also echoes the result code, reason code, version and revision of this
                    // message.
                    case 254: {
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[108]);
                        KeyBlobWriter request;
                        try {
                            request = new KeyBlobWriter(buf, cryptoHelper);
                        } catch (KLMException e) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                            int error;
                            if (e.getMinor() == 1) {
                                error = 45;
                            } else if (e.getMinor() == 2) {
                                error = 41;
                            } else if (e.getMinor() == 20) {
                                error = 46;
                            } else if (e.getMinor() == 22) {
                                error = 3;
                            } else {
                                error = 35;
                            }
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) error);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) error));
                            byte[] errorResponse = decodeRequest(buf, (byte) -18, (byte) error);
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return errorResponse;
                        }
                        KeyBlobWriter writer;
                        try {
                            writer = new KeyBlobWriter(dataStore, deviceInfo, deviceCertificateHolder, (byte) -2,
                                    ((MessageHeader3) request.getAttributes().getMessage()).getResultCode(),
                                    ((MessageHeader3) request.getAttributes().getMessage()).getReasonCode(),
                                    ((MessageHeader3) request.getAttributes().getMessage()).getVersion(),
                                    ((MessageHeader3) request.getAttributes().getMessage()).getRevision(),
                                    cryptoHelper);
                        } catch (KLMException e) {
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                            byte[] errorResponse = decodeRequest(buf, (byte) -18, (byte) 15);
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return errorResponse;
                        }
                        // Pairs with recordAuditState(true) in case 255.
                        recordAuditState(false);
                        deviceCertificateHolder = null;
                        dataStore = null;
                        deviceInfo = null;
                        deviceId = null;
                        deviceName = null;
                        deviceModel = null;
                        aliases = null;
                        // Back to expecting the start of a new session, code 255.
                        currentMask = fullMask;
                        response = writer.toBytes();
                        if (debug.isOn(MESSAGE_KEYS[2])) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[181]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, response);
                        }
                        break done;
                    }
                    // Session start. Saves the request records used by later replies and derives
                    // the device identity from the serial and wwn. It then negotiates the protocol
                    // revision and decides whether a certificate exchange is needed.
                    case 255: {
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[160]);
                        KeyEnvelope envelope;
                        try {
                            envelope = new KeyEnvelope(buf, cryptoHelper);
                        } catch (KLMException e) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                            int error;
                            if (e.getMinor() == 1) {
                                error = 45;
                            } else if (e.getMinor() == 2) {
                                error = 41;
                            } else if (e.getMinor() == 20) {
                                error = 46;
                            } else if (e.getMinor() == 22) {
                                error = 3;
                            } else {
                                error = 35;
                            }
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getLocalizedMessage(), (byte) error);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) error));
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return decodeRequest(buf, (byte) -18, (byte) error);
                        }
                        // payload, dataStore, deviceInfo and deviceCertificateHolder live for the
                        // whole session. payload goes into every key envelope, and the other three
                        // into the closing reply of case 254.
                        payload = envelope.getClientData();
                        dataStore = envelope.getBlock().getRecord();
                        deviceInfo = envelope.getAttributes().getDeviceInfo();
                        deviceCertificateHolder = envelope.getAttributes().getContext();
                        MessageHeader3 header = (MessageHeader3) envelope.getAttributes().getMessage();
                        byte[] serial = dataStore.getSerial();
                        if (serial != null) {
                            try {
                                deviceId = new String(serial, MESSAGE_KEYS[88]);
                            } catch (Exception e) {
                                deviceId = new String(serial);
                            }
                        }
                        // challenge holds this serial for the rest of the session. It is the key
                        // for DeviceEntryHelper lookups in the certificate steps and in import
                        // modes 2 and 3. It is assigned even when serial is null.
                        challenge = serial;
                        // deviceName is the wwn in hex, used in traces and audit text.
                        deviceName = bytesToHex(dataStore.getWwn());
                        byte[] model = deviceCertificateHolder.getModel();
                        // A model of only zero bytes is shown as MESSAGE_KEYS[193] instead of
                        // being decoded. A null model leaves deviceModel as it was.
                        if (model != null) {
                            int allZero = 1;
                            for (int index = 0; index < model.length; index++) {
                                if (model[index] != 0) {
                                    allZero = 0;
                                    break;
                                }
                            }
                            if (allZero != 0) {
                                deviceModel = MESSAGE_KEYS[193];
                            } else {
                                try {
                                    deviceModel = new String(model, MESSAGE_KEYS[88]);
                                } catch (Exception e) {
                                    deviceModel = new String(model);
                                }
                            }
                        }
                        // A device whose identifier matches MESSAGE_KEYS[104], ignoring case, is
                        // refused with reason 3 before recordAuditState(true) runs.
                        if (deviceInfo.getIdentifier().equalsIgnoreCase(MESSAGE_KEYS[104])) {
                            recordAuditEvent(null, (byte) 3);
                            return decodeRequest(buf, (byte) -18, (byte) 3);
                        }
                        recordAuditState(true);
                        byte protocolVersion = header.getVersion();
                        byte protocolRevision = header.getRevision();
                        flag = -17;
                        if (debug.isOn(MESSAGE_KEYS[2])) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[208]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, deviceId);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[121]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, deviceName);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[32]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, payload);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[137]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, dataStore.getSummary());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[47]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, deviceInfo.getSummary());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[151]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, deviceCertificateHolder.getSummary());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[64]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, header.getSummary());
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[167]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, new byte[] { protocolVersion });
                            debug.trace(MESSAGE_KEYS[2], className, functionName, new byte[] { protocolRevision });
                        }
                        // Protocol negotiation, all on version -17. Revision 16 gives flag -29 and
                        // keyVersionState 2. Revision 19 gives flag -18 and keyVersionState 3.
                        // Revision 17 keeps flag -17 and sets keyVersionState 1. Version 0 with
                        // revision 0 is answered at once with a KeyBlobWriter reply whose four
                        // codes are all 0, and currentMask is left unchanged. Any other pair is
                        // refused with reason 2.
                        if (protocolVersion == -17 && protocolRevision == 16) {
                            flag = -29;
                            keyVersionState = 2;
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[80]);
                        } else if (protocolVersion == -17 && protocolRevision == 19) {
                            flag = -18;
                            keyVersionState = 3;
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[184]);
                        } else {
                            if (protocolVersion != -17 || protocolRevision != 17) {
                                if (protocolVersion == 0 && protocolRevision == 0) {
                                    debug.exit(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[200]);
                                    return new KeyBlobWriter(dataStore, deviceInfo, deviceCertificateHolder, (byte) -2,
                                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, cryptoHelper).toBytes();
                                }
                                recordAuditEvent(messages.getString(MESSAGE_KEYS[113]), (byte) 2);
                                byte[] errorResponse = decodeRequest(buf, (byte) -18, (byte) 2);
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[176] + byteToHex((byte) 2));
                                debug.exit(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[24]);
                                return errorResponse;
                            }
                            keyVersionState = 1;
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[96]);
                        }
                        // Certificate state is reset for each session. clientCert is then reloaded
                        // from the device entry when one is stored.
                        certificateSeen = false;
                        clientCert = null;
                        try {
                            KLMDevice deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(challenge, null);
                            // A device with no stored entry and a serial without any nonzero byte
                            // is not admitted. A runtime audit event names its id and wwn text,
                            // and the reply is -17/1.
                            if (deviceEntry == null && !RequestHandler.hasNonZeroByte(challenge)) {
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[130]);
                                if (audit.isOn(MESSAGE_KEYS[8], MESSAGE_KEYS[7])) {
                                    Runtime_Event event = new Runtime_Event(this, MESSAGE_KEYS[17],
                                            messages.getString(MESSAGE_KEYS[158]) + " "
                                            + messages.getFormattedString(MESSAGE_KEYS[174],
                                                    new Object[] { deviceId, deviceName }), false);
                                    audit.record(event);
                                }
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                return decodeRequest(buf, (byte) -17, (byte) 1);
                            }
                            CertificateFactory certificateFactory = CertificateFactory.getInstance(MESSAGE_KEYS[86],
                                    MESSAGE_KEYS[191]);
                            if (deviceEntry != null && deviceEntry.getDeviceCertificate() != null) {
                                clientCert = (X509Certificate) certificateFactory.generateCertificate(
                                        new ByteArrayInputStream(deviceEntry.getDeviceCertificate()));
                            }
                        } catch (KLMException e) {
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return decodeRequest(buf, (byte) -18, (byte) 15);
                        }
                        // With no stored certificate, the reply asks for one and the session
                        // expects code 214. With one, the certificate step is skipped and the
                        // session expects the key list, code 223.
                        if (clientCert == null) {
                            SignedHeader signedMessage;
                            try {
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[103]);
                                signedMessage = new SignedHeader(envelope.getBlock(), (byte) -128, (byte) -42, cryptoHelper);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[206]);
                            } catch (KLMException e) {
                                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                                debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                                debug.trace(MESSAGE_KEYS[2], className, functionName,
                                        MESSAGE_KEYS[176] + byteToHex((byte) 15));
                                debug.exit(MESSAGE_KEYS[2], className, functionName);
                                return decodeRequest(buf, (byte) -18, (byte) 15);
                            }
                            currentMask = timeoutCode;
                            response = signedMessage.toBytes();
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[119]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, response);
                            break done;
                        }
                        if (debug.isOn(MESSAGE_KEYS[2])) {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[30]);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, clientCert.toString());
                        }
                        SignedHeader signedMessage;
                        try {
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[135]);
                            signedMessage = new SignedHeader(envelope.getBlock(), (byte) -128, (byte) -33, cryptoHelper);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[45]);
                        } catch (KLMException e) {
                            recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 15);
                            debug.trace(MESSAGE_KEYS[2], className, functionName, e);
                            debug.trace(MESSAGE_KEYS[2], className, functionName,
                                    MESSAGE_KEYS[176] + byteToHex((byte) 15));
                            debug.exit(MESSAGE_KEYS[2], className, functionName);
                            return decodeRequest(buf, (byte) -18, (byte) 15);
                        }
                        currentMask = busyCode;
                        response = signedMessage.toBytes();
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[119]);
                        debug.trace(MESSAGE_KEYS[2], className, functionName, response);
                        break done;
                    }
                    // Any other message code is refused with reason 15, with the code in the audit
                    // text.
                    default:
                        recordAuditEvent(MESSAGE_KEYS[201] + messages.getFormattedString(MESSAGE_KEYS[19],
                                new Object[] { Integer.valueOf(mod) }), (byte) 15);
                        debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[125]);
                        debug.trace(MESSAGE_KEYS[2], className, functionName,
                                MESSAGE_KEYS[176] + byteToHex((byte) 15));
                        debug.exit(MESSAGE_KEYS[2], className, functionName);
                        return decodeRequest(buf, (byte) -18, (byte) 15);
                }
                return switchResult;
            } catch (NoKeyToServeException e) {
                recordAuditEvent(MESSAGE_KEYS[72] + e.getMessage(), (byte) 52);
                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[176] + byteToHex((byte) 52));
                return decodeRequest(buf, (byte) -18, (byte) 52);
            } catch (Exception e) {
                recordAuditEvent(MESSAGE_KEYS[201] + e.getMessage(), (byte) 15);
                e.printStackTrace();
                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[36] + e);
                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[176] + byteToHex((byte) 15));
                String rawStack = null;
                StackTraceElement[] elements = e.getStackTrace();
                for (int i = 0; i < elements.length; i++) {
                    if (rawStack == null) {
                        rawStack = elements[i].toString() + "\n";
                    } else {
                        rawStack = rawStack + elements[i].toString() + "\n";
                    }
                }
                debug.trace(MESSAGE_KEYS[2], className, functionName, MESSAGE_KEYS[51] + rawStack);
                debug.exit(MESSAGE_KEYS[2], className, functionName);
                return decodeRequest(buf, (byte) -18, (byte) 15);
            }
        }
        debug.exit(MESSAGE_KEYS[2], className, functionName);
        return response;
    }

	byte[] decodeRequest( byte[] payload, byte model, byte mask_ ) {

		final String methodName = MESSAGE_KEYS[2];

		ResponseRecord ctx          = deviceCertificateHolder;
		KeyRecord   ds          = dataStore;
		DeviceRecord dr          = deviceInfo;
		byte            useQosLevel  = 5;

		// Each call consumes the cached handshake state, so a later call without newly cached
		// state parses everything from the payload again.
		deviceCertificateHolder = null;
		dataStore      = null;
		deviceInfo     = null;
		deviceId       = null;
		deviceName     = null;
		deviceModel    = null;
		aliases        = null;

		// set masks
		currentMask = fullMask;

		// If any one of the three cached parts is missing, all three are rebuilt from the payload
		// and the cached ones are dropped.
		if ( ctx == null || ds == null || dr == null ) {

			debug.trace( methodName, className, MESSAGE_KEYS[260], MESSAGE_KEYS[258]);
			
			try { 
				
				ByteReader buf = new ByteReader(payload);
				ds = buf.getWorker();

				int offset = buf.getOffset();
				// Optional headers shift the start of the device record: a 0x21 0x00 header skips
				// 12 bytes, a 0x21 0xfe header 4 and a 0x20 0x20 header 32, then 12 more are always
				// skipped. With all three headers present the record begins 12 + 4 + 32 + 12 = 60
				// bytes past the worker's offset.
				int field1a = payload[offset], field1b = payload[offset+1];
				if ( field1a == (byte)0x21 & field1b == (byte)0x00 ) {
					offset += 12;
				}
				int field2a = payload[offset], field2b = payload[offset+1];
				if ( field2a == (byte)0x21 & field2b == (byte)0xfe ) {
					offset += 4;
				}
				int field3a = payload[offset], field3b = payload[offset+1];
				if ( field3a == (byte)0x20 &  field3b == (byte)0x20 ) {
					offset += 32;
				}
				offset += 12;

				// The processor context starts directly after the device record, so the record's
				// own length decides where it begins.
				dr = new DeviceRecord( payload, offset );
				offset += dr.getLength();

				ctx = new ResponseRecord( payload, offset );

			}
			catch( Exception x ) {

				debug.trace( methodName, className, MESSAGE_KEYS[260], x);
				debug.exit( methodName, className, MESSAGE_KEYS[260], MESSAGE_KEYS[256]); 			

				return null; // can not process it without certificates
			} 	
		}
		else if ( mask_ == 45 ) {
			// take the request parameters from the message itself
			try {
				KeyBlobWriter request = new KeyBlobWriter(payload, cryptoHelper);
				useQosLevel = ((MessageHeader3) request.getAttributes().getBody()).getFlags();
				model = ((MessageHeader3) request.getAttributes().getBody()).getStatus();
				mask_ = ((MessageHeader3) request.getAttributes().getBody()).getCode();
			}
			catch( Exception ignore ) {
			}
		}

		KeyBlobWriter rd = null;
		try {

			// These checks only trace which part is missing. Construction still goes ahead and may
			// throw.
			if ( ds == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[261]);
			}
			if ( dr == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[259]);
			}
			if ( ctx == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[257]);
			}
			if ( cryptoHelper == null ) {
				debug.trace( methodName, className, MESSAGE_KEYS[254], MESSAGE_KEYS[255]);
			}

			rd = new KeyBlobWriter(ds, dr, ctx, (byte)0xfe, (byte)0x70, useQosLevel, model, mask_, cryptoHelper);
		}
		catch (KLMException x) {
			debug.trace( methodName, className, MESSAGE_KEYS[260], x);
			debug.exit( methodName, className, MESSAGE_KEYS[260], MESSAGE_KEYS[256]);
			return null;
		}

		// rd is non-null here because a failed construction has already returned.
		return rd.getBytes();

	}

	void shutdown() {

		final String methodName = MESSAGE_KEYS[2];
		debug.entry( methodName, className, MESSAGE_KEYS[272]);

		try {
			// notify() throws IllegalMonitorStateException unless the caller holds this thread's
			// monitor. Catching it lets the running flag still be cleared.
			notify();
		}
		catch( Exception  ignore ) {
		}
		catch( Error ignore ) {
		}

		// Set the flag to shutdown the thread
		running = false;
		debug.exit( methodName, className, MESSAGE_KEYS[272]);
	}

	/**
	 * Gives two characters per byte, high nibble first. For example, -1 masks to 255, which gives
	 * indexes 15 and 15. The digit string needs at least 16 characters.
	 */
	private static String bytesToHex(byte[] bytes) {

		if ( bytes == null ) {
			return null;
		}
        String digits        = MESSAGE_KEYS[270];
		
        int c1, c2, b;
        char c3, c4;
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < bytes.length; i++) {
            
        	// Masking turns a negative byte into 0..255, so both indexes stay in 0..15.
        	b = bytes[i] & 0xff;
        	c1 = b / 16; c2 = b % 16;
                    
        	c3 = digits.charAt(c1); c4 = digits.charAt(c2);
            
        	buf.append(c3);
            buf.append(c4);
            
        }

        return (buf.toString());

	}

	void recordAuditEvent(String message, byte result_code) {

        String traceLabel         = MESSAGE_KEYS[16];

        String alias_message = "";
        try {

			// A null message is logged as empty rather than as the text "null".
			if ( message == null ) { message = ""; }

			// When aliases are present they replace keyAlias in the text. Null entries are
			// skipped, but the remaining entries keep their array index.
			if ( aliases != null ) {
				for( int i=0; i<aliases.length; i++ ) {
					if ( aliases[i] != null ) {
						alias_message += MESSAGE_KEYS[15] + i + MESSAGE_KEYS[14] + aliases[i];
					}
				}
			}
			else {
				if ( keyAlias != null ) {
					alias_message += MESSAGE_KEYS[12] +  keyAlias;
				}
			}
			if ( audit.isOn(MESSAGE_KEYS[8], MESSAGE_KEYS[7]) ){
				Runtime_Event rtEvent = new Runtime_Event( this, MESSAGE_KEYS[17], MESSAGE_KEYS[11] + deviceId + MESSAGE_KEYS[10] + deviceName + alias_message, false);
				rtEvent.setAuditMsg( message + MESSAGE_KEYS[9] + byteToHex(result_code) );
				audit.record(rtEvent);
			}
		} catch (KLMException x) {
			debug.trace( MESSAGE_KEYS[2], className, traceLabel, MESSAGE_KEYS[13] + x.getMessage());
		}
	}

    /**
     * status chooses the event type, and keyVersionState 1 to 3 chooses a label prefix. Any other
     * state value gives no prefix.
     */
    public void recordAuditState(boolean status)
    {
    	String methodName = MESSAGE_KEYS[215];
        String Audit_Event  = MESSAGE_KEYS[17];
        if (status) Audit_Event = MESSAGE_KEYS[214];

        String alias_message = "";
        
        try {
        	
			if ( aliases != null ) {
				for( int i=0; i<aliases.length; i++ ) {
					if ( aliases[i] != null ) {
						alias_message += MESSAGE_KEYS[15] + i + MESSAGE_KEYS[14] + aliases[i];
					}
				}
			}
			else {
				if ( keyAlias != null ) {
					alias_message += MESSAGE_KEYS[12] +  keyAlias;
				}
			}        
        
	        String msg = "";
	        if ( keyVersionState == 1 ) {
	        	msg = LABEL_L;
	        }
	        if ( keyVersionState == 2 ) {
	        	msg = LABEL_M;
	        }
	        if ( keyVersionState == 3 ) {
	        	msg = LABEL_N;
	        }

			if ( audit.isOn(MESSAGE_KEYS[8], MESSAGE_KEYS[213])) {
				Runtime_Event aEvent = new Runtime_Event( this, Audit_Event, msg + MESSAGE_KEYS[212] + deviceId + MESSAGE_KEYS[10] + deviceName + MESSAGE_KEYS[211] + deviceModel + alias_message, true);
				audit.record(aEvent);
			}

		} catch (KLMException x) {
			debug.trace( MESSAGE_KEYS[2], className, methodName, MESSAGE_KEYS[13] + x.getMessage());
		}
	}
	
    public static String byteToHex(byte b) {
        // Returns hex String representation of byte b

    	try {
           StringBuffer buf = new StringBuffer();
           // The byte is sign-extended before the shift, and the 0x0f mask keeps only the high
           // nibble. For example, (byte)0xA5 gives 'A' then '5'.
           buf.append(hexDigit((b >>> 4) & 0x0f));
           buf.append(hexDigit(b & 0x0f));
           return buf.toString();

    	}
    	catch( Exception x ) {
    		return Integer.toString(b);
    	}
    }

    /**
     * Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'. Callers must pass a value already masked to
     * 0..15.
     */
    public static char hexDigit(int x) {
        if ( 0 <= x && x <= 9 ) {
           return (char)('0' + x);
        }
        else return (char)('A' + (x-10));
     }

	private Properties buildProperties(boolean hasKeyGroup) {

        Properties properties = new Properties();
        
        if ( deviceName != null ) { 
        	properties.setProperty(MESSAGE_KEYS[268], deviceName);
        }
		
        if ( deviceId != null ) { 
        	properties.setProperty(MESSAGE_KEYS[266], deviceId);
        }
        
        if ( deviceModel != null ) { 
        	properties.setProperty(MESSAGE_KEYS[264], deviceModel);
        }
        
        // The timestamp records when the properties are built, not when the request arrived.
        Date d              = new Date();
        Timestamp ts        = new Timestamp(d.getTime());

        properties.put(MESSAGE_KEYS[262], ts);
		properties.put(MESSAGE_KEYS[269], clientName);
		
		// Reading indexes 0 and 1 requires aliases to hold at least two entries.
		if ( aliases != null && aliases[0] != null ) {
			properties.setProperty(MESSAGE_KEYS[267], aliases[0]);
		}
		if ( aliases != null && aliases[1] != null ) {
			properties.setProperty(MESSAGE_KEYS[265], aliases[1]);
		}
		// Properties.setProperty throws on a null value, so keyGroupName and keyAlias must be set
		// when hasKeyGroup is true. keyAlias then overwrites the value that came from aliases[0].
		if ( hasKeyGroup ) {
			properties.setProperty(MESSAGE_KEYS[263], keyGroupName);
			properties.setProperty(MESSAGE_KEYS[267], keyAlias);
		}

		return properties;
	}

	private boolean validateCertificate( X509Certificate cert, String certificateChaining ) {

		Object validationCode = null;
		String effectivePeriod = null;

		boolean evalExpiration = false;
		
		try {
			// A failure to read the setting is treated the same as the setting being absent, so
			// expiration is not checked.
			effectivePeriod = (String)config.getProperties().get(MESSAGE_KEYS[226]);
		}
		catch( Exception x ) {
			debug.trace( MESSAGE_KEYS[2], className, MESSAGE_KEYS[225], x.toString());
			effectivePeriod = null;
		}
		
		evalExpiration = ( effectivePeriod != null && effectivePeriod.equalsIgnoreCase(MESSAGE_KEYS[66]) );
		
		try {
			KLMCertificate aCert = new KLMCertificate();
			aCert.setAlias(certificateChaining);
			byte[] signatureData = cert.getSignature();
			// The certificate is identified by a hash of its signature bytes. The lookup then runs
			// as the server subject.
			aCert.setHashValue(cryptoHelper.computeHash(MESSAGE_KEYS[224], signatureData, 0, signatureData.length));
			
			Subject mySubject = ContextManagerFactory.getInstance().getServerSubject();				
			validationCode = ContextManagerFactory.getInstance().runAsSpecified(mySubject, new CertificateAction( this, aCert, evalExpiration) );
			
			if ( !((Boolean)validationCode).booleanValue() ) {
				return false;
			}
		}
		catch( Exception x ) {
			debug.trace( MESSAGE_KEYS[2], className, MESSAGE_KEYS[225], x);
			return false;			
		}

		if ( evalExpiration ) {

			Date currentDate    = new Date();
			Date comparisonDate = cert.getNotAfter();
			Date initialDate    = cert.getNotBefore();
			// A certificate is accepted on the exact instants of notBefore and notAfter. Only a
			// time strictly outside that window rejects it.
			if ( initialDate.compareTo(currentDate) > 0 ) {
				return false;
			}

			if ( comparisonDate.compareTo(currentDate) < 0 ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Must map codes the same way as deviceTypeOrdinal so the name and the ordinal agree.
	 * Unmatched codes fall back to LTO when forceLto is set and to TS3592 otherwise.
	 */
	private String deviceTypeName( boolean forceLto ) {

		String deviceModel = KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName();
		if ( deviceInfo != null ) {

			byte family_code = deviceInfo.getFamilyCode();
			byte model_code  = deviceInfo.getModelCode();

			if ( family_code == 0x10 ) {
				if ( model_code == 0x10 || model_code == 0x11 ) {
					deviceModel = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
				}
				else if ( model_code == 0x20 || model_code == 0x21 ) {
					deviceModel = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
				}
			}
			else if ( family_code == 0x20 || family_code == 0x10 ) {
				deviceModel = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
			}
			else if ( family_code == 0x20 || family_code == 0x20 ) {
				deviceModel = KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
			}
		}

		if ( deviceModel == KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName() ) {
			if ( forceLto ) {
				deviceModel = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();	
			}
			else {
				deviceModel = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
			}
		}
		return deviceModel;
	}
	
	private int deviceTypeOrdinal( boolean forceLto ) {

		int  deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();

		if ( deviceInfo != null ) {

			byte family_code = deviceInfo.getFamilyCode();
			byte model_code  = deviceInfo.getModelCode();

			if ( family_code == 0x10 ) {
				if ( model_code == 0x10 || model_code == 0x11 ) {
					deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
				}
				else if ( model_code == 0x20 || model_code == 0x21 ) {
					deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
				}
			}
			else if ( family_code == 0x20 || family_code == 0x10 ) {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
			}
			else if ( family_code == 0x20 || family_code == 0x20 ) {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.DS5K.ordinal();
			}
		}

		// The result is never the UNKNOWN ordinal, because an unmatched code is replaced by the
		// fallback.
		if ( deviceModelOrdinal == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal() ) {
			if ( forceLto ) {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.LTO.ordinal();	
			}
			else {
				deviceModelOrdinal = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
			}
		}
		
		return deviceModelOrdinal;
	}

	private boolean isKnownDevice() {

		boolean status = false;
		final String methodName = MESSAGE_KEYS[2];

		if ( deviceInfo != null ) {

			byte family_code = deviceInfo.getFamilyCode();
			byte model_code  = deviceInfo.getModelCode();

			// Only family 0x20 with model 0x10 counts as known.
			if ( family_code == 0x20 && model_code == 0x10 ) {
				status = true;
			}
		}

		debug.exit( methodName, className, MESSAGE_KEYS[251], status ? MESSAGE_KEYS[66] : MESSAGE_KEYS[138]);
		return status;
	}

	private boolean verifyKeys(RSAPublicKey webServiceKey,
			RSAPublicKey mappingKey, PublicKey[] publicCertChain,
			SecretKey symKey) throws KLMException {
		final String METHOD = MESSAGE_KEYS[232];
		debug.entry(MESSAGE_KEYS[2], className, METHOD, hosts);

		// Once the crypto helper is ready, no key is checked at all.
		if (cryptoHelper.isReady())
			return true;

		if (webServiceKey != null) {
			byte[] keyEncoded = webServiceKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[230]
					+ EkmSessionThread.bytesToHex(hashedKey));

			// The comparison is exact and case-sensitive, so the hex must be produced the same way
			// bytesToHex produced it at record time. A null argument skips its slot, so it always
			// passes.
			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[0]) != 0)
				return false;
		}

		if (mappingKey != null) {
			byte[] keyEncoded = mappingKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[229]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[1]) != 0)
				return false;
		}

		// Only the first two chain entries are compared; later entries are ignored.
		if (publicCertChain != null && publicCertChain[0] != null) {
			byte[] keyEncoded = publicCertChain[0].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[228]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[2]) != 0)
				return false;
		}

		if (publicCertChain != null && publicCertChain[1] != null) {
			byte[] keyEncoded = publicCertChain[1].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[227]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[3]) != 0)
				return false;
		}

		if (symKey != null) {
			byte[] keyEncoded = symKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[231]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[4]) != 0)
				return false;
		}

		debug.exit(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[66]);
		return true;
	}

	private void recordKeyHashes(RSAPublicKey webServiceKey,
			RSAPublicKey mappingKey, PublicKey[] publicCertChain,
			SecretKey symKey) throws KLMException {
		final String METHOD = MESSAGE_KEYS[248];
		debug.entry(MESSAGE_KEYS[2], className, METHOD);

		if (this.cryptoHelper.isReady())
			return;

		// The array is created once and reused. A slot whose argument is null keeps its earlier
		// digest.
		if (this.hosts == null)
			this.hosts = new String[5];

		if (webServiceKey != null) {
			byte[] keyEncoded = webServiceKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			hosts[0] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[246]
					+ hosts[0]);
		}

		if (mappingKey != null) {
			byte[] keyEncoded = mappingKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[1] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[245]
					+ hosts[1]);
		}

		if (publicCertChain != null && publicCertChain[0] != null) {
			byte[] keyEncoded = publicCertChain[0].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[2] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[250]
					+ hosts[2]);
		}

		if (publicCertChain != null && publicCertChain[1] != null) {
			byte[] keyEncoded = publicCertChain[1].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[3] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[249]
					+ hosts[3]);
		}

		if (symKey != null) {
			byte[] keyEncoded = symKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[4] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[247]
					+ hosts[4]);
		}

		debug.exit(MESSAGE_KEYS[2], className, METHOD);
	}

	private void storeDriveEntry(byte[] reqkeyBytes, String requestTag,
			String[] dBSerialNo, String login, boolean rekey) {
		final String METHOD = MESSAGE_KEYS[244];
		try {

			// The serial attributes are written only when exactly two serials are given; otherwise
			// only the login and rekey flag are stored.
			if (dBSerialNo != null && dBSerialNo.length == 2) {
				debug.trace(
						MESSAGE_KEYS[2],
						className,
						METHOD,
						requestTag + MESSAGE_KEYS[222] + dBSerialNo[0]
								+ " " + dBSerialNo[1]);
				debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
						+ MESSAGE_KEYS[243] + login);

				// The id and value arrays are parallel: entry i of one names entry i of the other,
				// so reordering either one mislabels the stored attributes.
				String[] id_values = new String[] { MESSAGE_KEYS[221],
						MESSAGE_KEYS[220],
						MESSAGE_KEYS[242],
						MESSAGE_KEYS[241],
				};

				String[] val_values = new String[] { dBSerialNo[0],
						dBSerialNo[1],
						login,
						(rekey) ? MESSAGE_KEYS[66] : MESSAGE_KEYS[138], };

				DeviceEntryHelper.setObject(reqkeyBytes, id_values, val_values);
			} else {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
						+ MESSAGE_KEYS[243] + login);

				String[] id_values = new String[] { MESSAGE_KEYS[242],
						MESSAGE_KEYS[241],
				};

				String[] val_values = new String[] { login,
						(rekey) ? MESSAGE_KEYS[66] : MESSAGE_KEYS[138],
				};

				DeviceEntryHelper.setObject(reqkeyBytes, id_values, val_values);
			}
		} catch (Exception exc) {
			debug.trace(MESSAGE_KEYS[2], className, METHOD, exc);
			try {
				StringBuffer sb = new StringBuffer();
				String ff = TKLMUtil.byteArrayToHexString(reqkeyBytes);
				sb.append(MESSAGE_KEYS[219] + ff);
				if (dBSerialNo != null) {
					for (int ii = 0; ii < dBSerialNo.length; ii++)
						sb.append(MESSAGE_KEYS[120] + ii + MESSAGE_KEYS[218]
								+ dBSerialNo[ii]);
				}
				this.recordAuditEvent(
						messages.getFormattedString(MESSAGE_KEYS[217],
								new Object[] { sb.toString() })
								+ exc.getLocalizedMessage(),
						(byte) 15);
			} catch (Exception exc2) {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, exc2);
			}
		}
	}

	private void storeDriveEntry(byte[] reqkeyBytes, String requestTag,
			String[] dBSerialNo) {
		final String METHOD = MESSAGE_KEYS[216];
		try {

			// Unlike the overload above, nothing at all is stored unless exactly two serials are
			// given.
			if (dBSerialNo == null || dBSerialNo.length != 2) {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
						+ MESSAGE_KEYS[223]);
				return;
			}

			debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
					+ MESSAGE_KEYS[222] + dBSerialNo[0] + " "
					+ dBSerialNo[1]);

			String[] id_values = new String[] { MESSAGE_KEYS[221],
					MESSAGE_KEYS[220],
			};

			String[] val_values = new String[] { dBSerialNo[0],
					dBSerialNo[1], };

			DeviceEntryHelper.setObject(reqkeyBytes, id_values, val_values);
		} catch (Exception exc) {
			debug.trace(MESSAGE_KEYS[2], className, METHOD, exc);
			try {
				StringBuffer sb = new StringBuffer();
				String ff = TKLMUtil.byteArrayToHexString(reqkeyBytes);
				sb.append(MESSAGE_KEYS[219] + ff);
				if (dBSerialNo != null) {
					for (int ii = 0; ii < dBSerialNo.length; ii++)
						sb.append(MESSAGE_KEYS[120] + ii + MESSAGE_KEYS[218]
								+ dBSerialNo[ii]);
				}
				this.recordAuditEvent(
						messages.getFormattedString(MESSAGE_KEYS[217],
								new Object[] { sb.toString() })
								+ exc.getLocalizedMessage(),
						(byte) 15);
			} catch (Exception exc2) {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, exc2);
			}
		}
	}

	private boolean isKeyGroupEligible(KeyGroup keyGroup) throws KLMException {
		// The first flag overrides everything else and makes every group eligible. With the second
		// flag set, a missing or unparseable date makes every group ineligible.
		String skip = (String) config2.get(MESSAGE_KEYS[234]);
		if (skip != null && skip.equalsIgnoreCase(MESSAGE_KEYS[138]))
			return true;

		boolean rc = true;

		skip = (String) config2.get(MESSAGE_KEYS[240]);
		if (skip != null && skip.equalsIgnoreCase(MESSAGE_KEYS[66])) {

			String skipDateStr = (String) config2.get(MESSAGE_KEYS[239]);

			if (skipDateStr != null) {
				final SimpleDateFormat dateFormat = new SimpleDateFormat(
						MESSAGE_KEYS[236]);

				Date backupDate = null;
				try {
					backupDate = dateFormat.parse(skipDateStr);
				} catch (ParseException e) {
					String METHOD = MESSAGE_KEYS[238];
					debug.trace(MESSAGE_KEYS[2], className, METHOD,
							MESSAGE_KEYS[235]);
					return false;
				}

				// a key group created after the configured date is not eligible
				if (backupDate == null
						|| keyGroup.getCreationDate().after(backupDate)) {
					return false;
				}
			} else {
				String METHOD = MESSAGE_KEYS[238];
				debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[237]);
				return false;
			}
		}

		return rc;
	}

	private boolean isBackupCurrent(KeyGroup keyGroup) throws KLMException {
		boolean rc = true;

		String skip = (String) config2.get(MESSAGE_KEYS[234]);
		if (skip == null || !skip.equalsIgnoreCase(MESSAGE_KEYS[138])) {

			Date backupDate = APIUtil.getDataStore().getLastBackupDate();
			// No recorded backup means no group counts as backed up unless the override flag is
			// set.
			rc = backupDate != null
					&& !keyGroup.getCreationDate().after(backupDate);
		}

		return rc;
	}

	private KLMDeviceType lookupDeviceType2(String equipType)
			throws KLMException {
		return ServiceFactory.getDeviceService().lookupDeviceType(null,
				equipType);
	}

	static String getLabel() {
		return className;
	}

	static KMSDebug getDebugger(EkmSessionThread ssnthd) {
		return ssnthd.debug;
	}

	private String decodeKeyLabel(byte[] dpReqBytes, byte mask2, byte mask1) {
		final String METHOD = MESSAGE_KEYS[253];

		debug.entry(MESSAGE_KEYS[2], className, METHOD);

		String cipred_label_as_string = null;

		try {
			ByteReader reqBytes = new ByteReader(dpReqBytes);
			ResponseRecord rspRecord;

			reqBytes.readHeader();
			int inDex = reqBytes.getOffset();

			// skip the optional prefixes that may precede the device record
			if ((dpReqBytes[inDex] == (byte) 0x21)
					& (dpReqBytes[inDex + 1] == (byte) 0x00)) {
				inDex += 12;
			}

			if ((dpReqBytes[inDex] == (byte) 0x21)
					& (dpReqBytes[inDex + 1] == (byte) 0xFE)) {
				inDex += 4;
			}

			if ((dpReqBytes[inDex] == (byte) 0x20)
					& (dpReqBytes[inDex + 1] == (byte) 0x20)) {
				inDex += 32;
			}

			// A fixed 12 bytes always come before the device record, whichever prefixes were
			// present.
			inDex += 12;

			DeviceRecord deviceRecord = new DeviceRecord(dpReqBytes, inDex);
			inDex += deviceRecord.getLength();

			rspRecord = new ResponseRecord(dpReqBytes, inDex);

			// The label is the response record's tag rendered as hex, not a decoded string.
			String field14Str = EkmSessionThread.bytesToHex(rspRecord.getTag());
			cipred_label_as_string = field14Str;

			debug.exit(MESSAGE_KEYS[2], className, METHOD);
			return cipred_label_as_string;

		} catch (Exception exc) {
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[13] //$NON-NLS-1$
					+ exc.getMessage());
		}

		debug.exit(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[252]);
		return null;
	}

	private static char[] toXorChars(String aStr) {
		char[] aCHARs = aStr.toCharArray();
		final int XOR_THIS_INT = 0x08 ^ 0x07; // 15
		int length;
		do {
			length = aCHARs.length;
			if (length >= 2)
				return aCHARs;
		} while (length == 0);

		aCHARs[0] ^= XOR_THIS_INT;
		return aCHARs;
	}

	private static String fromXorChars(char[] aCHARs) {
		int ii = 0;
		do {
			int xorKey;
			// The XOR key cycles with period 5; for example, index 7 uses 126 because 7 % 5 == 2.
			switch (ii % 5) {
			case 0:
				xorKey = 4;
				break;
			case 1:
				xorKey = 16;
				break;
			case 2:
				xorKey = 126;
				break;
			case 3:
				xorKey = 101;
				break;
			default:
				xorKey = 15;
				break;
			}
			aCHARs[ii] = (char) (aCHARs[ii] ^ xorKey);
			ii++;
		} while (ii < aCHARs.length);

		// Interned so that equal decoded strings share one instance.
		return new String(aCHARs).intern();
	}

	/**
	 * The device type of the given name, as the data store holds it.
	 */
	private KLMDeviceType resolveDeviceType(String name) throws KLMException {
		return KeyStoreManager.getInstance().getDeviceType(name);
	}
}
