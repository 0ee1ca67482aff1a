package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.LinkedList;

import javax.crypto.SecretKey;

/**
 * Thread that holds the state of one transport connection, from its certificates and keys to its
 * pending requests and counters.
 */
class EkmSessionThread extends Thread {
    Audit audit = null;
    Transport transport;
    EkmServer config;
    RequestHandler connector;
    LinkedList pendingRequests;
    boolean running = true;
    byte[] payload = null;
    ProcessorContext deviceCertificateHolder = null;
    SpikeWorker dataStore = null;
    DeviceRecord deviceInfo = null;
    RSAPublicKey primaryRsaKey = null;
    RSAPublicKey backupPublicKey = null;
    CryptoHelper cryptoHelper = null;
    Config config2 = null;
    EventListener certificateValidator = null;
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
    int fullMask = 255;
    int ackCode = 113;
    int nakCode = 254;
    int busyCode = 223;
    int timeoutCode = 214;
    /**
     * Must stay declared after fullMask; a forward reference in a field initializer does not
     * compile.
     */
    int currentMask = fullMask;
    byte flag;
    String deviceId = null;
    String deviceName = null;
    String deviceModel = null;
    String[] aliases = null;
    X509Certificate clientCert = null;
    boolean certificateSeen = false;
    byte[] challenge = null;
    String keyGroupName = null;
    SecretKey aesKey = null;
    String keyAlias = null;
    byte[] nonce = null;
    int retryCount = 0;
    String clientName = MESSAGE_KEYS[3];
    /**
     * Stores an ordinal, so reordering the DefaultDeviceType constants changes this value.
     */
    int deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
    private static String logPrefix;
    private static String logSuffix;

    private static final String headerLabel;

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
    int keyVersionState = 0;
    static final int STATE_1 = 1;
    static final int STATE_2 = 2;
    static final int STATE_3 = 3;
    static final String LABEL_L;
    static final String LABEL_M;
    static final String LABEL_N;
    static final String LABEL_O;
    static final String LABEL_P;
    static final String LABEL_Q;
    static final String LABEL_R;
    static final String LABEL_S;

    private static final String[] MESSAGE_KEYS;

}
