package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.AlgorithmPolicy;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;

import java.math.BigInteger;

public class SpikeMessage3 {

    byte[] version = new byte[2]; // protocol version bytes {major, minor}
    BigInteger payloadLength; // payload length
    byte[] payload; // payload data
    byte[] message; // the whole message
    BigInteger totalLength; // the whole message length

    private KMSDebug debug = KMSDebug.getInstance();
    private static String debugTag;
    byte[] key = null;

    /**
     * 
     * @param data
     *            the buffer to calculate the HMAC from
     * @param valLen
     *            passed through to the HMAC calculation
     * @param macLen
     *            passed through to the HMAC calculation
     * @param keyType
     *            only key type 1073 creates a message
     * @param cryptoLogic
     *            cryptoLogic object
     * @param valNoKb
     *            selects the HMAC key
     * @throws KLMException
     */
    SpikeMessage3(byte[] data, int valLen, int macLen, int keyType, CryptoHelper cryptoLogic, byte valNoKb) throws KLMException {
        int iter = 0;

        debug.entry(strings[3], debugTag, strings[16]);
        if (keyType == 1073) {
            switch (valNoKb) {
            case 0:
                key = AlgorithmPolicy.emptyBytes1;
                break;

            case 1:
                key = AlgorithmPolicy.emptyBytes2;
                break;

            case 2:
                key = AlgorithmPolicy.emptyBytes3;
                break;

            default:
                key = AlgorithmPolicy.fromHexString(strings[6]);
            }

            // 4 byte header followed by the HMAC
            message = new byte[24];

            totalLength = new BigInteger(strings[15]);
            message[iter++] = 0x04;
            message[iter++] = 0x31;
            message[iter++] = 0x00;
            message[iter++] = 0x14;

            byte[] ret = cryptoLogic.hmac(strings[5], key, data, valLen, macLen);
            System.arraycopy(ret, 0, message, iter, ret.length);
        } else {
            debug.trace(strings[3], debugTag, strings[16], strings[14] + keyType);
        }

        debug.exit(strings[3], debugTag, strings[16]);

    }

    /**
     * 
     * @param data
     *            the buffer
     * @param offset
     *            message start location
     * @throws KLMException
     */
    SpikeMessage3(byte[] data, int offset) throws KLMException {
        int iter = 0;
        debug.entry(strings[3], debugTag, strings[4]);

        if (data == null || offset < 0 || data.length - offset < 4) {
            throw new KLMException(2, 20, SpikeMessages.getBundle().getString(strings[1]));
        }

        // get the first two byte value - protocol major, minor version value;
        version[0] = data[offset + iter++];
        version[1] = data[offset + iter++];

        // throw exception unless the version bytes are (4, 49)
        if ((version[0] == 0x04) && (version[1] == 0x31)) {
            // get the length value;
            byte[] len = new byte[2];

            len[0] = data[offset + iter++];
            len[1] = data[offset + iter++];

            // get the length value
            payloadLength = new BigInteger(len);

            if (payloadLength.signum() < 0
                    || payloadLength.intValue() > data.length - offset - iter) {
                throw new KLMException(2, 20, SpikeMessages.getBundle().getString(strings[1]));
            }

            debug.exit(strings[3], debugTag, strings[4], strings[0]
                    + payloadLength.intValue());
            // extract the payload value if payload length is not zero bytes
            if (payloadLength.intValue() != 0) {
                payload = new byte[payloadLength.intValue()];
                System.arraycopy(data, offset + iter, payload, 0, payloadLength
                        .intValue());
            }

            // calculate message total length and message start location at
            // buffer
            BigInteger value = new BigInteger("");
            totalLength = payloadLength.add(value);
            if (totalLength.signum() < 0
                    || totalLength.compareTo(BigInteger.valueOf(data.length - offset)) > 0) {
                throw new KLMException(2, 20, SpikeMessages.getBundle().getString(strings[1]));
            }
            message = new byte[totalLength.intValue()];
            System.arraycopy(data, offset, message, 0, totalLength.intValue());

            debug.exit(strings[3], debugTag, strings[4]);
        } else {
            debug.exit(strings[3], debugTag, strings[4], strings[2]
                    + version[0]
                    + version[1]);
            throw new KLMException(2, 20, SpikeMessages.getBundle().getString(strings[1]));
        }

    }

    /**
     * An accessor
     * 
     * @return total length value
     */
    int getTotalLength() {
        return totalLength.intValue();
    }

    /**
     * An accessor
     * 
     * @return message
     */
    byte[] getMessage() {
        return message;
    }

    /**
     * An accessor
     * 
     * @return payload length
     */
    int getPayloadLength() {
        return payloadLength.intValue();
    }

    /**
     * An accessor
     * 
     * @return version
     */
    byte[] getVersion() {
        return version;
    }

    /**
     * An utility to calculate header length
     * 
     * @return the length of header based on the input parameter
     */
    static int getHeaderLength(int valNoKb) throws KLMException {
        int headerLen = 4;

        switch (valNoKb) {
        case 0x00:
            headerLen += 0;
            break;
        case 1073:
            headerLen += 20;
            break;   
        default:
            throw new KLMException(2, 20, SpikeMessages.getBundle().getString(strings[1]));
        }

        return headerLen;
    }

    /**
     * Verify a HMAC value from the spike sent message based on the same HMAC
     * algorithm
     *
     * @param array
     *            the byte data
     * @param offset
     *            message start location from the data
     * @param length
     *            message length
     * @param cryptoLogic
     *            cryptoLogic object
     * @param valNoKb
     *            selects the HMAC key
     * @return true if verification passed, otherwise false
     * @throws KLMException
     */
    boolean verify(byte[] array, int offset, int length, CryptoHelper cryptoLogic, byte valNoKb)
            throws KLMException {

        debug.entry(strings[3], debugTag, strings[13]);

        switch (valNoKb) {
        case 0:
            key = AlgorithmPolicy.emptyBytes1;
            break;

        case 1:
            key = AlgorithmPolicy.emptyBytes2;
            break;

        case 2:
            key = AlgorithmPolicy.emptyBytes3;
            break;

        default:
            key = AlgorithmPolicy.fromHexString(strings[6]);
            debug.trace(strings[12], debugTag, strings[11], strings[10]);
            debug.trace(strings[12], debugTag, strings[11], strings[9] + valNoKb);
        }

        new HexDumpEncoder();
        if ((version[0] == 0x04) && (version[1] == 0x31)) {

            debug.exit(strings[3], debugTag, strings[11], strings[8]);
            byte[] dataPart = new byte[length];
            System.arraycopy(array, offset, dataPart, 0, length);

            return cryptoLogic.verifyHmac(strings[5], key, dataPart, this.payload);

        } else {
            debug.exit(strings[3], debugTag, strings[13], strings[7]);
        }

        return false;
    }

    private static final String[] strings = new String[17];

    static {
        String[] buffer = strings;

        buffer[0] = "";
        buffer[1] = "";
        buffer[2] = "";
        buffer[3] = "";
        buffer[4] = "";
        buffer[5] = "";
        buffer[6] = "";
        buffer[7] = "";
        buffer[8] = "";
        buffer[9] = "";
        buffer[10] = "";
        buffer[11] = "";
        buffer[12] = "";
        buffer[13] = "";
        buffer[14] = "";
        buffer[15] = "";
        buffer[16] = "";

        for (int looper = 0; looper < buffer.length; looper++) {
            buffer[looper] = decode(buffer[looper]);
        }
        debugTag = decode("");
    }

    private static String decode(String encoded) {
        char[] raw = encoded.toCharArray();
        if (raw.length == 1) {
            raw[0] ^= 0x7B;
        }
        char ch;
        for (int i = 0; i < raw.length; i++) {
            ch = raw[i];
            switch (i % 5) {
            case 0:
                ch ^= 0x61;
                break;
            case 1:
                ch ^= 0x18;
                break;
            case 2:
                ch ^= 0x36;
                break;
            case 3:
                ch ^= 0x4C;
                break;
            default:
                ch ^= 0x7B;
                break;
            }
            raw[i] = ch;
        }
        return (new String(raw)).intern();
    }

    byte[] getEncoded() {
        return getMessage();
    }

    int getEncodedLength() {
        return getTotalLength();
    }
}
