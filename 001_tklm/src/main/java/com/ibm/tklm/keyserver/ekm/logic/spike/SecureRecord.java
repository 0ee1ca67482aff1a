/*
 * Represents a small record that starts with magic byte 0x55, either built from an id or parsed
 * from a buffer. The id constructor writes a header into a new array sized from a decoded
 * constant. The parsing constructor checks the magic byte, copies the given span and reads
 * version, a two-byte length and flags from fixed offsets. Both paths share one layout: magic at
 * 0, version at 1, four skipped bytes, length at 6-7 and flags at 8.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class SecureRecord {

    /**
     * Header length field: the id passed in, or the value read from bytes 6-7. It is kept apart
     * from size.
     */
    BigInteger length;
    /**
     * Byte count of data: the length argument when parsed, or the decoded constant when built.
     */
    BigInteger size;
    byte magic;               // 55
    byte version;
    byte flags;
    byte[] data;

    private KMSDebug debug = KMSDebug.getInstance();
    private static String debugTag;
    private final static String strings[];

    // strings are stored masked and decoded once at class load
    static {
        strings = new String[] {
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
        debugTag = decode(toChars(""));
    }

    /**
     * The id becomes both the length field and the two bytes at offsets 6-7.
     */
    SecureRecord(int id) throws KLMException {
        debug.entry(strings[0],debugTag,strings[10]);
        String s = new String(id + "");
        length = new BigInteger(s);
        magic = (byte) 0x55;
        version = (byte) 0x10;
        flags = (byte) 0x00;
        size = new BigInteger(strings[11]);
        // The writes below reach offset 8, so size must be at least 9 for them to fit.
        data = new byte[size.intValue()];
        // Populate header
        int idx = 0;
        data[idx++] = magic;
        data[idx++] = version;
        // Bytes 2 through 5 are left zero.
        idx += 4;
        byte[] lenBytes = RequestHandler.intToPaddedBytes(id,2);
        System.arraycopy(lenBytes,0,data,idx,2);
        idx += 2;
        data[idx++] = flags;
        debug.exit(strings[0],debugTag,strings[10]);
    }

    SecureRecord(byte[] buffer,int start,int length) throws KLMException {
        debug.entry(strings[0],debugTag,strings[3]);
        debug.trace(strings[0],debugTag,strings[3],strings[2] + String.valueOf(start) + strings[1] + String.valueOf(length));
        parse(buffer,start,length);
        debug.exit(strings[0],debugTag,strings[3]);
    }

    void parse(byte[] buffer,int start,int length) throws KLMException {
        int idx;
        debug.entry(strings[0],debugTag,strings[6]);
        // Nine bytes from start hold the fixed header fields read below, and the requested length
        // must also fit in the bytes that remain.
        if (buffer == null || start < 0 || buffer.length - start < 9
                || length < 0 || length > buffer.length - start) {
            debug.exit(strings[0],debugTag,strings[6]);
            throw new KLMException(2,1,strings[8],new Object[] {strings[7]});
        }
        // magic is set before the check, so it holds the byte read even when parse throws.
        magic = buffer[start];
        size = new BigInteger(""+length);
        debug.trace(strings[0],debugTag,strings[6],strings[4] + size);
        idx = start;
        if (buffer[start] != (byte) 0x55) {
            debug.exit(strings[0],debugTag,strings[6],strings[9]);
            throw new KLMException(2,1,strings[8],new Object[] {strings[7]});
        }
        // data copies length bytes, which may be fewer than the 9 header bytes read directly from
        // buffer.
        data = new byte[length];
        System.arraycopy(buffer, start, data, 0, length);
        idx++;
        version = buffer[idx++];
        // Skips bytes 2 through 5, landing on the length at start+6.
        idx += 4;
        byte[] len = new byte[2];
        len[0] = buffer[idx++];
        len[1] = buffer[idx++];
        // The parameter length shadows the field, hence this.length. BigInteger reads the bytes as
        // signed, so 0x01 0x00 gives 256 and 0xFF 0xFE gives -2.
        this.length = new BigInteger(len);
        flags = buffer[idx++];
        debug.trace(strings[0],debugTag,strings[6],strings[2] + start + strings[5] + idx);
        debug.exit(strings[0],debugTag,strings[6]);
    }

    /**
     * The span length passed to parse, not the header's length field.
     */
    int getSize() {
        return size.intValue();
    }

    byte[] getData() {
        return data;
    }

    byte getMagic() {
        return magic;
    }

    /**
     * The two-byte header length, or the id when built from one.
     */
    int getLength() {
        return length.intValue();
    }

    byte getFlags() {
        return flags;
    }

    /**
     * A one-character array has its first char XORed with 0x3b before decode applies its own mask.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    /**
     * XORs each char with a key that cycles every five positions (57, 109, 127, 5, 59), then
     * interns the result.
     */
    private static String decode(char[] chars) {
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[pos] ^= key;
        }
        return new String(chars).intern();
    }

}
