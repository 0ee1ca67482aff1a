/*
 * Holds a header record followed by a body record as one contiguous byte array. One constructor
 * builds both records from a name, wrapped key, checksum and padding. The other parses them from a
 * buffer, taking the header at the offset and the body straight after it, at offset plus the
 * header's length. In both cases `combined` is the header bytes followed by the body bytes, and
 * the length is the sum of the two record lengths.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class WrappedKeyBlob {

    KeyBlob header;     // read in at the start of the input
    PayloadRecord body;

    byte [] combined;
    BigInteger length;

    private KMSDebug debug = KMSDebug.getInstance();

    /**
     * Both records get the same name and wrapped key; only the header also receives the checksum
     * and padding.
     */
    WrappedKeyBlob(String name, byte [] wrappedKey, byte [] checksum, int padding)
            throws KLMException {
        debug.entry(strings[1], debugContext, strings[4]);

        header = new KeyBlob(name,  wrappedKey,checksum, padding);
        body = new PayloadRecord(name, wrappedKey);
        // The body is copied in after the header, so header.getLength() must match the number of
        // bytes that header.getBytes() supplies.
        combined = new byte[ header.getLength() + body.getLength()];
        System.arraycopy(header.getBytes(),
                0,
                combined,
                0,
                header.getLength());
        System.arraycopy(body.getBytes(),
                0,
                combined,
                header.getLength(),
                body.getLength());

        debug.exit(strings[1], debugContext, strings[4]);
    }

    WrappedKeyBlob(byte [] encoded, int offset) throws KLMException {
        debug.entry(strings[1], debugContext, strings[0]);
        parse(encoded, offset);
        debug.exit(strings[1], debugContext, strings[0]);

    }

    /**
     * Replaces `header`, `body` and `combined` with values parsed from `encoded`, so calling it
     * again on an existing instance overwrites its earlier contents.
     */
    void parse(byte [] encoded, int offset) throws KLMException {
        int runner = offset;

        debug.entry(strings[1], debugContext, strings[6]);

        header = new KeyBlob(encoded,  runner);
        // The header's own reported length decides where the body starts, so a header that
        // misreports its size shifts the body parse.
        runner += header.getLength();
        body = new PayloadRecord(encoded, runner);
        combined = new byte[ header.getLength() + body.getLength()];
        System.arraycopy(header.getBytes(),
                0,
                combined,
                0,
                header.getLength());
        System.arraycopy(body.getBytes(),
                0,
                combined,
                header.getLength(),
                body.getLength());


        debug.exit(strings[1], debugContext, strings[6]);
    }

    KeyBlob getHeader() {
        debug.entry(strings[1], debugContext, strings[7]);
        debug.exit(strings[1], debugContext, strings[7]);
        return header;
    }

    PayloadRecord getBody() {
        debug.entry(strings[1], debugContext, strings[2]);
        debug.exit(strings[1], debugContext, strings[2]);
        return body;
    }

    /**
     * Recomputes the sum from both records rather than using `combined.length`; the two agree
     * after either constructor.
     */
    int getLength() {
        debug.entry(strings[1], debugContext, strings[5]);
        debug.exit(strings[1], debugContext, strings[5]);
        return body.getLength() + header.getLength();
    }

    /**
     * Returns the internal array itself, so changes made by the caller also change this blob.
     */
    byte [] getBytes() {
        debug.entry(strings[1], debugContext, strings[3]);
        debug.exit(strings[1], debugContext, strings[3]);
        return combined;
    }

    private static String debugContext;
    private static final String[] strings;

    static {
        // Each entry is unmasked once at class load; the index used at a call site chooses the
        // debug label.
        String[] encodedStrings = { "", "", "", "", "", "", "", "" };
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
        // A single character is XORed with 0x72 here and then with 9 in `decode`, a net XOR of
        // 0x7B.
        chars[0] ^= 0x72;
        return chars;
    }

    // Unmasks each character with a key cycling over five values
    private static String decode(char[] chars) {
        int index = 0;
        do {
            int key;
            // The key cycles with position modulo 5, so index 6 uses key 96 and index 9 uses key
            // 114.
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
