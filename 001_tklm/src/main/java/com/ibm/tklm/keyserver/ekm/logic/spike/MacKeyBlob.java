/*
 * Builds an encrypted, MAC-protected blob from a KeyMaterial, using the secret key of a
 * KeyRecord2. buildPayload pads the key bytes, encrypts key plus padding through CryptoHelper, and
 * computes a MAC over the revision, the period, the second encryption output, the plain key and
 * the padding. It then packs two zero bytes, the revision, the period, both encryption outputs and
 * the MAC. buildBlob puts AbstractBlob's encoded form first, then a 4-byte header made of two
 * fixed bytes and the payload length, then the payload. data and length are fixed once the
 * constructor returns.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.AbstractBlob;
import com.ibm.tklm.keyserver.ekm.handshake.KeyRecord2;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

class MacKeyBlob extends AbstractBlob {

    /**
     * Written into data as 0x00 and then PAD_SIZE, immediately before the payload length.
     */
    byte[] header = new byte[2];

    byte[] data;

    private static final byte BLOCK_SIZE = 32;

    private static final byte PAD_SIZE = 17;

    /**
     * Total size of data: the inherited encoding, 2 fixed bytes, 2 length bytes and the payload.
     */
    int length;

    /**
     * Set to 10 in the static initializer; it sizes the padding appended to the key.
     */
    private static int padCount;

    private KMSDebug debug;

    private static String className;

    private static final String[] STRINGS;

    MacKeyBlob(KeyMaterial km, CryptoHelper crypto, KeyRecord2 keyRec) throws KLMException {
        debug = KMSDebug.getInstance();

        // Assigned before buildBlob, so the inherited fields already hold these values when
        // super.getEncoded() runs.
        blockSize = BLOCK_SIZE;
        padSize = PAD_SIZE;

        debug.entry(STRINGS[9], className, STRINGS[10]);
        buildBlob(km, crypto, keyRec);
        debug.exit(STRINGS[9], className, STRINGS[10]);
    }

    private void buildBlob(KeyMaterial km, CryptoHelper crypto, KeyRecord2 keyRec) throws KLMException {
        byte[] headerData;
        try {
            headerData = super.getEncoded();
        } catch (Exception e) {
            throw new KLMException(e);
        }

        byte[] payload = buildPayload(km, crypto, keyRec);

        // For example, a 20-byte inherited encoding and a 110-byte payload give 4+110+20 = 134
        // bytes.
        length = 4 + payload.length + headerData.length;
        data = new byte[length];

        int dataIndex = 0;

        System.arraycopy(headerData, 0, data, dataIndex, headerData.length);
        dataIndex += headerData.length;

        header[0] = 0;
        header[1] = PAD_SIZE;
        System.arraycopy(header, 0, data, dataIndex, header.length);
        dataIndex += header.length;

        byte[] value = RequestHandler.intToPaddedBytes(payload.length, 2);
        System.arraycopy(value, 0, data, dataIndex, 2);
        dataIndex += 2;

        System.arraycopy(payload, 0, data, dataIndex, payload.length);
        dataIndex += payload.length;
    }

    private byte[] buildPayload(KeyMaterial km, CryptoHelper crypto, KeyRecord2 keyRec) throws KLMException {
        try {
            String src = STRINGS[8];

            byte[] keyBytes = km.getKeyBytes();

            // padding is 1..padCount followed by the pad count and a zero byte
            byte[] padding = new byte[padCount + 2];
            byte value = 1;
            for (int i = 0; i < padCount; i++) {
                padding[i] = value++;
            }
            // With padCount 10 the padding is 1..10, then 10, then 0, which makes 12 bytes; a
            // 32-byte key therefore gives 44 bytes of content.
            padding[padCount] = (byte) padCount;
            padding[padCount + 1] = 0;

            byte[] content = new byte[keyBytes.length + padding.length];

            System.arraycopy(keyBytes, 0, content, 0, keyBytes.length);
            System.arraycopy(padding, 0, content, keyBytes.length, padding.length);

            byte[] period;

            long revisionL = keyRec.getRevision();
            byte[] revision = new byte[4];

            // The period that is both stored and MACed is one more than the record's period.
            long periodL = keyRec.getPeriod() + 1;
            BigInteger revisionB = new BigInteger(String.valueOf(revisionL));

            try {
                byte[] tmpRevision = RequestHandler.longToPaddedBytes(revisionL, 8);

                debug.trace(STRINGS[9], className, src, STRINGS[7] + tmpRevision.length);

                // only the low four bytes of the revision are kept
                System.arraycopy(tmpRevision, 4, revision, 0, 4);

                period = RequestHandler.longToPaddedBytes(periodL, 8);
            } catch (Exception e) {
                debug.trace(STRINGS[9], className, src, e);
                throw new KLMException(e);
            }

            debug.trace(STRINGS[9], className, src,
                    STRINGS[6] + keyRec.getAlgorithmName() + STRINGS[5] + keyRec.getTypeName());

            byte[][] encData = null;

            // This one SecretKey both encrypts the content and initializes the MAC.
            SecretKey key = keyRec.getSecretKey();

            try {
                // Two arrays come back. Index 1 is MACed and placed before index 0 in the payload.
                encData = crypto.encryptWithIv(keyRec.getAlgorithmName(), key, content, false);
            } catch (KLMException kme) {
                debug.trace(STRINGS[9], className, src, kme);
                throw kme;
            }

            byte[] sig = null;

            try {
                // The MAC algorithm is the record's type name and the provider comes from Crypto;
                // init gets null parameters.
                Mac mac = Mac.getInstance(keyRec.getTypeName(), Crypto.getStaticProviderName());
                mac.init(key, null);

                // The update order is revision, period, encData[1], plain key, padding; changing
                // that order changes sig.
                mac.update(revision);
                mac.update(period);
                if (encData[1] != null)
                    mac.update(encData[1]);
                mac.update(keyBytes);
                mac.update(padding);
                sig = mac.doFinal();
            } catch (Exception e) {
                // Only the failure's message carries over into the new KLMException.
                debug.exit(STRINGS[9], className, src, STRINGS[4] + e);
                throw new KLMException(e.getMessage());
            }

            debug.trace(STRINGS[9], className, src, STRINGS[3] + sig.length);
            debug.trace(STRINGS[9], className, src, STRINGS[2] + encData[0].length);
            debug.trace(STRINGS[9], className, src, STRINGS[1] + encData[1].length);

            // 14 = 2 leading bytes + 4 revision + 8 period. For example, outputs of 16 and 48
            // bytes with a 32-byte MAC give a size of 110.
            int size = 14;
            size += encData[1].length;
            size += encData[0].length;
            size += sig.length;

            debug.trace(STRINGS[9], className, src, STRINGS[0] + size);
            byte[] payload = new byte[size];
            int payloadIdx = 0;

            // These two bytes stay zero, because a new byte array is zero-filled.
            payloadIdx += 2;

            System.arraycopy(revision, 0, payload, payloadIdx, 4);
            payloadIdx += 4;

            System.arraycopy(period, 0, payload, payloadIdx, 8);
            payloadIdx += 8;

            if (encData[1] != null) {
                System.arraycopy(encData[1], 0, payload, payloadIdx, encData[1].length);
                payloadIdx += encData[1].length;
            }

            System.arraycopy(encData[0], 0, payload, payloadIdx, encData[0].length);
            payloadIdx += encData[0].length;

            System.arraycopy(sig, 0, payload, payloadIdx, sig.length);
            payloadIdx += sig.length;

            return payload;
        } catch (Exception e) {
            debug.trace(STRINGS[9], className, STRINGS[8], e);
            throw new KLMException(e);
        }
    }

    int getLength() {
        return length;
    }

    byte[] getData() {
        return data;
    }

    static {
        String[] values = new String[11];
        for (int index = 0; index < values.length; index++) {
            values[index] = decode(prepare(""));
        }
        STRINGS = values;
        padCount = 10;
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
        chars[0] ^= 0x12;
        return chars;
    }

    private static String decode(char[] chars) {
        // Each char is XORed with a mask chosen by its index mod 5, and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 83;
                    break;

                case 1:
                    mask = 86;
                    break;

                case 2:
                    mask = 101;
                    break;

                case 3:
                    mask = 44;
                    break;

                default:
                    mask = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

}
