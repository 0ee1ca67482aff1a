/*
 * Extends the 16-byte header from MessageHeader2 with four trailing zero bytes. The super
 * constructor builds the base buffer, then build copies it into a 20-byte body and records that
 * length in size. getHeaderSize is overridden to report this padded length rather than 16, so it
 * depends on build having run, which the constructor ensures. The format and serial getters only
 * return their fields.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class PaddedMessageHeader extends MessageHeader2 {
    
    byte[] header = new byte[2];
    BigInteger length2;
    BigInteger size;
    byte[] body;
    BigInteger serial;
    byte flagHigh;
    byte flagLow;
    byte formatVersion;
    byte flags;
    
    private KMSDebug debug2 = KMSDebug.getInstance();
    private static String debugTag2;
    private final static String strings[];

    // strings are stored masked and decoded once at class load
    static {
        strings = new String[] {
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
        debugTag2 = decode(toChars(""));
    }
    
    PaddedMessageHeader() throws KLMException {
        super();
        debug2.entry(strings[1],debugTag2,strings[2]);
        build();
        debug2.exit(strings[1],debugTag2,strings[2]);
    }
    
    void build() throws KLMException {
        debug2.entry(strings[1],debugTag2,strings[0]);
        byte[] buf;
        
        // Any exception raised while fetching the base buffer is traced and rethrown wrapped in
        // KLMException, so callers only see that type.
        try {
            buf = super.getBuffer();
        } catch (Exception e) {
            debug2.trace(strings[1],debugTag2,strings[0],e);
            throw new KLMException(e);
        }
        // 16 bytes of base header plus 4 gives 20.
        int totalLen = buf.length + 4;        // includes room for padding bytes
        size = new BigInteger(totalLen+"");
        body = new byte[totalLen];              // Space for header + 4-byte pad
        int offset = 0;
        System.arraycopy(buf, 0, body, 0, buf.length);
        offset += buf.length;
        // A new byte array is already zero-filled; the loop writes the four pad bytes at offsets
        // 16 through 19 explicitly.
        for (int i = 0; i < 4; i++)
            body[offset++] = (byte) 0x00;
        debug2.exit(strings[1],debugTag2,strings[0]);
    }

    @Override
    int getHeaderSize() {
        return size.intValue();
    }
    
    /**
     * Returns the live padded array, not a copy.
     */
    byte[] getBody() {
        return body;
    }
    
    /**
     * @return the formatVersion
     */
    public byte getFormatVersion() {
        return formatVersion;
    }
    public byte getFlagHigh() {
        return flagHigh;
    }
    public byte getFlagLow() {
        return flagLow;
    }
    /**
     * @return the serial
     */
    public BigInteger getSerial() {
        return serial;
    }

    /**
     * A one-character array has its first char XORed with 7 before decode applies its own mask.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 7;
        }
        return chars;
    }

    /**
     * XORs each char with a key that cycles every five positions (75, 30, 16, 82, 7), then interns
     * the result.
     */
    private static String decode(char[] chars) {
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[pos] ^= key;
        }
        return new String(chars).intern();
    }

}
