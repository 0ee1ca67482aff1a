/*
 * Builds and parses a blob made of a two-byte version, a two-byte big-endian payload length and a
 * payload holding a digest or HMAC computed by a CryptoHelper over a caller-given byte range. The
 * first two constructors compute the payload and fill `encoded`, while the parsing constructor
 * reads version, length and payload back from a buffer. `verify` and `verifyWithKey` recompute the
 * check value over data and compare it with the parsed payload, so they are meant for parsed
 * instances. Every debug label, algorithm argument and exception text comes from the `strings`
 * table, which the static initializer fills by unmasking each entry.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class KeyBlob2 {

    /**
     * Only the parsing constructor fills `version` and `payload`; in a built blob `version` stays
     * zero and `payload` stays null.
     */
    byte [] version = new byte[2];
    byte [] payload;
    BigInteger payloadLength;
    BigInteger  totalLength;
    byte [] encoded;
    byte [] keyBytes = null;

    private KMSDebug debug = KMSDebug.getInstance();

    /**
     * With encoding 1024 the header is 0x04 0x00 plus length 0x0020 (32), followed by the digest
     * of header[offset, offset+length) starting at index 4, so a 32-byte digest fills all 36
     * bytes. Encoding 0 gives a four-byte all-zero blob, and any other encoding leaves `encoded`
     * null.
     */
    KeyBlob2(byte [] header, int offset, int length, int encoding, CryptoHelper namer) throws KLMException {
        debug.entry(strings[4], debugContext, strings[17]);
        if ( encoding == 1024 ) {
            encoded = new byte[36];
            totalLength = new BigInteger(strings[16]);
            // version bytes, then the two-byte payload length
            encoded[0] = 0x04; encoded[1] = (byte)0x00;
            encoded[2] = (byte)0x00; encoded[3] = (byte)0x20;

            byte [] hash = namer.digest(strings[7],
                    header, offset, length);

            System.arraycopy(hash,
                    0,
                    encoded,
                    4,
                    hash.length);
        } else if ( encoding == 0x0000 ) {
            encoded = new byte[4];
            totalLength = new BigInteger("");
        }

        debug.exit(strings[4], debugContext, strings[17]);
    }



    /**
     * With encoding 1073 the blob is 0x04 0x31 plus length 0x0014 (20), followed by an HMAC over
     * header[offset, offset+length) keyed by the key type. Encoding 0 and any other value leave
     * `encoded` null.
     */
    KeyBlob2(byte [] header, int offset, int length, int encoding, CryptoHelper namer, Byte UNWRAP_KEY_TYPE) throws KLMException {
        debug.entry(strings[4], debugContext, strings[17]);

        switch ( encoding ) {
            case 0x0000 : {
                break;
            }
            case 1073 : {

                // Key types 0, 1 and 2 pick fixed key arrays from AlgorithmPolicy, and any other
                // type falls back to a key parsed from hex. `verifyWithKey` repeats this choice,
                // which lets a blob built here pass verification there with the same key type.
                switch ( UNWRAP_KEY_TYPE.intValue() ) {
                    case 0x00 : {
                        keyBytes = AlgorithmPolicy.emptyBytes1;
                        break;
                    }
                    case 0x01 : {
                        keyBytes = AlgorithmPolicy.emptyBytes2;
                        break;
                    }
                    case 0x02 : {
                        keyBytes = AlgorithmPolicy.emptyBytes3;
                        break;
                    }
                    default : {
                        keyBytes = AlgorithmPolicy.fromHexString(strings[20]);
                        break;
                    }
                }

                // The header declares 20 payload bytes but the array holds 36, so any bytes after
                // the copied HMAC stay zero.
                encoded = new byte[36];
                totalLength = new BigInteger(strings[16]);
                // version bytes, then the two-byte payload length of 20
                encoded[0] = 0x04; encoded[1] = (byte)0x31;
                encoded[2] = (byte)0x00; encoded[3] = (byte)0x14;

                byte [] hash = namer.hmac(strings[19],
                        keyBytes,
                        header,
                        offset,
                        length);

                System.arraycopy(hash,
                        0,
                        encoded,
                        4,
                        hash.length);
                break;
            }
        }
       debug.exit(strings[4], debugContext, strings[17]);
    }

    /**
     * Parses a blob starting at header[offset]: two version bytes, two length bytes, then that
     * many payload bytes. `encoded` is a copy starting at offset, so it includes the four header
     * bytes.
     */
    KeyBlob2(byte [] header, int offset) throws KLMException {
        debug.entry(strings[4], debugContext, strings[11]);

        int runner = offset;

        // A version of 0x00 0x00 must carry a zero length; otherwise the constructor logs and
        // throws before it reads any further.
        if ( header[offset] == 0x00 ) {
            if ( header[runner + 1] == 0x00 ) {
                if ( (header[runner + 2] != 0x00) || (header[runner + 3] != 0x00) ) {
                    debug.exit(strings[4], debugContext, strings[11], strings[15]);
                    throw new KLMException(2,
                            1,
                            strings[14]);
                }
            }
        }
        version[0] = header[runner]; runner++ ;
        version[1] = header[runner]; runner++ ;

        if ( (version[0] == 0x04) && (version[1] == 0x31) ) {
            byte [] lengthBytes = new byte[2];
            lengthBytes[0] = header[runner++];
            lengthBytes[1] = header[runner++];
            // BigInteger reads the two bytes as signed big-endian, so 0x00 0x20 gives 32 and 0x01
            // 0x00 gives 256, while a first byte of 0x80 or more gives a negative value.
            payloadLength = new BigInteger(lengthBytes);
            if ( payloadLength.intValue() != 0x0000 ) {
                payload =  new byte[payloadLength.intValue()];
                System.arraycopy(header, runner, payload, 0, payloadLength.intValue());
            }
            totalLength = payloadLength.add(new BigInteger(""));
            encoded=  new byte[totalLength.intValue()];
            System.arraycopy(header, offset, encoded,0,totalLength.intValue());
        } else if ( (version[0] == 0x04 || version[0]==0x00) && version[1] <= 0x00 ) {
            byte [] lengthBytes = new byte[2];
            lengthBytes[0] = header[runner++];
            lengthBytes[1] = header[runner++];
            payloadLength = new BigInteger(lengthBytes);
            if ( payloadLength.intValue() != 0x0000 ) {
                payload =  new byte[payloadLength.intValue()];
                System.arraycopy(header, runner, payload, 0, payloadLength.intValue());
            }
            totalLength = payloadLength.add(new BigInteger(""));
            encoded=  new byte[totalLength.intValue()];
            System.arraycopy(header, offset, encoded,0,totalLength.intValue());
        } else {
            debug.exit(strings[4], debugContext, strings[11], strings[13]);
            throw new KLMException(2,
                    20,
                    strings[12]);
        }
        debug.exit(strings[4], debugContext, strings[11]);

    }

    /**
     * `totalLength` is set by every constructor path except a built blob whose encoding was
     * neither recognised value.
     */
    int getTotalLength() {
        debug.entry(strings[4], debugContext, strings[9]);

        debug.exit(strings[4], debugContext, strings[9]);
        return totalLength.intValue();
    }

    byte [] getEncoded() {
        debug.entry(strings[4], debugContext, strings[25]);

        debug.exit(strings[4], debugContext, strings[25]);
        return encoded;
    }

    /**
     * `payloadLength` is assigned only by the parsing constructor.
     */
    int getDataLength() {
        debug.entry(strings[4], debugContext, strings[18]);

        debug.exit(strings[4], debugContext, strings[18]);
        return payloadLength.intValue();
    }

    /**
     * Returns the internal `version` array itself, so changes made by the caller show up in this
     * blob.
     */
    byte [] getHeaderBytes() {
        debug.entry(strings[4], debugContext, strings[8]);
        debug.exit(strings[4], debugContext, strings[8]);
        return version;
    }

    /**
     * Gives the encoded size for an encoding: 4 for encoding 0 and 4 + 32 = 36 for encoding 1024.
     * Any other value, including 1073, throws.
     */
    static int headerLength(int encoding) throws KLMException {
        int answer = 4;     // 4 for version
        switch ( encoding ) {
            case 0 : {
                break;
            }
            case 1024 : {
                answer += 32;       // 32 for hash
                break;
            }
            default : {
                throw new KLMException(2,
                        20,
                        strings[10] + encoding);
            }
        }

        return answer;
    }

    /**
     * For a parsed 0x04 0x00 blob, recomputes the digest over data[offset, offset+length) and
     * compares it byte by byte with the stored payload. A 0x00 0x00 blob passes without any check,
     * and every other version fails.
     */
    boolean verify(byte [] data, int offset, int length, CryptoHelper namer) throws KLMException {
        debug.entry(strings[4], debugContext, strings[5]);
        if ((version[0] == 0x04) && (version[1] == 0x00)) {
            byte [] hash = namer.digest(strings[7],
                    data,
                    offset,
                    length);
            // A digest whose length differs from the stored length skips the comparison and
            // reaches the final `return false`.
            if ( hash.length == payloadLength.intValue() ) {
                for ( int i = 0; i < hash.length; i++ ) {
                    if ( hash[i] != payload[i] ) {
                        debug.exit(strings[4], debugContext, strings[2], strings[1]);
                        return false;
                    }
                }
                debug.exit(strings[4], debugContext, strings[0], strings[6]);
                return true;
            }
        } else if ((version[0] == 0x00) && (version[1] == 0x00)) {
            debug.exit(strings[4], debugContext, strings[3], strings[6]);
            return true;
        }
        debug.exit(strings[4], debugContext, strings[5], strings[1]);
        return false;
    }

    /**
     * Chooses the HMAC key from the key type exactly as the 1073 constructor does, then checks the
     * payload only for a 0x04 0x31 blob; all other versions return false.
     */
    boolean verifyWithKey(byte [] data, int offset, int length, CryptoHelper namer, Byte UNWRAP_KEY_TYPE) throws KLMException {
        debug.entry(strings[4], debugContext, strings[5]);

            switch (UNWRAP_KEY_TYPE.intValue()) {
                case 0x00: {
                    keyBytes = AlgorithmPolicy.emptyBytes1;
                    break;
                }
                case 0x01: {
                    keyBytes = AlgorithmPolicy.emptyBytes2;
                    break;
                }
                case 0x02: {
                    keyBytes = AlgorithmPolicy.emptyBytes3;
                    break;
                }
                default: {
                    keyBytes = AlgorithmPolicy.fromHexString(strings[20]);
                    debug.trace(strings[24], debugContext, strings[2], strings[23]);
                    debug.trace(strings[24], debugContext, strings[2], strings[22] + UNWRAP_KEY_TYPE);
                    break;
                }
            }

        if ((version[0] == 0x04) && (version[1] == 0x31)) {
            debug.exit(strings[4], debugContext, strings[2], strings[21]);
            // `verifyHmac` takes whole arrays, so the checked range is first copied into an array
            // of exactly `length` bytes.
            byte [] data1 = new byte[length];
            System.arraycopy(data, offset, data1,0,length);
            return namer.verifyHmac(strings[19],
                    keyBytes,
                    data1,
                    payload);
        }

        debug.exit(strings[4], debugContext, strings[5], strings[1]);
        return false;
    }

    private static String debugContext;
    private static final String[] strings;

    static {
        // Each entry is unmasked once at class load and stored by position; the index used at a
        // call site selects the debug label, algorithm argument or message text.
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++) {
            decoded[index] = decode(prepare(encodedStrings[index]));
        }
        strings = decoded;
        debugContext = decode(prepare(""));
    }

    // Single-character strings get their first character pre-masked
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // A single character is XORed with 1 here and then with 42 in `decode`, a net XOR of 43.
        chars[0] ^= 1;
        return chars;
    }

    // Unmasks each character with a key cycling over five values
    private static String decode(char[] chars) {
        int index = 0;
        do {
            int key;
            // The key depends only on position modulo 5, so index 7 uses key 2 and index 10 uses
            // key 42.
            switch (index % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }


}
