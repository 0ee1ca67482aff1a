/*
 * Receives one device connection's messages from a Transport, checks each one, and passes it to a
 * SpikeWorker thread picked by the message's session-id and payload bytes. LogicProcessMsg handles
 * the first message in full, then keeps receiving in a loop until the run flag is cleared or the
 * transport fails. Along the way it rejects bad messages with status replies built by
 * statusMessage and sent by sendMsg, and it validates unknown or pending devices through
 * getRoutingInfoFromMsg, validateDevice and DeviceRegistrar. Workers are kept in the shared table;
 * dispose and the exception handlers shut them all down. The static helpers convert between bytes,
 * hex text and 12-byte DKI name fields.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.drivetable.DeviceEntryHelper;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.km.DeviceRegistrar;
import com.ibm.tklm.keyserver.ekm.logic.AlgorithmPolicy;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;
import com.ibm.tklm.keyserver.ekm.transport.MessageHeader;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.tklm.keyserver.ekm.transport.TransportMessage;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.security.auth.Subject;

/**
 * Receives device messages from a transport and hands them to per-device
 * worker threads.
 */
public class SpikeLogic extends Thread {
    /**
     * Audit singleton, assigned in the constructor; isOn is checked before each record so events
     * are only built when auditing is enabled.
     */
    Audit audit = null;
    /**
     * Connection that every message is received from and every reply is sent on; the same object
     * goes to each SpikeWorker created here, and sendMsg locks on it.
     */
    Transport trans;
    EkmServer params;

    /**
     * Maps the session-id text joined with the payload text to its worker; a key already present
     * reuses that worker, so each key gets one worker thread and one queue.
     */
    Hashtable table = new Hashtable(10);
    /**
     * Cleared by dispose; LogicProcessMsg reads it only at the top of its receive loop, so it does
     * not cut short a receive that is already waiting.
     */
    boolean run = true;
    /**
     * Stays null when CryptoHelper construction fails; LogicProcessMsg then rejects the first
     * message with status -18, reason 15.
     */
    CryptoHelper crypto = null;

    // Debug
    private KMSDebug debug = KMSDebug.getInstance();

    private static String className;

    // Constants needed for converting a byte array to a hex string.
    private static final String HEX;
    /**
     * (b & 0xF0) / 0x10 gives the high nibble and b & 0x0F the low one, each an index from 0 to 15
     * into HEX.
     */
    private static final int HIGHORDERMASK = 0xF0;
    private static final int LOWORDERMASK = 0x0F;
    private static final int BASE = 0x10;

    /**
     * Static, so the first message handled in the receive loop of any SpikeLogic sets it and the
     * mode audit event is skipped by all later ones.
     */
    private static boolean do_oem_audit_msg_once = false;
    private static PropertyResource oemResource;
    private static PropertyResource messageResource;
    private static final String DEVICE_AutoPendAutoDisc;
    /**
     * Built in the constructor and handed to ResponseBuilder whenever routing info is parsed from
     * a message.
     */
    private ProtocolSession spikeClientProcessor = null;

    /**
     * Constants unmasked once by the static initializer and referenced by index throughout the
     * class.
     */
    private static final String[] strings;

    static {
        // HEX and strings are final and filled here, so they are ready before any constructor or
        // static helper uses them.
        DEVICE_AutoPendAutoDisc = decode("");
        HEX = decode("");
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        // Each masked entry is unmasked in place of its index, so strings[i] matches encoded[i].
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        // className and both resource bundles come from fixed indexes, so the encoded array must
        // keep all 57 entries in this order.
        className = strings[53];
        oemResource = new PropertyResource(strings[56]);
        messageResource = new PropertyResource(strings[55]);
    }

    // Removes the XOR masking from a stored string constant.
    private static String decode(String masked) {
        // Each character is XORed with a key chosen by its position modulo 5: position 0 uses 69,
        // position 7 uses 79 and position 9 uses 1. Because XOR undoes itself, applying the same
        // keys again restores the masked form. Interning lets equal constants share one String.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 69;
                break;
            case 1:
                key = 54;
                break;
            case 2:
                key = 79;
                break;
            case 3:
                key = 124;
                break;
            default:
                key = 1;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Saves the transport and server parameters, builds the ProtocolSession, and then tries to
     * create the CryptoHelper. A KLMException from the session setup propagates to the caller. A
     * failure in CryptoHelper is absorbed.
     */
    public SpikeLogic(Transport trans, EkmServer params) throws Exception {
        this.audit = Audit.getInstance();
        debug.entry(strings[1], className, strings[53]);

        this.trans = trans;
        this.params = params;
        // Construct the processor
        try {
            // A KLMException here is printed and rethrown, so no SpikeLogic is ever built without
            // its ProtocolSession.
            CertificateCryptoProvider processorContext = new CertificateCryptoProvider(crypto,
                    params);
            spikeClientProcessor = new ProtocolSession(processorContext);
        } catch (KLMException e) {
            e.printStackTrace();
            throw e;
        }

        debug.trace(strings[1], className, strings[52], strings[51]
                + this.trans.getInetAddress());
        debug.trace(strings[1], className, strings[52], strings[54]
                + this.trans.getPort());
        try {
            // The next line sometimes throws an Exception intended to be
            // caught here.
            crypto = new CryptoHelper(params);

        } catch (Exception ex) {
            // Any CryptoHelper failure is only traced, and crypto stays null. The object is still
            // built, and LogicProcessMsg answers the first message with a crypto failure status.
            debug.trace(strings[1], className, strings[53], ex);
            crypto = null;
        }
        debug.exit(strings[1], className, strings[53]);
    }

    /**
     * Gets the server Subject from ContextManagerFactory and runs a SpikeRunAction for this object
     * under it. An exception from either step is only traced, and the thread then ends.
     */
    @Override
    public void run() {
        debug.entry(strings[1], className, strings[36] + getName());
        Subject s = null;
        try {
            s = ContextManagerFactory.getInstance().getServerSubject();
            ContextManagerFactory.getInstance().runAsSpecified(s,
                    new SpikeRunAction(this));
        } catch (Exception e) {
            debug.trace(strings[1], className, strings[35], e);
        }
        debug.exit(strings[1], className, strings[36] + getName());
    }

    /**
     * Shuts down every worker currently in the table and clears run. It does not close the
     * transport; the receive loop stops only when it next checks the flag.
     */
    public void dispose() {
        debug.entry(strings[1], className, strings[44]);
        Enumeration e = table.elements();
        while (e.hasMoreElements()) {
            SpikeWorker sw = (SpikeWorker) e.nextElement();
            sw.shutdown();
        }
        run = false;
        debug.exit(strings[1], className, strings[44]);
    }

    /**
     * Handles the whole life of one connection. The first message is checked on its own: crypto
     * must exist, the flags must be supported, and an unknown or pending device must pass
     * validation. The message is then queued to its worker. After that, the loop repeats the same
     * checks for each new message. The three exception handlers below shut down all workers and
     * close the transport; the BadConnectionException handler also sends a status reply.
     */
    void LogicProcessMsg() {
        debug.entry(strings[1], className, strings[23]);
        byte[] msg = null;
        try {
            // A success event is recorded before the first receive and again after each message is
            // queued.
            if (audit.isOn(strings[26], strings[29]))
                audit.record(new Runtime_Event(this, strings[20],
                            new String(strings[30]), true));

            // Body of the first message; msg stays in scope so the BadConnectionException handler
            // can still answer it.
            TransportMessage tm = trans.receive();
            msg = tm.getMessageBody(); // get the message
            if (debug.isOn(strings[1])) {
                debug.trace(strings[1], className, strings[23], msg);
            }
            SpikeEnvelope mp = new SpikeEnvelope(msg);
            // debug check!
            debug.trace(strings[1], className, strings[23], strings[6]);
            // Without CryptoHelper no reply can be secured normally, so the message is refused
            // with status -18, reason 15, and the method returns without closing the transport.
            if (crypto == null) {
                if (audit.isOn(strings[26], strings[9])) {
                    Runtime_Event re = new Runtime_Event(this, strings[12],
                            messageResource.getString(strings[15]), false);
                    audit.record(re);
                }

                statusMessage(msg, (byte) 5,
                        (byte) -18, (byte) 15);
                return;
            }

            debug.trace(strings[1], className, strings[23], strings[17]);
            SpikeMessage2 pm = mp.getPayload();

            // Get the WWN and alias from this message.
            byte[] wwnByte = pm.getSessionId();
            // The session id and payload bytes are the routing key, and the payload bytes also
            // serve as the device alias for lookups.
            byte[] aliasByte = pm.getPayload();
            // Both byte arrays are decoded with the charset named by strings[19] and joined. For
            // example, session text "AB" and payload text "CD" give the key "ABCD".
            String wwnString = new String(wwnByte, strings[19]);
            String aliasString = new String(aliasByte, strings[19]);
            String hash = wwnString + aliasString;

            String wwn = null;
            // Decodes the same payload bytes with the charset named by strings[22], falling back
            // to the platform default if that charset cannot be used.
            try {
                wwn = new String(aliasByte, strings[22]);
            } catch (Exception ex) {
                wwn = new String(aliasByte);
            }

            // Unsupported flags are refused with status -18, reason 2, after an audit failure
            // event that includes the flag value.
            if (!EkmServer.EkmFlags.isSupported(pm.getFlagB(), null)) {

                if (audit.isOn(strings[26], strings[9])) {
                    Runtime_Event re = new Runtime_Event(this, strings[12],
                            new String(strings[30]), false);
                    re.setAuditMsg(messageResource.getFormattedString(
                            strings[25],
                            new Object[] { pm.getFlagB() }));
                    audit.record(re);
                }
                statusMessage(msg, (byte) 5,
                        (byte) -18, (byte) 2);
                return;
            }

            SpikeResponse3 ri = null;

            // Device record looked up by the raw alias bytes; null or pending means the device
            // must be identified and checked first.
            KLMDevice deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(aliasByte, null);
            if((deviceEntry == null) || (deviceEntry.isPending() == true)) {
                // Parses the routing header. On a parse failure, getRoutingInfoFromMsg has already
                // sent a reply and throws KLMException, which ends up in the KLMException handler
                // below.
                ri = getRoutingInfoFromMsg(msg, wwn, byteArrayToHexString(wwnByte));
                String deviceType = ri.getDeviceTypeName();
                int deviceTypeIdentifier = ri.getDeviceTypeOrdinal();
                // A device that reports the UNKNOWN type is validated as LTO, both by name and by
                // ordinal.
                if(deviceType.equals(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName())) {
                    deviceType = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
                    deviceTypeIdentifier = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
                }
                int ret = validateDevice(msg, deviceTypeIdentifier, deviceType, wwn, wwnByte);
                // On success the entry is read again, so the code below sees the record as it
                // stands after checkDevice.
                if (ret == 0) {
                	debug.trace(strings[1], className, strings[23], strings[28]);
                    deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(aliasByte, null);
                } else if((ret == 1) || (ret == 2) || (ret == 4)) {
                    try {
                        trans.close();
                        debug.exit(strings[1], className, strings[5]);
                        return;
                    } catch (IOException e) {
                        debug.trace(strings[1], className, strings[23],
                                strings[8] + e.getMessage());
                    }
                    return;
                }
            }

            // No record and an all-zero alias: an audit failure is written, status -17 with reason
            // 1 is sent, and the transport is closed. Unlike the loop below, the receive loop is
            // never entered.
            if (deviceEntry == null && DeviceRegistrar.isAllZero(aliasByte)) {
            	debug.trace(strings[1], className, strings[23],
                        strings[11]);
                TKLMUtil.writeAuditRuntimeFailEvent(this,
                        messageResource.getString(strings[14]) + " "
                                + messageResource.getFormattedString(strings[18],
                                        new Object[] { wwn, byteArrayToHexString(wwnByte) }),
                        null);
                statusMessage(msg, (byte) 5,
                        (byte) -17, (byte) 1);
                try {
                    trans.close();
                } catch (IOException e2) {
                    debug.trace(strings[1], className, strings[23],
                            strings[8] + e2.getMessage());
                }
            } else {
	            // Stores the session-id bytes on the device record, both as a String and through
	            // DeviceEntryHelper under the key strings[21].
	            if ((deviceEntry != null) && (wwnByte != null)) {
	                deviceEntry.setWwn(new String(wwnByte));
	                DeviceEntryHelper.setObject(aliasByte, strings[21], wwnByte);
	            }
	            
	            SpikeWorker sw = null;
	            sw = (SpikeWorker) table.get(hash);
	
	            // The first message for a key creates, registers and starts its worker before the
	            // message is queued, so the worker exists when the queue is used.
	            if (sw == null) { // this is the first connection
	                sw = new SpikeWorker(trans, params, this);
	                table.put(hash, sw);
	                sw.start(); // fire off thread
	            }
	
	            LinkedList ll = sw.getQueue();
	            // Adding under the list's monitor serialises this add with any other code that
	            // locks the same queue.
	            synchronized (ll) {
	                ll.addLast(msg); // put on queue
	            }
	
	            if (audit.isOn(strings[26], strings[29]))
	                audit.record(new Runtime_Event(this, strings[12],
	                            new String(strings[30]), true));
	
	            // Each pass blocks for the next message and repeats the first-message checks, so
	            // one connection can feed several workers keyed by different session and payload
	            // pairs.
	            while (run) {
	                try {
	                    tm = trans.receive();
	                    msg = tm.getMessageBody();
	                } catch (KLMException kmse) { // this is an exit for any error
	                    // Any KLMException from receive is treated as the end of the connection:
	                    // all workers are shut down, the transport is closed, and the method
	                    // returns.
	                    Enumeration e = table.elements();
	                    while (e.hasMoreElements()) {
	                        SpikeWorker sw2 = (SpikeWorker) e.nextElement();
	                        sw2.shutdown();
	                    }
	                    try {
	                        trans.close();
	                    } catch (IOException eio2) {
	                        debug.exit(strings[1], className, strings[23],
	                                strings[8] + eio2.getMessage());
	                    }
	
	                    debug.exit(strings[1], className, strings[23],
	                            strings[24] + kmse.getMessage());
	                    return;
	                }
	
	                // Get the WWN and alias from this message.
	                mp = new SpikeEnvelope(msg);
	                // Every message is parsed again from scratch; the routing key, alias and wwn
	                // are rebuilt from this message alone.
	                pm = mp.getPayload();
	                wwnByte = pm.getSessionId();
	                aliasByte = pm.getPayload();
	                wwnString = new String(wwnByte, strings[19]);
	                aliasString = new String(aliasByte, strings[19]);
	                hash = wwnString + aliasString;
	                try {
	                    wwn = new String(aliasByte, strings[22]);
	                } catch (Exception ex) {
	                    wwn = new String(aliasByte);
	                }
	
	                // On the first pass through this point in the class, a compliance-mode or
	                // restricted-algorithm event is audited, and the latter lists
	                // AlgorithmPolicy.allowedNames. KLMExceptions from auditing are ignored.
	                if (!do_oem_audit_msg_once ) {
	                    if (EkmServer.EkmFlags.isComplianceMode()) {
	                        try {
	                            if (audit.isOn(strings[26], strings[29]))
	                                audit.record(new Runtime_Event(
	                                        this,
	                                        strings[12],
	                                        oemResource.getOemString( strings[27] ) + messageResource.getString(strings[31]),
	                                        true));
	
	                        } catch (KLMException kmse) {
	                        }
	                    } else if (EkmServer.EkmFlags.isRestrictedAlgorithmMode()) {
	                        try {
	                            if (audit.isOn(strings[26], strings[29]))
	                                audit.record(new Runtime_Event(
	                                        this,
	                                        strings[12],
	                                        new String(oemResource.getOemString( strings[27] ) + messageResource.getString(strings[7]) + 
	        										AlgorithmPolicy.allowedNames),
	                                        true));
	                        } catch (KLMException kmse) {
	                        }
	                    }
	                    // Set even when neither mode is on, so the check runs only once.
	                    do_oem_audit_msg_once = true;
	                }

	                // The same flag rejection as for the first message; the method returns after
	                // sending status -18, reason 2.
	                if (!EkmServer.EkmFlags.isSupported(pm.getFlagB(), null)) {
	                    if (audit.isOn(strings[26], strings[9])) {
	                        Runtime_Event re = new Runtime_Event(
	                                this,
	                                strings[12],
	                                new String(strings[30]),
	                                false);
	                        re.setAuditMsg(messageResource.getFormattedString(
	                                strings[25],
	                                new Object[] { pm.getFlagB() }));
	                        audit.record(re);
	                    }
	
	                    statusMessage(msg, (byte) 5,
	                            (byte) -18, (byte) 2);
	                    return;
	                }
	
	                deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(aliasByte, null);
	                // Same validation as before, with one difference: a result other than 0
	                // through 4 now also closes the transport and returns, while 3 continues.
	                if((deviceEntry == null) || (deviceEntry.isPending() == true)) {
	                    ri = getRoutingInfoFromMsg(msg, wwn, byteArrayToHexString(wwnByte));
	                    String deviceType = ri.getDeviceTypeName();
	                    int deviceTypeIdentifier = ri.getDeviceTypeOrdinal();
	                    if(deviceType.equals(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName())) {
	                        deviceType = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
	                        deviceTypeIdentifier = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
	                    }
	                    int ret = validateDevice(msg, deviceTypeIdentifier, deviceType, wwn, wwnByte);
	                    if (ret == 0) {
	                    	debug.trace(strings[1], className, strings[23], strings[28]);
	                        deviceEntry = (KLMDevice) DeviceEntryHelper.getDeviceEntry(aliasByte, null);
	                    } else if((ret == 1) || (ret == 2) || (ret == 4)) {
	                        try {
	                            trans.close();
	                            debug.exit(strings[1], className, strings[5]);
	                            return;
	                        } catch (IOException e) {
	                            debug.trace(strings[1], className, strings[23],
	                                    strings[8] + e.getMessage());
	                        }
	                        return;
	                    } else if (ret != 3) {
	                    	// Any result outside 0 through 4 ends the connection after a trace.
	                    	debug.trace(strings[1], className, strings[23], strings[11]);
	                        try {
	                            trans.close();
	                            debug.exit(strings[1], className, strings[5]);
	                            return;
	                        } catch (IOException e) {
	                            debug.trace(strings[1], className, strings[23],
	                                    strings[8] + e.getMessage());
	                        }
	                        return;
	                    }
	            	}
	
	                // In the loop, an unregistered all-zero alias is answered with status -17,
	                // reason 1, and the loop moves to the next message without closing the
	                // connection.
	                if (deviceEntry == null && DeviceRegistrar.isAllZero(aliasByte)) {
	                	debug.trace(strings[1], className, strings[23], strings[11]);
	                    TKLMUtil.writeAuditRuntimeFailEvent(this,
	                            messageResource.getString(strings[14]) + " "
	                            + messageResource.getFormattedString(strings[18], new Object[] { wwn, byteArrayToHexString(wwnByte) }),
	                                    null);
	                    statusMessage(msg, (byte) 5, (byte) -17, (byte) 1);
	                    continue;
	                } else if ((deviceEntry != null) && (wwnByte != null)) {
	                    deviceEntry.setWwn(new String(wwnByte));
	                    DeviceEntryHelper.setObject(aliasByte, strings[21], wwnByte);
	                }
	
	                // Finds or creates the worker for this message's key, exactly as for the first
	                // message.
	                sw = (SpikeWorker) table.get(hash);
	
	                if (sw == null) {
	                    sw = new SpikeWorker(trans, params, this);
	                    table.put(hash, sw);
	                    sw.start();
	                }
	
	                ll = sw.getQueue();
	                synchronized (ll) {
	                    ll.addLast(msg);// put on queue
	                }
	
	                if (audit.isOn(strings[26], strings[29]))
	                    audit.record(new Runtime_Event(this, strings[12],
	                                new String(strings[30]), true));
	            }
	        }
        } catch (BadConnectionException bce) {
            // The connection-failure path: shut down all workers, audit with the data source name,
            // close the transport, and reply with status -17, reason 51 to the last message
            // received.
            Enumeration e = table.elements();
            while (e.hasMoreElements()) {
                SpikeWorker sw = (SpikeWorker) e.nextElement();
                sw.shutdown();
            }
            TKLMUtil.writeAuditRuntimeFailEvent(this,
                    messageResource.getFormattedString(strings[10],
                    		new Object[] { bce.getDataSourceName() }), null);

            try {
                trans.close();
            } catch (IOException ex) {
                debug.exit(strings[1], className, strings[23], strings[8]
                        + ex.getMessage());
            }
            statusMessage(msg, (byte) 5,
                    (byte) -17, (byte) 51);
            debug.exit(strings[1], className, strings[23],
                    strings[24] + bce.getMessage());
            return;
        } catch (KLMException e) {
            // For any other KLMException, the workers are shut down, a failure event is written
            // and the transport is closed; no status reply is sent.
            Enumeration en = table.elements();
            while (en.hasMoreElements()) {
                SpikeWorker sw = (SpikeWorker) en.nextElement();
                sw.shutdown();
            }
            TKLMUtil.writeAuditRuntimeFailEvent(this, messageResource.getString(
                    strings[13]), null);

            try {
                trans.close();
            } catch (IOException e2) {
                debug.exit(strings[1], className, strings[23], strings[8]
                        + e2.getMessage());
            }

            debug.exit(strings[1], className, strings[23], strings[24]
                    + e.getMessage());
            return;
        } catch (IOException ioe) {
            // For an IOException, audit runs only if enabled, and a KLMException raised while
            // auditing is ignored so the transport is still closed.
            Enumeration e2 = table.elements();
            while (e2.hasMoreElements()) {
                SpikeWorker sw = (SpikeWorker) e2.nextElement();
                sw.shutdown();
            }
            try {
                if (audit.isOn(strings[26], strings[9])) {
                    Runtime_Event re = new Runtime_Event(this, strings[12],
                            messageResource.getString(strings[13]), false);
                    audit.record(re);
                }
            } catch (KLMException kmse) {
            }

            try {
                trans.close();
            } catch (IOException e) {
                debug.trace(strings[1], className, strings[23], strings[8] + e.getMessage());
            }

            debug.exit(strings[1], className, strings[23], strings[16]
                    + ioe.getMessage());
            return;
        }
        // Reached after the first message's all-zero alias rejection, or when run is false at the
        // top of the loop.
        debug.exit(strings[1], className, strings[5]);
    }

    /**
     * Builds and sends a status reply to inMsg. It re-parses the envelope, and where the frame
     * type allows, the routing and payload sections. Those parts, plus the protocol type, status
     * and reason codes, go to a ResponseBuilder with message type -2. A failure in either parsing
     * or building is traced, and nothing is sent.
     */
    void statusMessage(byte[] inMsg, byte protocolType, byte status,
            byte reason) {
        debug.entry(strings[1], className, strings[3]);
        SpikeEnvelope mp = null;
        SpikeMessage2 pm = null;
        SpikeResponse2 pi = null;
        SpikeResponse3 ri = null;

        try { // build SpikeMessage2 to satisfy ResponseBuilder class
            mp = new SpikeEnvelope(inMsg);
            pm = mp.getPayload();

            // ------------------------------------------------------
            // Frames of type 0x20 0x20 carry a routing header
            // ------------------------------------------------------
            int current = mp.getEncodedLength();
            // The two bytes right after the envelope pick the layout. For a 0x20 0x20 frame, the
            // routing section starts 38 bytes further on, and the payload section follows right
            // after the routing section's own length.
            if (inMsg[current] == 0x20 & inMsg[current + 1] == 0x20) {
                current += 38;
                SpikeResponse3 tmpRI = new SpikeResponse3(inMsg, current);
                current += tmpRI.getLength();
                ri = tmpRI;
                pi = new SpikeResponse2(inMsg, current);  // Version not filled in.
            }
            // ----------------------------------------------------------
            // Frames of type 0x21 0xFE carry a shorter routing header
            // ----------------------------------------------------------
            else if (!(inMsg[current] == 0x21 & inMsg[current + 1] == 0x0)
                    && (inMsg[current] == 0x21 & inMsg[current + 1] == (byte) 0xfe)) {
                // Only a 0x21 0xFE pair reaches here, and its routing section starts 10 bytes past
                // the envelope. Any other pair leaves ri and pi null for ResponseBuilder.
                current += 10;
                SpikeResponse3 tmpRI = new SpikeResponse3(inMsg, current);
                current += tmpRI.getLength();
                ri = tmpRI;
                pi = new SpikeResponse2(inMsg, current);  // Version not filled in.
            }
        } catch (Exception e) {
            // Any parse failure, including reading past the end of a short message, is traced, and
            // the method returns without sending a reply.
            debug.trace(strings[1], className, strings[3], strings[2]
                    + e.getMessage());
            debug.exit(strings[1], className, strings[3], strings[0]);
            return;
        }

        ResponseBuilder rb = null;
        try { // time to create new ResponseBuilder
            rb = new ResponseBuilder(pm, ri, // previous message info
                    pi, // payload info
                    (byte) -2, // current type of message
                    protocolType,
                    status, // status code
                    reason, // reason code
                    crypto);
            sendMsg(rb.getData()); // send msg from responsebuilder

        } catch (KLMException e) {
            debug.trace(strings[1], className, strings[3], strings[2]
                    + e.getMessage());
            debug.exit(strings[1], className, strings[3], strings[0]);
            return;
        }

        debug.exit(strings[1], className, strings[3]);
    }

    /**
     * Wraps the bytes in a TransportMessage with header values 0x01, 0x0001 and 0x0000, and sends
     * it. Sends from this method are serialised by locking the shared Transport.
     */
    void sendMsg(byte[] msg) {
        debug.entry(strings[1], className, strings[4]);
        MessageHeader mh = new MessageHeader((byte) 0x01, (short) 0x0001,
                (short) 0x0000);
        TransportMessage tm = new TransportMessage(mh, msg);
        synchronized (trans) {
            try {
                trans.send(tm);
            } catch (IOException e) {
                // A send failure is only traced; callers get no indication that the reply was
                // lost.
                debug.exit(strings[1], className, strings[4], e.getMessage());
                return;
            }
        }
        debug.exit(strings[1], className, strings[4]);
        return;
    }

    /**
     * Parses inMsg through a ResponseBuilder and returns the parsed header as the routing info. If
     * parsing fails, it picks a reason code from the exception's minor code, audits the failure,
     * sends a status -18 reply with that reason, and rethrows.
     */
    public SpikeResponse3 getRoutingInfoFromMsg(byte[] inMsg, String alias, String wwn)
            throws KLMException {
        debug.entry(strings[1], className, strings[40], new Object[] { alias, wwn });

        ResponseBuilder md = null;
        byte[] buf = inMsg;
        try {
            md = new ResponseBuilder(buf, crypto, spikeClientProcessor);
        } catch (KLMException kmse) {
            debug.trace(strings[1], className, strings[40], kmse);
            // Minor 1 maps to reason 45, 2 to 41, 20 to 46, and 3 to 3; anything else maps to 35,
            // so the starting 15 is always overwritten.
            int reason = 15;
            if (kmse.getMinor() == 1) {
                reason = 45;
            } else if (kmse.getMinor() == 2) {
                reason = 41;
            } else if (kmse.getMinor() == 20) {
                reason = 46;
            } else if (kmse.getMinor() == 3) {
                reason = 3;
            } else {
                reason = 35;
            }

            if (audit.isOn(strings[26], strings[9])) {
                Runtime_Event re = new Runtime_Event(this, strings[12], strings[39] + alias
                        + strings[38] + wwn, false); 
                re.setAuditMsg(strings[37] + SpikeWorker.getReasonString((byte) reason));
                audit.record(re);
            }
            debug.trace(strings[1], className, strings[40], strings[43]
                    + SpikeWorker.getReasonString((byte) reason));
            statusMessage(inMsg, (byte) 5, (byte) -18, (byte) reason);
            throw kmse;
        }
        debug.trace(strings[1], className, strings[40], strings[42]
                + md.getMessage().getHeader().getSource() + strings[41]
                + md.getMessage().getHeader().getDestination());
        debug.exit(strings[1], className, strings[40]);
        return md.getMessage().getHeader();
    }

    /**
     * Returns 4 after refusing the device type named by strings[47] with reason 3. Otherwise it
     * returns the DeviceRegistrar.checkDevice status. Status 0 only traces, status 3 sends
     * nothing, and status 1 or any other value sends status -17, reason 1; values other than 0, 1
     * and 3 also write an audit failure when auditing is on.
     */
    public int validateDevice(byte[] msg, int deviceTypeIdentifier, String deviceType, String alias, byte[] wwn) throws KLMException {
        String method = strings[50];
        debug.trace(strings[1], className, method, strings[49] + deviceTypeIdentifier + strings[48] + deviceType);
        // The name comparison ignores case, so this type is refused whatever its capitalisation.
        if(deviceType.equalsIgnoreCase(strings[47])) {
            if (audit.isOn(strings[26], strings[9])) {
                Runtime_Event re = new Runtime_Event(this, strings[12], strings[39] + alias
                        + strings[38] + TKLMUtil.byteArrayToHexString(wwn),
                        false);
                re.setAuditMsg(strings[37] + SpikeWorker.getReasonString((byte) 3));
                audit.record(re);
            }
            debug.trace(strings[1], className, method, strings[43]
                    + SpikeWorker.getReasonString((byte) 3));
            statusMessage(msg, (byte) 5, (byte) -18, (byte) 3);
            return 4;
        }

        DeviceRegistrar dr = DeviceRegistrar.getInstance();

        // Status 3 is passed back with no reply, and callers treat it as a reason to keep going.
        int status = dr.checkDevice(deviceType, alias, wwn, null, null, null);
        if (status == 0) {
        	debug.trace(strings[1], className, strings[23], strings[28]);
        } else if (status == 1) {
        	statusMessage(msg, (byte) 5,
                    (byte) -17, (byte) 1);
        } else if (status != 3) {
            debug.trace(strings[1], className, strings[23], strings[11]);
            if (audit.isOn(strings[26], strings[9])) {
                TKLMUtil.writeAuditRuntimeFailEvent(this,
                        messageResource.getString(strings[14]) + " "
                                + messageResource.getFormattedString(strings[18], 
                                        new Object[] { alias, byteArrayToHexString(wwn) }),
                        null);
            }
            statusMessage(msg, (byte) 5,
                    (byte) -17, (byte) 1);
        }

        return status;
    }

    /**
     * Given an array of bytes, this method converts that array into a string
     * of ASCII hex value that represents each byte.
     *
     * @param byteArray the byte array that we should try convert into ASCII hex
     * @return the hex string, or null if the array is null
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        // A null array gives null and an empty one gives "". Each byte gives two HEX characters:
        // (byte) 0xAF becomes 175, so the high index is 10 and the low index is 15.
        if (byteArray == null) {
            return null;
        }

        // Set up the read.
        String symbols = HEX;
        StringBuffer byteString = new StringBuffer();
        int mask1 = HIGHORDERMASK;
        int mask2 = LOWORDERMASK;
        int base = BASE;
        // Loop through each byte in the array...
        for (int i = 0; i < byteArray.length; i++) {
            // Convert the byte into a positive integer for manipulation
            int iTmp = 0;
            // Masking with 0xFF turns negative bytes into 0 to 255, so the nibble indexes never go
            // negative.
            iTmp = byteArray[i] & 0xFF;
            // Shift the high order byte into the low order byte and read
            // that byte and convert it to an ASCII hex value
            int high = (iTmp & mask1) / base;
            int low = iTmp & mask2;
            char first = symbols.charAt(high);
            char second = symbols.charAt(low);
            // Combine the hex values into the String StringBuffer
            byteString.append(first);
            byteString.append(second);
        }

        return byteString.toString();
    }

    /**
     * Puts the value right-aligned into a big-endian array of arraysize bytes. For example, 0x1A2B
     * with size 4 gives {0x00, 0x00, 0x1A, 0x2B}, and 0xABC is padded to "0abc" first. A negative
     * int takes 8 hex digits, so it needs a size of at least 4.
     */
    public static byte[] IntToByteArray(int value, int arraysize)
            throws KLMException {
    	byte result[] = null;

        result = new byte[arraysize];
        String tmp = Integer.toHexString(value);
        if ((tmp.length() % 2) == 1)
            tmp = "0" + tmp;
        // Throws KLMException (2, 99) when the value needs more bytes than arraysize, for example
        // 0x12345 with size 2.
        if ((tmp.length() / 2) > arraysize) {
            PropertyResource propertyResource = SpikeWorker.getResource();
            throw new KLMException(2,
                    99, propertyResource.getString(strings[46]));
        }

        // Write the hex string, which is in big-endian byte order or
        // network byte order, into the array so that the low-order byte of the
        // integer goes into the highest index or rank of the array.
        int startindex = arraysize - (tmp.length() / 2);
        // The body advances i a second time, so each pass reads one pair of hex digits and writes
        // one byte.
        for (int i = 0; i < tmp.length(); i++) {
            result[startindex + (i / 2)] = (byte) 
            ((Character.digit(tmp.charAt(i), BASE) << 4) | Character
                            .digit(tmp.charAt(++i), BASE));
        }

        return result;
    }

    /**
     * A null string gives an empty array, and an odd length throws IllegalArgumentException. Each
     * pair of characters is looked up by position in HEX, so the case of the letters must match
     * the case HEX uses.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte b[] = null;
        if (s != null) {
            if ((s.length() % 2) != 0)
                throw new IllegalArgumentException(); // better be even
            b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) {
                int index = i * 2;
                int v = HEX.indexOf(s.charAt(index)) << 4 | HEX.indexOf(
                        s.charAt(index + 1));
                b[i] = new Integer(v).byteValue();
            }
        } else {
            b = new byte[0];
        }
        return b;
    }

    // For an alias, return a byte array that contains the 12-byte Name Field
    // of a DKI header.
    public static byte[] convertAliasToDki(String kmipAlias) throws KLMException {
        // Builds a 12-byte DKI name field from an alias. Short aliases are padded with leading
        // blanks, 12-character aliases are encoded as they are, and 21-character aliases are a
        // 3-character prefix plus 18 hex digits. Any other length, or null, throws KLMException.
        byte[] aliasBytes = new byte[0];
        byte[] prefix;

        if (kmipAlias == null) {
            throw new KLMException(strings[33]);
        } else if (kmipAlias.length() < 12) {
            // We pad short aliases on the left with blanks.
            StringBuffer aliasBuffer = new StringBuffer();
            // For example, "TAPE1" has 5 characters, so 7 blanks are added in front to reach 12.
            for (int i = 0; i < 12-kmipAlias.length(); i++) {
                aliasBuffer.append(' ');
            }
            aliasBuffer.append(kmipAlias);

            try {
                aliasBytes = aliasBuffer.toString().getBytes(strings[22]);
            } catch (Exception ex) {
                aliasBytes = aliasBuffer.toString().getBytes();
            }
        } else if (kmipAlias.length() == 12) {
            // All that needs to be done
            try {
                aliasBytes = kmipAlias.getBytes(strings[22]);
            } catch (Exception ex) {
                aliasBytes = kmipAlias.getBytes();
            }
        } else if (kmipAlias.length() == 21) {
            // The first three characters are a text prefix
            String prefixString = kmipAlias.substring(0, 3);

            // The prefix is assumed to encode to exactly 3 bytes, because only prefix[0] to
            // prefix[2] are copied.
            try {
                prefix = prefixString.getBytes(strings[22]);
            } catch (Exception ex) {
                prefix = prefixString.getBytes();
            }

            // Convert the remaining hexadecimal characters to bytes.
            String wwnString = kmipAlias.substring(3, kmipAlias.length());
            // 18 hex digits give 9 bytes, so the result is 3 + 9 = 12 bytes.
            byte[] wwn = hexStringToByteArray(wwnString);
            aliasBytes = new byte [3 + wwn.length];

            // Copy prefix byte array into front;  Then add WWN byte array to end.
            for (int i = 0; i < 3; i++) aliasBytes[i] = prefix[i];
            for (int i = 0; i < wwn.length; i++) aliasBytes[i + 3] = wwn[i];

        } else {
            // Lengths 13 to 20 and above 21 are rejected, with the length and the alias in the
            // message.
            throw new KLMException(strings[32] + kmipAlias.length() +
                strings[34] + kmipAlias);
        }

        return aliasBytes;
    }

    // For a 12-byte byte array that contains the Name Field from a DKI header,
    // return a String that contains a text value suitable for an alias.
    public static String convertDkiToAlias(byte[] dkiName) throws KLMException {
        // The inverse of convertAliasToDki. If every character is printable ASCII, the trimmed
        // text is returned. Otherwise the result is the first 3 characters followed by the
        // remaining 9 bytes as 18 hex characters.
        String kmipAlias = null;
        String prefix = null;
        String unprintable = null;

        // Exactly 12 bytes are required; any other length throws KLMException with the actual
        // length.
        if (dkiName.length != 12) {
            throw new KLMException(strings[45] + dkiName.length);
        }

        // See if this alias is all printable characters.
        boolean doSimpleAlias = true;
        String stringTmp = new String(dkiName);
        for (int i = 0; i < stringTmp.length(); i++) {
            // The printable range is 0x20 to 0x7E, and one character outside it switches to the
            // prefix-plus-hex form.
            if ((stringTmp.charAt(i) < 0x20) || (stringTmp.charAt(i) > 0x7E)) {
                doSimpleAlias = false;
                break;
            }
        }

        if (doSimpleAlias == true) {
            // All printable characters.  Just remove any leading or trailing
            // whitespace.
            kmipAlias = stringTmp.trim();
        } else {
            // There is at least one non-printable character in the DKI byte array.
            // First, split the byte array at the third byte into a 3-character prefix
            // and a 9-byte rest-of-array.
            prefix = stringTmp.substring(0,3);

            // The 9 trailing bytes become 18 hex characters, so the alias is 21 characters long,
            // the length convertAliasToDki accepts for the prefix-plus-hex form.
            byte[] other = new byte[dkiName.length - 3];
            for (int i = 0; i < other.length; i++) other[i] = dkiName[3 + i];

            // Second, convert the rest-of-array to hex digits.
            unprintable = byteArrayToHexString(other);

            // Finally, append the rest after the prefix.
            kmipAlias = prefix + unprintable;
        }

        // In the printable case, trim removes the blanks that convertAliasToDki added in front of
        // short aliases.
        return kmipAlias;
    }

}
