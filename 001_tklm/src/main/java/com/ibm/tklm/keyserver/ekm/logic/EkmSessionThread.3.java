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
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.tklm.keyserver.ekm.drivetable.DeviceEntryHelper;
import com.ibm.tklm.keyserver.ekm.keygroups.KeyGroup;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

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
import java.util.LinkedList;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves one device session of the key protocol. Its fields carry state from one message to the
 * next, and processRequest reads and rewrites them without locking.
 */
class EkmSessionThread extends Thread {

    /**
     * Consulted in case 255 before the runtime event for an unrecognised device is recorded.
     */
    Audit audit = null;
    EkmServer config;
    RequestHandler connector;
    LinkedList pendingRequests;
    boolean running = true;
    /**
     * Client data from the session's opening envelope, copied into every key envelope sent back.
     */
    byte[] payload = null;

    /**
     * Records from the opening message in case 255. They are reused to build the closing reply in
     * case 254 and cleared there.
     */
    ProcessorContext deviceCertificateHolder = null;
    KeyRecord dataStore = null;
    DeviceRecord deviceInfo = null;
    /**
     * Transport keys from the key list of case 223. primaryRsaKey holds a key whose modulus array
     * is shorter than 256 bytes, and backupPublicKey one whose array is 256 bytes or longer.
     */
    RSAPublicKey primaryRsaKey = null;
    RSAPublicKey backupPublicKey = null;
    CryptoHelper cryptoHelper = null;
    Config config2 = null;
    /**
     * Decides in case 214 whether a presented certificate is accepted.
     */
    EventListener certificateValidator = null;
    /**
     * Cleared whenever a key reply is built or verifyKeys fails.
     */
    String[] hosts = null;

    private KMSDebug debug = KMSDebug.getInstance();

    private PropertyResource messages = new PropertyResource(EkmSessionThread.MESSAGE_KEYS[0]);

    private static String className;

    /** Message codes; each one selects a branch of processRequest. */
    int fullMask = 0x00FF;
    /**
     * Together with fullMask these codes equal the case labels of processRequest. fullMask 0x00FF
     * is 255, ackCode 0x0071 is 113, nakCode 0x00FE is 254, busyCode 0x00DF is 223 and timeoutCode
     * 0x00D6 is 214. Each successful branch sets currentMask to the code it expects next. A normal
     * session therefore runs 255, then 214 or 223, then 223, then 113, and finally 254, which sets
     * currentMask back to 255.
     */
    int ackCode = 0x0071;
    int nakCode = 0x00FE;
    int busyCode = 0x00DF;
    int timeoutCode = 0x00D6;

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

    /**
     * Default client name, used until a request resolves the device type.
     */
    String clientName = EkmSessionThread.MESSAGE_KEYS[3];

    /**
     * Type of the device being served. Each request sets it from the stored entry or from the
     * defaults.
     */
    int deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();

    private static String logPrefix;
    private static String logSuffix;
    /**
     * Names the device-type attribute that holds the approval policy.
     */
    private static final String deviceTypeAttributeKey;

    static final int FIELD_TAG_10 = 10;

    static final int FIELD_TAG_12 = 12;

    static final int MSG_TYPE_13 = 13;

    static final int FIELD_TAG_14 = 14;

    static final int MSG_TYPE_17 = 17;

    static final int FIELD_TAG_19 = 19;

    /**
     * 1, 2 or 3 for protocol revisions 17, 16 and 19, as negotiated in case 255.
     */
    int keyVersionState = 0;

    /**
     * LABEL_L, LABEL_M and LABEL_N are passed to storeDriveEntry and updateDriveEntry by the
     * KeyHeader, ParserHolderPlaceholder and KeyImportRequest branches respectively.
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
                        ProcessorContext context = reader.getAttributes().getContext();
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
                                                KeyBody body = entries[0].getBody();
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
                                    // ParserHolderPlaceholder replies. Import replies use -31 and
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
                                    updateDriveEntry(challenge, LABEL_L, aliases);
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
                                if (!(message instanceof ParserHolderPlaceholder)) {
                                    // Key import request. An empty entry list gets reason 48
                                    // before the mode is checked. Modes 2 and 3 only recover the
                                    // data key and rewrap it for the transport key. Modes 0 and 1
                                    // also resolve recipient certificates and rewrap the key for
                                    // each one. Any other mode gets reason 35.
                                    if (message instanceof KeyImportRequest) {
                                        KeyImportRequest request = (KeyImportRequest) message;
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
                                    // A message that is none of KeyHeader, KeyImportRequest or
                                    // ParserHolderPlaceholder is refused with reason 44.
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
                                ParserHolderPlaceholder request = (ParserHolderPlaceholder) message;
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
                                    keyVersion = entries[1].getHeader().getKeyVersion();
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
                                        keyAlias = RequestHandler.keyAliasFromBytes(keyId);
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
                                    updateDriveEntry(challenge, LABEL_M, aliases);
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
                                    ((KeyBlobHeaderPlaceholder) request.getAttributes().getMessage()).getResultCode(),
                                    ((KeyBlobHeaderPlaceholder) request.getAttributes().getMessage()).getReasonCode(),
                                    ((KeyBlobHeaderPlaceholder) request.getAttributes().getMessage()).getVersion(),
                                    ((KeyBlobHeaderPlaceholder) request.getAttributes().getMessage()).getRevision(),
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
                        KeyBlobHeaderPlaceholder header = (KeyBlobHeaderPlaceholder) envelope.getAttributes().getMessage();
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
                            if (deviceEntry.getDeviceCertificate() != null) {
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
}
