/*
 * Serves as the base for binary handshake records. Subclasses supply the encoding, record size and
 * validation, and this class holds the shared header fields plus static helpers that print one row
 * of a fixed-width field table to standard output. Every row helper uses the same layout: a
 * right-aligned offset five wide, a name centred in thirty columns and a value centred in ten,
 * built from padLeft and padCenter. The static initializer must finish before any helper runs,
 * because the hex digit table, the separator strings and the debug logger all come from it.
 * dumpBytes returns its table as a string instead of printing it, and traceHexDump writes to the
 * debug log.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.keyserver.ekm.logic.spike.SpikeLogic;

public abstract class AbstractRecord {

    /**
     * toHex and printHexIntLine index this with a nibble value from 0 to 15, so it needs at least
     * sixteen characters.
     */
    public static final String HEX_DIGITS;


    public static final byte TAG_TYPE_A = 64;
    public static final byte TAG_TYPE_B = 65;


    public static final byte FLAG_NONE = 0;
    public static final byte FLAG_ENABLED = 1;
    public static final byte FLAG_REQUIRED = 1;
    public static final byte FLAG_DISABLED = 0;


    public static final int MODE_NONE = 0;

    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;


    public static final byte DEFAULT_FLAGS = FLAG_NONE;


    public static final int BLOCK_SIZE = 8;


    protected static final KMSDebug debugLog;
    /**
     * The helpers below use these indexes: 3 separates the columns of a row, 4 prefixes hex
     * values, 5 separates index and value in dumpBytes, 6 labels continuation rows of an array,
     * and 0 to 2 feed traceHexDump.
     */
    private static final String[] lookupStrings;

    static {
        // The constants are kept XOR-encoded and decoded here once
        char[] data = "".toCharArray();
        // Each character is XORed with one of five key characters chosen by its position modulo 5,
        // so running the same loop again restores the input; every constant below reuses this key.
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        HEX_DIGITS = new String(data).intern();

        String[] strings = new String[7];
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        strings[0] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        strings[1] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        strings[2] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        strings[3] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        strings[4] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        strings[5] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '\u0011' : index % 5 == 1 ? 'O' : index % 5 == 2 ? '\t' : index % 5 == 3 ? ':' : 'Q');
        }
        strings[6] = new String(data).intern();

        lookupStrings = strings;
        // The logger is assigned last, after every string the helpers read is in place.
        debugLog = KMSDebug.getInstance();
    }


    protected byte version;

    protected byte subVersion;

    protected short length;

    protected byte kind;


    public byte getVersion() {
        return version;
    }


    public byte getSubVersion() {
        return subVersion;
    }


    public short getLength() {
        return length;
    }


    /**
     * Starts at -1 and nothing in this class changes it, so any other value comes from a subclass.
     */
    protected int sessionId = -1;

    // the session the record belongs to
    public int getSessionId() {
        return sessionId;
    }

    public abstract int getRecordSize();


    public abstract int getRecordCount();


    /**
     * dumpBytes calls this to get the bytes it lists, and any exception thrown here passes through
     * it.
     */
    public abstract byte[] getEncodedBytes() throws Exception;


    public abstract void validate();


    /**
     * Prepends spaces until the text reaches width. A longer string is returned whole, not
     * truncated, because a negative delta skips the loop.
     */
    protected static String padLeft(String in, int width) {
        int delta = width - in.length();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < delta; i++)
            sb.append(' ');

        sb.append(in);

        return sb.toString();
    }


    /**
     * Splits the padding with the odd space on the right: width 10 and a five-character value give
     * delta 5, so 2 spaces go left and 3 go right.
     */
    protected static String padCenter(String in, int width) {
        int delta = width - in.length();
        int left = delta / 2;
        int right = delta - left;

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < left; i++)
            sb.append(' ');

        sb.append(in);

        for (int i = 0; i < right; i++)
            sb.append(' ');

        return sb.toString();
    }


    protected static String toHex(byte value) {
        // Masking with 0xFF turns a signed byte into 0 to 255, so -1 becomes 255 and indexes
        // digits 15 and 15 instead of a negative index; 0x3C gives 60, so 60/16 = 3 and 60%16 =
        // 12.
        int low = value & 0xFF;

        StringBuffer sb = new StringBuffer();
        sb.append(lookupStrings[4]);
        sb.append(AbstractRecord.HEX_DIGITS.charAt(low / 16));
        sb.append(AbstractRecord.HEX_DIGITS.charAt(low % 16));

        return sb.toString();
    }


    protected static void printTitle(String title) {
        System.out.print("");
        // The title is centred in a single 51-column field, with no offset or value column.
        System.out.print(padCenter(title, 51));
        System.out.print("");
        System.out.println();
    }


    protected static void printByteLine(int offset, String name, byte value) {
        System.out.print("");
        // offset + "" turns the offset into text for the right-aligned first column.
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(toHex(value), 10));
        System.out.print("");
        System.out.println();
    }


    protected static void printHexIntLine(int offset, String name, int value) {
        int[] ba = new int[4];
        // Splits the int big-endian, so 0x01020304 gives 1, 2, 3, 4; the mask keeps each byte
        // between 0 and 255 even when a negative value is shifted right.
        ba[0] = (value >> 24) & 0xFF;
        ba[1] = (value >> 16) & 0xFF;
        ba[2] = (value >> 8) & 0xFF;
        ba[3] = value & 0xFF;

        StringBuffer sb = new StringBuffer();
        sb.append(lookupStrings[4]);

        // Each byte becomes two digits, so the value reads as eight hex digits after the prefix.
        for (int i = 0; i < ba.length; i++) {
            sb.append(AbstractRecord.HEX_DIGITS.charAt(ba[i] / 16));
            sb.append(AbstractRecord.HEX_DIGITS.charAt(ba[i] % 16));
        }

        System.out.print("");
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(sb.toString(), 10));
        System.out.print("");
        System.out.println();
    }


    /**
     * Prints the named row with value[0], then unnamed continuation rows at offset + i for i from
     * 1 to length - 2. value must be non-null and non-empty, since value[0] is read before any
     * check.
     */
    protected static void printByteArrayLines(int offset,
                                              String name,
                                              byte[] value) {
        System.out.print("");
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(toHex(value[0]), 10));
        System.out.print("");
        System.out.println();

        for (int i = 1; i < value.length - 1; i++) {
            System.out.print("");
            // offset + i is summed as numbers before the string append because + evaluates left to
            // right: offset 10 and i 2 print 12.
            System.out.print(padLeft(offset + i + "", 5));
            System.out.print(lookupStrings[3]);
            System.out.print(padCenter(lookupStrings[6], 30));
            System.out.print(lookupStrings[3]);
            System.out.print(padCenter(toHex(value[i]), 10));
            System.out.print("");
            System.out.println();
        }
    }

    protected static void printByteArrayEnds(int offset,
                                             String name,
                                             byte[] value) {
        // A null or empty array prints nothing.
        if ((value == null) || (value.length == 0))
            return;

        System.out.print("");
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(toHex(value[0]), 10));
        System.out.print("");
        System.out.println();

        // A one-byte array gets only the first row; longer arrays print only the first and last
        // byte, skipping the middle ones.
        if (value.length > 1) {
            System.out.print("");
            // Gives the offset of the last byte: offset 20 and length 8 print 27.
            System.out.print(padLeft(offset + value.length - 1 + "", 5));
            System.out.print(lookupStrings[3]);
            System.out.print(padCenter(lookupStrings[6], 30));
            System.out.print(lookupStrings[3]);
            System.out.print(padCenter(toHex(value[value.length - 1]), 10));
            System.out.print("");
            System.out.println();
        }
    }


    // Prints the byte as a decimal number whose digits are its bits
    protected static void printBitsLine(int offset, String name, byte value) {
        // Each set bit adds a power of ten, so 0x05 gives 101 and 0xFF gives 11111111; leading
        // zero bits drop out of the printed number.
        int high = 0;

        // A byte of 0x80 or above widens to a negative int, but masking with 0x80 still yields
        // 128, so the top-bit test holds.
        if ((value & 0x80) > 0)
            high += 10000000;

        if ((value & 0x40) > 0)
            high += 1000000;

        if ((value & 0x20) > 0)
            high += 100000;

        if ((value & 0x10) > 0)
            high += 10000;

        if ((value & 0x8) > 0)
            high += 1000;

        if ((value & 0x4) > 0)
            high += 100;

        if ((value & 0x2) > 0)
            high += 10;

        if ((value & 0x1) > 0)
            high += 1;

        System.out.print("");
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(String.valueOf(high), 10));
        System.out.print("");
        System.out.println();
    }


    protected static void printShortLine(int offset, String name, short value) {
        System.out.print("");
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        // Printed as a signed decimal, so a short of -1 shows as -1 and not in hex.
        System.out.print(padCenter(String.valueOf(value), 10));
        System.out.print("");
        System.out.println();
    }


    protected static void printIntLine(int offset, String name, int value) {
        System.out.print("");
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(String.valueOf(value), 10));
        System.out.print("");
        System.out.println();
    }


    protected static void printLongLine(int offset, String name, long value) {
        System.out.print("");
        System.out.print(padLeft(offset + "", 5));
        System.out.print(lookupStrings[3]);
        System.out.print(padCenter(name, 30));
        System.out.print(lookupStrings[3]);
        // A long with more digits than the column width gets no padding, since padCenter only adds
        // spaces.
        System.out.print(padCenter(String.valueOf(value), 10));
        System.out.print("");
        System.out.println();
    }


    /**
     * Builds one line per encoded byte: the index right-aligned in four columns, a separator, then
     * the hex value, each line ending in a newline.
     */
    public String dumpBytes() throws Exception {
        StringBuffer out = new StringBuffer();

        byte[] ba = getEncodedBytes();

        for (int i = 0; i < ba.length; i++) {
            out.append("");
            out.append(padLeft("" + i, 4));
            out.append(lookupStrings[5]);
            out.append(toHex(ba[i]));
            out.append("");
            out.append("\n");
        }

        return out.toString();
    }


    /**
     * Turns type into a four-byte array through SpikeLogic.IntToByteArray and traces its hex dump
     * under the prefixed message. If that conversion or the encoding throws, the exception is
     * traced in place of the dump, so no checked exception reaches the caller.
     */
    public static void traceHexDump(String str, int type) {
        HexDumpEncoder encoder = new HexDumpEncoder();

        str = lookupStrings[1] + str;

        try {
            byte[] ba = SpikeLogic.IntToByteArray(type, 4);
            debugLog.trace(lookupStrings[0], lookupStrings[2], str, encoder.encodeBuffer(ba));
        } catch (Exception ex) {
            debugLog.trace(lookupStrings[0], lookupStrings[2], str, ex);
        }
    }

}
