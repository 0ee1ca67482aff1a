/*
 * Parses a key blob in a fixed order: a SpikeEnvelope, a record marked 0x21 0x00 with a 2-byte
 * length, the record body, an optional 0x30 0x10 record, and a trailing SpikeMessage3 whose check
 * must pass. The constructor keeps a copy of the input in blob, but parse reads the caller's array
 * and advances a single startIdx cursor through the sections. Depending on recordType, the record
 * body goes either to KeyBlob or to the ProtocolSession. Failures surface as CryptoException or
 * KLMException.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.CryptoException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;

import java.math.BigInteger;

public class KeyBlobParser {

    BigInteger sizeValue;

    BigInteger count;

    SpikeMessage2 message;

    SpikeEnvelope envelope;

    /**
     * Holds the parsed KeyBlob only when recordType is 33; otherwise it stays null.
     */
    Object extra;

    byte[] blob;

    private KMSDebug debug;

    private static String className;

    private static final String[] STRINGS;

    KeyBlobParser(byte[] blobBytes, CryptoHelper cryptoHelper, ProtocolSession proto, int recordType) throws CryptoException, KLMException {
        message = null;

        extra = null;

        debug = KMSDebug.getInstance();
        debug.entry(STRINGS[1], className, STRINGS[0]);
        blob = new byte[blobBytes.length];
        System.arraycopy(blobBytes, 0, blob, 0, blobBytes.length);
        parse(blobBytes, cryptoHelper, proto, recordType);
        debug.exit(STRINGS[1], className, STRINGS[0]);
    }

    void parse(byte[] blobBytes, CryptoHelper cryptoHelper, ProtocolSession proto, int recordType) throws CryptoException, KLMException {
        int startIdx = 0;
        debug.entry(STRINGS[1], className, STRINGS[6]);
        envelope = new SpikeEnvelope(blobBytes);
        // Moving the cursor past the envelope's encoded bytes puts it on the record marker.
        int envLen = envelope.getEncodedLength();
        startIdx += envLen;
        message = envelope.getPayload();
        debug.trace(STRINGS[1], className, STRINGS[6], STRINGS[5] + startIdx);
        // the record after the envelope must start with 0x21 0x00
        if (blobBytes[startIdx] != 33 || blobBytes[startIdx + 1] != 0) {
            debug.exit(STRINGS[1], className, STRINGS[6], STRINGS[4]);
            throw new KLMException(2, 1, STRINGS[3], new Object[]{STRINGS[2]});
        }

        startIdx += 2;
        byte[] lenBytes = new byte[2];
        System.arraycopy(blobBytes, startIdx, lenBytes, 0, 2);
        // BigInteger(byte[]) reads these two bytes as a signed big-endian value.
        BigInteger recordLength = new BigInteger(lenBytes);
        startIdx += 2;
        debug.trace(STRINGS[1], className, STRINGS[6], STRINGS[12] + recordLength.intValue());
        // For type 33 the cursor advances by KeyBlob.getSize(); for any other type it advances by
        // the declared record length after the session has processed the bytes.
        if (recordType == 33)
            try {
                KeyBlob keyBlob = new KeyBlob(blobBytes, startIdx);
                extra = keyBlob;
                startIdx += keyBlob.getSize();
            } catch (KLMException klme) {
                debug.trace(STRINGS[1], className, STRINGS[6], klme);
                // A KLMException from KeyBlob is traced and then wrapped in a new KLMException.
                throw new KLMException(klme);
            }
        else
            try {
                proto.processMessage(blobBytes, startIdx);
                startIdx += recordLength.intValue();
                debug.trace(STRINGS[1], className, STRINGS[6], STRINGS[11] + proto.getSessionId());
            } catch (CryptoException cryptoex) {
                debug.trace(STRINGS[1], className, STRINGS[6], cryptoex);
                throw cryptoex;
            } catch (Exception ex) {
                debug.trace(STRINGS[1], className, STRINGS[6], ex);
                throw new KLMException(ex);
            }
        // an optional record marked 0x30 0x10 is skipped
        if (blobBytes[startIdx] == 48 && blobBytes[startIdx + 1] == 16) {
            debug.trace(STRINGS[1], className, STRINGS[6], STRINGS[10]);
            // The record's own length decides how much is skipped; without the marker the cursor
            // stays where it is.
            SpikeRecord spikeRec = new SpikeRecord(blobBytes, startIdx);
            startIdx += spikeRec.getLength();
        } else
            debug.trace(STRINGS[1], className, STRINGS[6], STRINGS[9]);
        // The trailing message starts wherever the cursor ends, so any miscount above shifts it.
        SpikeMessage3 spikeMsg = new SpikeMessage3(blobBytes, startIdx);
        // The check covers blobBytes from offset 8 for as many bytes as the envelope's second
        // value, using the payload's flagB. A false result becomes KLMException codes 2, 2.
        if (!spikeMsg.verify(blobBytes, 8, envelope.getSecondValue().intValue(), cryptoHelper, message.getFlagB())) {
            debug.exit(STRINGS[1], className, STRINGS[6], STRINGS[8]);
            throw new KLMException(2, 2, Messages.getInstance().getString(STRINGS[7]));
        }
        debug.exit(STRINGS[1], className, STRINGS[6]);
    }

    Object getExtra() {
        return extra;
    }

    SpikeEnvelope getPayload() {
        return envelope;
    }

    BigInteger getSizeValue() {
        return sizeValue;
    }

    BigInteger getCount() {
        return count;
    }

    /**
     * Payload length plus the two 4-byte length fields in front of it, e.g. 28 for a 20-byte
     * message.
     */
    int headerLength() {
        return message.getLength() + 8;
    }

    static {
        String[] values = new String[13];
        for (int index = 0; index < values.length; index++) {
            values[index] = decode(prepare(""));
        }
        STRINGS = values;
        className = decode(prepare(""));
    }

    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // a single character carries an extra mask
        chars[0] ^= 0x20;
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed with a mask chosen by its index mod 5, and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 126;
                    break;

                case 1:
                    mask = 21;
                    break;

                case 2:
                    mask = 122;
                    break;

                case 3:
                    mask = 115;
                    break;

                default:
                    mask = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
