/*
 * Decides whether a device that presents a serial number and an external key may be served, based
 * on a status attribute of its device type read through KeyStoreManager. checkDevice first turns
 * away a 12-byte all-zero serial while auditing is on. It then looks the device up, reads the
 * type's status and, by which status constant matches, grants, defers, admits or refuses it.
 * Results are the RESULT_ integer codes, and runtime audit events go through TKLMUtil. All state
 * is static: a lazily created singleton, debug and audit handles, and a text table built in the
 * static initializer, which must finish before any trace or message lookup.
 */
package com.ibm.tklm.keyserver.ekm.km;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.keyserver.ekm.drivetable.DeviceEntryHelper;

import java.util.Hashtable;

/**
 * One instance is shared through getInstance, and the class has no instance fields, so every
 * checkDevice call works only on the static state below.
 */
public class DeviceRegistrar {
        /**
         * Instance of DeviceRegistrar.
         */
        static DeviceRegistrar instance;

        /**
         * Set once in the static initializer; audit is replaced again at the start of each
         * checkDevice call.
         */
        private static KMSDebug debug;
        private static Audit audit;
        private static PropertyResource resources;
        /**
         * Tag passed with every debug.trace call; it is assigned last in the static initializer.
         */
        private static String traceTag;
        /**
         * Name of the device type attribute whose value selects the branch taken in checkDevice.
         */
        private static final String deviceStatusKey;
        private static final String keyName;
        /**
         * Compared case-insensitively against the status attribute in the order known, all,
         * pending, so the first match decides the branch.
         */
        public static final String STATUS_ACCEPT_KNOWN = "";
        public static final String STATUS_ACCEPT_ALL = "";
        public static final String STATUS_ACCEPT_PENDING = "";
        /**
         * Codes returned by checkDevice; RESULT_UNKNOWN is only its starting value, because every
         * path replaces it.
         */
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_PENDING = 1;
        public static final int RESULT_FAILED = 2;
        public static final int RESULT_INVALID = 3;
        public static final int RESULT_UNKNOWN = 4;

        /**
         * Construct a DeviceRegistrar.
         *
         * @exception KLMException
         */
        private DeviceRegistrar() throws KLMException {
	}

        /**
         * Get the DeviceRegistrar instance, creating it on first use.
         *
         * @return the shared instance
         * @exception KLMException
         */
        public static synchronized DeviceRegistrar getInstance()
            throws KLMException {
            // Because the method is synchronized, the null check and creation happen as one step,
            // so concurrent first calls still yield a single instance.
            if (instance == null) {
                instance = new DeviceRegistrar();
            }
            return instance;
        }

        /**
         * Checks whether a device with the given serial number and external
         * key may be served, according to the status attribute of its device
         * type. Depending on that status an unknown device may be added as
         * accepted or as pending.
         *
         * @param deviceType The device type name.
         * @param serialNumber The device serial number.
         * @param externalKey The external key presented by the device.
         * @return RESULT_SUCCESS, RESULT_PENDING, RESULT_FAILED, or
         *         RESULT_INVALID for an all-zero 12 byte serial number
         *         while auditing is on.
         */
        public int checkDevice(String deviceType,
            String serialNumber,
            byte externalKey[],
            String tableName,
            String distributionName,
            String remoteAddr) {
            // The method name and all trace and message texts come from the strings table by
            // index, so these indexes depend on the order of the encoded array.
            String methodName = strings[4];
            debug.trace(strings[8], traceTag, methodName,
                strings[11] +
                        deviceType);
            debug.trace(strings[8], traceTag, methodName,
                strings[14] +
                        serialNumber);

            // Overwrites the shared static handle on every call, replacing the one set in the
            // static initializer.
            audit = TKLMUtil.getAudit();

            KLMDevice device = null;
            // Starts as RESULT_UNKNOWN; each branch of the try, and the catch, assigns its own
            // code before the single return.
            int exitPoint = 4;
            // Both conversions use the platform default charset, so the 12-byte test below counts
            // encoded bytes, not characters.
            byte serialNumberBytes[] = serialNumber.getBytes();
            String externalKeyString = new String(externalKey);
            String identifier = externalKeyString + serialNumber;

            KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
            try {
                // isAllZero returns true when some byte is nonzero, so this test passes only for a
                // serial whose encoding is exactly 12 bytes, all zero.
                if ((serialNumberBytes.length == 12) &&
                        (!isAllZero(serialNumberBytes))) {
                    String strToHash = externalKeyString +
                            strings[17];
                    debug.trace(strings[8], traceTag,
                        strings[20],
                        strings[24] +
                                    strToHash);

                    // Only while auditing is on does such a serial get a runtime event and
                    // RESULT_INVALID without touching the key store; otherwise it continues to the
                    // normal lookups.
                    if (audit.isOn(strings[28], strings[1])) {
                        Runtime_Event rEvent =
                                        new Runtime_Event(this,
                                                strings[3],
                                                resources.getString(strings[7]) + " " +
                                                                        resources.getFormattedString(strings[13],
                                                                                new Object[] {
                                                        serialNumber,
                                                        externalKeyString }),

                                                true);
                        rEvent.setAuditMsg(strings[20]);
                        audit.record(rEvent);
                        return 3;
                    }
                }

                // Every lookup from here on is inside the try, so an exception from any of them
                // ends in the catch below with RESULT_FAILED.
                KeyStoreManager keyStoreManager =
                                KeyStoreManager.getInstance();

                // The known device is found by the serial string itself, while the pending lookups
                // below use the hex form of the serial bytes.
                device = keyStoreManager.findDevice(serialNumber);
                int instanceId =
                                keyStoreManager.getDeviceType(
                                        deviceType).getInstanceId();

                // The status is read per device type instance; a null value matches no constant
                // and ends in the final else with RESULT_FAILED.
                String devStatus =
                                keyStoreManager.getDeviceTypeAttribute(
                                        deviceStatusKey, instanceId);
                if ((devStatus != null) && (devStatus.equalsIgnoreCase(STATUS_ACCEPT_KNOWN))) {
                    debug.trace(strings[8], traceTag, methodName,
                        strings[23]);
                    // Only a device that exists and is not pending yields RESULT_SUCCESS here.
                    if ((device != null) && (!device.isPending())) {

                        if (device.isPending()) {
                            exitPoint = 1;
                        } else {
                            exitPoint = 0;
                        }
                    } else {
                        // A missing or still pending device is audited and gets RESULT_PENDING,
                        // and no entry is created for it.
                        debug.trace(strings[8], traceTag, methodName,
                            strings[27]);
                        TKLMUtil.writeAuditRuntimeFailEvent(this,
                            resources.getFormattedString(strings[0],
                                        new Object[] {
                                                serialNumber,
                                                TKLMUtil.byteArrayToHexString(externalKey) }),
                            null);
                        exitPoint = 1;
                    }
                } else if ((devStatus != null) &&
                        (devStatus.equalsIgnoreCase(STATUS_ACCEPT_ALL))) {
                    // Under this status an unknown serial is admitted unless an exception occurs:
                    // a matching pending entry is accepted, otherwise a new entry is created, and
                    // both give RESULT_SUCCESS.
                    debug.trace(strings[8], traceTag, methodName,
                        strings[6]);
                    if (device == null) {
                        debug.trace(strings[8], traceTag,
                            methodName,
                            strings[10]);

                        KLMDevice pendingDevice =
                                        keyStoreManager.findPendingDevice(
                                                TKLMUtil.byteArrayToHexString(serialNumberBytes),
                                                deviceType);
                        if (pendingDevice != null) {
                            // The entry is accepted by its UUID; one that is no longer pending is
                            // left as it is and still counts as success.
                            if (pendingDevice.isPending()) {
                                keyStoreManager.acceptPendingDevice(
                                    pendingDevice.getDeviceUuid());
                            }
                            exitPoint = 0;
                        } else {
                            // The new entry is created with null initial attributes, and its
                            // creation is then recorded as a runtime audit event.
                            DeviceEntryHelper.createDeviceEntry(externalKey,
                                    serialNumberBytes,
                                    null,
                                    deviceType);
                            exitPoint = 0;
                            TKLMUtil.writeAuditRuntimeFailEvent(this,
                            resources.getFormattedString(strings[13],
                                                new Object[] {
                                                        serialNumber,
                                                        TKLMUtil.byteArrayToHexString(externalKey) }),
                            null);
                        }
                    } else {
                        // A device already known by its serial is admitted as it stands, whether
                        // pending or not.
                        exitPoint = 0;
                    }
                } else if ((devStatus != null) &&
                    (devStatus.equalsIgnoreCase(STATUS_ACCEPT_PENDING))) {
                    // Under this status a known device keeps its state, while an unknown one is
                    // held back as pending.
                    debug.trace(strings[8], traceTag, methodName,
                        strings[16]);
                    if (device != null) {
                        if (device != null) {
                            debug.trace(strings[8], traceTag,
                                methodName,
                                strings[19]);
                        }
                        // Pending gives RESULT_PENDING, accepted gives RESULT_SUCCESS.
                        if (device.isPending()) {
                            exitPoint = 1;
                        } else {
                            exitPoint = 0;
                        }
                    } else {
                        // Starts as RESULT_PENDING; the final code is chosen after the lookup and
                        // creation below.
                        exitPoint = 1;
                        debug.trace(strings[8], traceTag,
                            methodName,
                            strings[22]);
                        String pendingUUID =
                                        TKLMUtil.byteArrayToHexString(serialNumberBytes);

                        KLMDevice pendingDevice =
                                        keyStoreManager.findPendingDevice(
                                                pendingUUID,
                                                deviceType);
                        // An entry is created only when none is pending yet, so repeated requests
                        // from the same serial and type reuse the first entry.
                        if (pendingDevice == null) {
                            debug.trace(strings[8], traceTag,
                                methodName,
                                strings[26]);

                            // The new entry gets exactly one initial attribute, both its name and
                            // value taken from the strings table.
                            Hashtable<String, String> initialAttributes =
                                            new Hashtable<>();
                            initialAttributes.put(strings[30],
                                strings[2]);

                            pendingDevice =
                                            DeviceEntryHelper.createDeviceEntry(externalKey,
                                                    serialNumberBytes,
                                                    initialAttributes,
                                                    deviceType);

                            // When creation returns null the pending entry is looked up again, and
                            // an entry found this way is treated like a created one.
                            if (pendingDevice == null) {
                                pendingDevice =
                                                keyStoreManager.findPendingDevice(
                                                        pendingUUID,
                                                        deviceType);
                            }

                            // The audit event is written only for an entry that was created, or
                            // found after creation, during this call.
                            if (pendingDevice != null) {
                                String msgParm =
                                    resources.getString(strings[5]) +
                                    strings[9] +
                                    serialNumber +
                                    strings[12] +
                                    TKLMUtil.byteArrayToHexString(externalKey);

                                debug.trace(strings[8], traceTag,
                                    methodName,
                                    strings[15]);
                                TKLMUtil.writeAuditRuntimeFailEvent(this,
                                    msgParm, null);
                            }
                        }

                        // No entry after both lookups and the creation means RESULT_FAILED;
                        // otherwise RESULT_PENDING, also when the first lookup already found an
                        // entry.
                        if (pendingDevice == null) {
                            debug.trace(strings[8], traceTag,
                                methodName,
                                strings[18]);
                            exitPoint = 2;
                        } else {
                            exitPoint = 1;
                        }
                    }
                } else {
                    // A null status, or one matching no constant, refuses the device: it is
                    // audited and gets RESULT_FAILED.
                    debug.trace(strings[8], traceTag, methodName,
                        strings[21]);

                    String msgParm =
                        resources.getString(strings[5]) + strings[9] +
                        serialNumber + strings[12] +
                        TKLMUtil.byteArrayToHexString(externalKey);

                    debug.trace(strings[8], traceTag, methodName,
                        strings[25]);
                    TKLMUtil.writeAuditRuntimeFailEvent(this, msgParm,
                        null);
                    exitPoint = 2;
                }
            } catch (Exception e) {
                // Any exception in the try is traced, audited with the exception attached, and
                // turned into RESULT_FAILED instead of being thrown to the caller.
                debug.trace(strings[8], traceTag, methodName, e);
                TKLMUtil.writeAuditRuntimeFailEvent(this,
                    strings[29], e);

                exitPoint = 2;
            }
           return exitPoint;
        }

        /**
         * Check whether the bytes contain a non-zero value.
         *
         * @return false If every byte is 0.
         *         true  If at least one byte is not 0.
         */
        public static boolean isAllZero(byte[] key) {
            boolean allZero = true;

            // The scan stops at the first nonzero byte; for {0, 0, 5} it stops at index 2 and the
            // method returns true.
            for (int i = 0; i < key.length; i++) {
                if (key[i] != 0) {
                    allZero = false;
                    break;
                }
            }

            // An empty array leaves allZero true, so it returns false, the same as an array of
            // zeros.
            if (allZero) {
                return false;
            }

            return true;
    }

        /**
         * Texts for traces, audit messages and the resource bundle name, indexed throughout
         * checkDevice; filled once in the static initializer.
         */
        private static final String[] strings;

        // Decoding of the obfuscated string constants.
        private static char[] toXorChars(String s){
            // Only a one-character string is changed, by XOR of that character with 59; empty
            // strings and strings of two or more characters come back unchanged.
            char chars[] = s.toCharArray();
            for(;chars.length >= 2;) return chars;
            for(; chars.length <= 0;) return chars;
            chars[0] ^= 59 /*';'*/;
            return chars;
        }

        private static String fromXorChars(char chars[]){
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles every five positions; index 7 gives 7 % 5 = 2 and uses 96, the
                // same key as index 2.
                switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 59;
                    break;
                }
                chars[i] ^= key;
            }
            // Interning makes equal results share a single String instance.
            return (new String(chars)).intern();
        }
	static {
            // Each constant goes through toXorChars and then fromXorChars, the same two steps
            // applied to every table entry below.
            keyName = fromXorChars(toXorChars(""));
            deviceStatusKey = fromXorChars(toXorChars(""));

            String encoded[] = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
            };
            // 32 slots, one per encoded entry, covering the highest index used, strings[31].
            String decoded[] = new String[32];
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] = fromXorChars(toXorChars(encoded[i]));
            }
            strings = decoded;

            instance = null;
            debug = KMSDebug.getInstance();
            audit = Audit.getInstance();
            // Must follow the assignment of strings, because the bundle name is its last entry.
            resources = new PropertyResource(strings[31]);
            traceTag = fromXorChars(toXorChars(""));
        }
}
