/*
 * Builds a length-prefixed key blob around a symmetric key and wraps it in a SpikeEnvelope. build
 * sizes the buffer first, from the incoming envelope's SpikeMessage2 (re-created with fixed flag
 * values), the key and the SpikeMessage3 header length. It then fills the buffer front to back:
 * two 4-byte lengths, the message, a small key record, the key, and a SpikeMessage3 computed over
 * the bytes from offset 8. The getters are only meaningful after the constructor has run build.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class KeyBlobBuilder {

    /**
     * Byte count after the first 4-byte length field, which equals data.length - 4; the same value
     * is written into those first four bytes.
     */
    BigInteger totalSize;

    /**
     * Length of the region starting at offset 8 that SpikeMessage3 covers: the message, the 8-byte
     * key record header and the key.
     */
    BigInteger bodyLength;

    SpikeMessage2 message;

    SpikeEnvelope envelope;

    byte[] data;

    private KMSDebug debug;

    private static String className;

    private static final String[] STRINGS;

    KeyBlobBuilder(SpikeEnvelope spikeEnv, byte[] symKey, CryptoHelper cryptoHelper) throws KLMException {
        debug = KMSDebug.getInstance();
        debug.entry(STRINGS[1], className, STRINGS[0]);
        build(spikeEnv, symKey, cryptoHelper);
        debug.exit(STRINGS[1], className, STRINGS[0]);
    }

    void build(SpikeEnvelope spikeEnv, byte[] symKey, CryptoHelper cryptoHelper) throws KLMException {
        debug.entry(STRINGS[5], className, STRINGS[3]);
        SpikeMessage2 spikeMsg2 = spikeEnv.getPayload();
        // pos starts at 4 to account for the second length field. For example, a 20-byte message
        // and a 32-byte key give 4+20+8+32 = 64, so msg3Len is 60.
        int pos = 4;
        byte flagA = -95;
        boolean respType = true;
        message = new SpikeMessage2(spikeMsg2, flagA, respType);
        pos = pos + message.getLength();
        pos += 2;
        pos += 2;
        pos += 2;
        pos += 2;
        pos += symKey.length;
        int msg3Len = pos - 4;
        // Must be the same 1073 passed to the SpikeMessage3 constructor below, because exactly
        // this many bytes are reserved at the tail.
        int msg3HdrLen = SpikeMessage3.getHeaderLength(1073);
        pos += msg3HdrLen;
        int dataLen = pos;
        // Four extra bytes hold the leading dataLen field, which does not count itself. In the
        // example above, with header length H, dataLen is 64+H and the buffer is 68+H.
        data = new byte[pos + 4];
        totalSize = new BigInteger(String.valueOf(dataLen));
        bodyLength = new BigInteger(String.valueOf(msg3Len));
        pos = 0;
        int pos2 = 0;
        byte[] lengthBytes = RequestHandler.intToPaddedBytes(dataLen, 4);
        System.arraycopy(lengthBytes, 0, data, pos, 4);
        pos += 4;
        lengthBytes = RequestHandler.intToPaddedBytes(msg3Len, 4);
        System.arraycopy(lengthBytes, 0, data, pos, 4);
        pos2 = pos + 4;
        System.arraycopy(message.getRawData(), 0, data, pos2, message.getLength());
        pos2 += message.getLength();

        data[pos2] = 32;
        pos2++;

        data[pos2] = 32;
        pos2++;
        // Covers the two unset bytes, this length field and the key itself (2+2+key).
        byte[] keyLengthBytes = RequestHandler.intToPaddedBytes(4 + symKey.length, 2);
        System.arraycopy(keyLengthBytes, 0, data, pos2, 2);
        pos2 += 2;
        // two bytes are left unset here
        pos2 += 2;
        debug.trace(STRINGS[5], className, STRINGS[2], String.valueOf(pos2));
        keyLengthBytes = RequestHandler.intToPaddedBytes(symKey.length, 2);
        System.arraycopy(keyLengthBytes, 0, data, pos2, 2);
        pos2 += 2;
        debug.trace(STRINGS[5], className, STRINGS[6], String.valueOf(pos2));
        System.arraycopy(symKey, 0, data, pos2, symKey.length);
        pos2 += symKey.length;
        // Reads the already-filled bytes 8..8+msg3Len, so every earlier write must happen first;
        // flagB comes from the re-created message.
        SpikeMessage3 spikeMsg3 = new SpikeMessage3(data, 8, msg3Len, 1073, cryptoHelper, message.getFlagB());
        debug.trace(STRINGS[5], className, STRINGS[4], String.valueOf(pos2));
        // Fills the msg3HdrLen bytes reserved after the key, so the message's total length has to
        // fit in that space.
        System.arraycopy(spikeMsg3.getMessage(), 0, data, pos2, spikeMsg3.getTotalLength());
        // Built from the complete buffer, so it has to come after the last write.
        envelope = new SpikeEnvelope(data);

        debug.exit(STRINGS[5], className, STRINGS[3]);
    }

    SpikeEnvelope getPayload() {
        return envelope;
    }

    BigInteger getTotalSize() {
        return totalSize;
    }

    BigInteger getBodyLength() {
        return bodyLength;
    }

    byte[] getData() {
        return data;
    }

    int getDataLength() {
        return data.length;
    }

    static {
        String[] values = new String[7];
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
        chars[0] ^= 0x4a;
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed with a mask chosen by its index mod 5, and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 57;
                    break;

                case 1:
                    mask = 16;
                    break;

                case 2:
                    mask = 75;
                    break;

                case 3:
                    mask = 24;
                    break;

                default:
                    mask = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
