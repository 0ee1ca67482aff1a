/*
 * Models a fixed 12-byte record laid out as a type byte, a reserved byte that must be 0, a
 * big-endian short length that must be 12, then two big-endian ints: attribute and serial. The
 * byte-array constructor checks this layout and that the type/attribute pair is an allowed
 * combination, and encode writes the same layout back. parseSection and parseChain read a run of
 * records from a buffer at an offset, build the subclass chosen by the type byte, group the
 * records by type and reject bad order. encodeAll sorts each group with compareTo and joins their
 * encodings. Failures raise CryptoException with a numeric code: 127 or 126 for a bad record, 125
 * for bad order, 80 for short input and 84 for an unknown attribute in describeAttribute.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Implementing Comparable lets sortRecords hand arrays of records straight to Arrays.sort, which
 * then orders them with compareTo.
 */
public abstract class KeyRecord
implements Comparable {
    /**
     * The static block fills strings during class initialization, before any instance exists, so
     * this instance initializer always sees the finished table.
     */
    protected PropertyResource resources = new PropertyResource(strings[14]);
    /**
     * Type codes stored in the first byte; read as unsigned bytes, -7 and -6 become 249 and 250,
     * so compareTo sorts them after types 1 to 4.
     */
    protected static final byte TYPE_ONE = 1;
    protected static final byte TYPE_TWO = 2;
    protected static final byte TYPE_THREE = 3;
    protected static final byte TYPE_FOUR = 4;
    protected static final byte TYPE_MINUS_SEVEN = -7;
    protected static final byte TYPE_MINUS_SIX = -6;
    /**
     * Attribute values accepted by isValid: ATTR_ONE_* with type 1, ATTR_TWO_* with 2,
     * ATTR_THREE_* with 3, ATTR_FOUR_* with 4, and ATTR_SIX_* with both -7 and -6.
     */
    public static final int ATTR_ONE_A = -2147418100;
    public static final short ATTR_ONE_B = 32;
    public static final int ATTR_ONE_C = -2147418092;
    public static final short ATTR_ONE_D = 16;
    public static final short ATTR_ONE_E = 4;
    public static final int ATTR_TWO_A = -2147352571;
    public static final int ATTR_TWO_B = -2147352569;
    public static final int ATTR_THREE_A = -2147287026;
    public static final int ATTR_THREE_B = -268238847;
    public static final int ATTR_FOUR_A = -2147221490;
    public static final int ATTR_FOUR_B = -2147221483;
    public static final int ATTR_SIX_A = 16318465;
    public static final int ATTR_SIX_B = 16318475;
    private static final String className = KeyRecord.class.getName();
    protected static final KMSDebug debug = KMSDebug.getInstance();
    protected static final int[][] table = new int[][]{};
    /**
     * Value written into the length field at offset 2; it equals the whole record size, header
     * included, and the constructor, parsers and encode all use this same 12.
     */
    protected static final short RECORD_LENGTH = 12;
    protected static final byte RESERVED = 0;
    private static final int INT_LENGTH = 4;
    protected byte type;
    protected int attribute;
    protected int serial;
    private static final String[] strings;

    /**
     * Leaves every field zero; type 0 would fail isValid, but that check runs only in the
     * byte-array constructor, so subclasses using this path must set type, attribute and serial
     * themselves.
     */
    public KeyRecord() {
        this.type = 0;
        this.attribute = 0;
        this.serial = 0;
    }

    public KeyRecord(byte[] input) throws Exception {
        String methodName = strings[19];
        debug.entry(strings[8], className, strings[19]);
        if (debug.isOn(strings[8])) {
            debug.trace(strings[8], className, strings[19], input);
        }
        // DataInputStream reads big-endian, matching the order encode writes, so a decoded and
        // re-encoded record gives the same bytes.
        ByteArrayInputStream byteInput = new ByteArrayInputStream(input);
        DataInputStream dataInput = new DataInputStream(byteInput);
        this.type = dataInput.readByte();
        // Trace: bytes 01 00 00 0C 00 00 00 20 00 00 00 05 give type 1, reserved 0, length 12,
        // attribute 32 and serial 5, which passes every check.
        if (0 != dataInput.readByte()) {
            throw new CryptoException(strings[16], className, methodName, (byte)127);
        }
        if (12 != dataInput.readShort()) {
            throw new CryptoException(strings[15], className, methodName, (byte)127);
        }
        // After the 4 header bytes exactly 8 must remain, so a 13-byte array fails here with code
        // 127, while a shorter one fails sooner with an EOFException from the reads.
        if (dataInput.available() != 8) {
            throw new CryptoException(strings[20], className, methodName, (byte)127);
        }
        this.attribute = dataInput.readInt();
        this.serial = dataInput.readInt();
        // Layout errors use code 127; an unknown type/attribute pair uses 126, so callers can tell
        // a malformed record from an unsupported one.
        if (!this.isValid()) {
            debug.trace(strings[8], className, strings[19], strings[18]);
            throw new CryptoException(strings[17], className, methodName, (byte)126);
        }
        debug.exit(strings[8], className, strings[19]);
    }

    /**
     * Returns true only when the attribute is one of those listed for the record's type; any type
     * outside 1, 2, 3, 4, -7 and -6 falls out of the switch and returns false.
     */
    private boolean isValid() {
        debug.entry(strings[8], className, strings[7]);
        switch (this.type) {
            case -7: 
            case -6: {
                if (this.attribute != 16318465 && this.attribute != 16318475) break;
                return true;
            }
            case 1: {
                if (this.attribute != -2147418100 && this.attribute != 32 && this.attribute != -2147418092 && this.attribute != 16 && this.attribute != 4) break;
                return true;
            }
            case 2: {
                if (this.attribute != -2147352569 && this.attribute != -2147352571) break;
                return true;
            }
            case 3: {
                if (this.attribute != -2147287026 && this.attribute != -268238847) break;
                return true;
            }
            case 4: {
                if (this.attribute != -2147221490 && this.attribute != -2147221483) break;
                return true;
            }
        }
        debug.exit(strings[8], className, strings[6]);
        return false;
    }

    public int getAttribute() {
        return this.attribute;
    }

    protected void setAttribute(int attrToBeSet) {
        this.attribute = attrToBeSet;
    }

    public int getSerial() {
        return this.serial;
    }

    protected void setSerial(int serial) {
        this.serial = serial;
    }

    public byte getType() {
        return this.type;
    }

    @Override
    public int compareTo(Object obj) {
        KeyRecord keyRec;
        try {
            keyRec = (KeyRecord)obj;
        }
        catch (ClassCastException cce) {
            throw cce;
        }
        // Masking with 255 compares types as unsigned bytes: type -7 becomes 249, so it ranks
        // above type 4.
        Integer type = new Integer(this.type & 255);
        Integer type2 = new Integer(keyRec.getType() & 255);
        if (type > type2) {
            return 1;
        }
        if (type < type2) {
            return -1;
        }
        // Attributes compare as unsigned 32-bit values: -2147418100 becomes 2147549196 and sorts
        // after 32, though as a signed int it would sort before it.
        Long attribute = new Long((long)this.attribute & 0xFFFFFFFFL);
        Long attribute2 = new Long((long)keyRec.getAttribute() & 0xFFFFFFFFL);
        if (attribute > attribute2) {
            return 1;
        }
        if (attribute < attribute2) {
            return -1;
        }
        // Serial is the last tie-breaker; 0 is returned only when type, attribute and serial all
        // match.
        Long serial = new Long((long)this.serial & 0xFFFFFFFFL);
        Long serial2 = new Long((long)keyRec.getSerial() & 0xFFFFFFFFL);
        if (serial > serial2) {
            return 1;
        }
        if (serial < serial2) {
            return -1;
        }
        return 0;
    }

    /**
     * For the types matched by the switch, returns 125 unless the other record has the one
     * successor type listed for that case; otherwise it returns compareTo's result. Because 125 is
     * positive, parseSection treats it as an ordering failure.
     */
    public int checkOrder(Object obj) {
        KeyRecord keyRec;
        try {
            keyRec = (KeyRecord)obj;
        }
        catch (ClassCastException cce) {
            throw cce;
        }
        Integer type = new Integer(this.type & 255);
        Integer type2 = new Integer(keyRec.getType() & 255);
        switch (type) {
            case 4: {
                if (type2.byteValue() == -7) break;
                return 125;
            }
            case -7: {
                if (type2.byteValue() == -6) break;
                return 125;
            }
            case 1: {
                if (type2 == 2) break;
                return 125;
            }
            case 2: {
                if (type2 == 3) break;
                return 125;
            }
            case 3: {
                if (type2 == 4) break;
                return 125;
            }
        }
        return this.compareTo(obj);
    }

    /**
     * Skips null groups and sorts each group on its own, writing groups in array order, so a
     * parseSection result is written back as type 1, 2, 3, 4, -7 and then -6.
     */
    protected static byte[] encodeAll(Vector[] records) throws Exception {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        int count = 0;
        for (int i = 0; i < records.length; ++i) {
            if (records[i] == null) continue;
            Object[] keyRecords = records[i].toArray();
            // Vector.toArray returns a new array, so only this copy is sorted and the caller's
            // Vector keeps its order.
            KeyRecord.sortRecords(keyRecords);
            for (int j = 0; j < keyRecords.length; ++j) {
                output.write(((KeyRecord)keyRecords[j]).encode());
                ++count;
            }
        }
        return byteOutput.toByteArray();
    }

    /**
     * A null array or one with fewer than two elements is left untouched; any element that is not
     * a KeyRecord makes compareTo throw ClassCastException during the sort.
     */
    public static void sortRecords(Object[] records) {
        if (records != null && records.length > 1) {
            Arrays.sort(records);
        }
    }

    /**
     * Compares each neighbouring pair with equals, so equality must hold across the whole chain;
     * null and arrays of zero or one element count as all equal.
     */
    public static boolean allEqual(Object[] records) {
        if (records != null && records.length > 1) {
            for (int i = 0; i < records.length - 1; ++i) {
                if (records[i].equals(records[i + 1])) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Reads count records of 12 bytes each, starting offset bytes into input, and returns six
     * groups in the order 1, 2, 3, 4, -7, -6. A group stays null when no record of that type
     * appears, so with count 0 all six are null.
     */
    public static Vector[] parseSection(byte[] input, long offset, int count, boolean checkOrder) throws Exception {
        int i;
        String methodName = strings[13];
        Vector one = null;
        Vector two = null;
        Vector three = null;
        Vector four = null;
        Vector minusSeven = null;
        Vector minusSix = null;
        byte[] data = new byte[12];
        ByteArrayInputStream byteInput = new ByteArrayInputStream(input);
        DataInputStream dataInput = new DataInputStream(byteInput);
        // If offset is past the end of input, skip moves fewer bytes than asked and the call fails
        // with code 80.
        if (dataInput.skip(offset) != offset) {
            throw new CryptoException(strings[11], className, methodName, (byte)80);
        }
        KeyRecord prev = null;
        KeyRecord curr = null;
        for (i = 0; i < count; ++i) {
            // Fewer than 12 bytes left for any record also fails with code 80 instead of parsing a
            // partial record.
            if (dataInput.read(data, 0, data.length) < data.length) {
                throw new CryptoException(strings[10], className, methodName, (byte)80);
            }
            // The first byte picks the subclass to build, and each group Vector is created only
            // when its first record appears.
            byte type = data[0];
            switch (type) {
                case 1: {
                    if (one == null) {
                        one = new Vector();
                    }
                    curr = new CipherSuiteField(data);
                    one.add(curr);
                    break;
                }
                case 2: {
                    if (two == null) {
                        two = new Vector();
                    }
                    curr = new KeyRecordTypeTwo(data);
                    two.add(curr);
                    break;
                }
                case 3: {
                    if (three == null) {
                        three = new Vector();
                    }
                    curr = new HashField(data);
                    three.add(curr);
                    break;
                }
                case 4: {
                    if (four == null) {
                        four = new Vector();
                    }
                    curr = new TypedRecord(data);
                    four.add(curr);
                    break;
                }
                case -7: {
                    if (minusSeven == null) {
                        minusSeven = new Vector();
                    }
                    curr = new ChainField(data);
                    minusSeven.add(curr);
                    break;
                }
                case -6: {
                    if (minusSix == null) {
                        minusSix = new Vector();
                    }
                    curr = new AlertField(data);
                    minusSix.add(curr);
                    break;
                }
                default: {
                    throw new CryptoException(strings[9] + type + "", className, methodName, (byte)126);
                }
            }
            // When checkOrder is asked, each record is checked against the one just before it, so
            // one out-of-place record rejects the whole section with code 125.
            if (prev != null && prev.checkOrder(curr) > 0) {
                throw new CryptoException(strings[12], className, methodName, (byte)125);
            }
            prev = curr;
        }
        // Records keep their input order within each group; sorting happens later in encodeAll.
        return new Vector[]{one, two, three, four, minusSeven, minusSix};
    }

    /**
     * Accepts only types 1 and 3 and returns those two groups. Every record after the first must
     * directly follow a type-1 record and itself be type 3, so a third record always fails the
     * check below.
     */
    public static Vector[] parseChain(byte[] input, long offset, int count) throws Exception {
        int i;
        String methodName = strings[21];
        Vector one = null;
        Vector three = null;
        byte[] data = new byte[12];
        ByteArrayInputStream byteInput = new ByteArrayInputStream(input);
        DataInputStream dataInput = new DataInputStream(byteInput);
        if (dataInput.skip(offset) != offset) {
            throw new CryptoException(strings[11], className, methodName, (byte)80);
        }
        KeyRecord prev = null;
        KeyRecord curr = null;
        for (i = 0; i < count; ++i) {
            if (dataInput.read(data, 0, data.length) < data.length) {
                throw new CryptoException(strings[10], className, methodName, (byte)80);
            }
            byte type = data[0];
            switch (type) {
                case 1: {
                    if (one == null) {
                        one = new Vector();
                    }
                    curr = new CipherSuiteField(data);
                    one.add(curr);
                    break;
                }
                case 3: {
                    if (three == null) {
                        three = new Vector();
                    }
                    curr = new HashField(data);
                    three.add(curr);
                    break;
                }
                default: {
                    throw new CryptoException(strings[9] + type + "", className, methodName, (byte)126);
                }
            }
            if (prev != null) {
                if (!(prev.getType() == 1 && curr.getType() == 3)) {
                    throw new CryptoException(strings[12], className, methodName, (byte)125);
                }
                if (prev.compareTo(curr) > 0) {
                    throw new CryptoException(strings[12], className, methodName, (byte)125);
                }
            }
            prev = curr;
        }
        return new Vector[]{one, three};
    }

    /**
     * Maps five attribute values to their strings; the case for 16318475 also prints a line to
     * standard output first. Any other value, including valid ones such as 32, throws with code
     * 84.
     */
    public static String describeAttribute(int attribute) throws Exception {
        switch (attribute) {
            case -2147418100: {
                return strings[22];
            }
            case 16318475: {
                System.out.println(strings[24]);
                return strings[23];
            }
            case -2147287026: {
                return strings[26];
            }
            case -268238847: {
                return "";
            }
            case -2147352569: {
                return strings[28];
            }
        }
        throw new CryptoException(strings[27] + attribute + "", className, strings[25], (byte)84);
    }

    /**
     * Writes the same 12-byte layout the byte-array constructor reads, with the reserved and
     * length fields fixed; for example type 1, attribute 32, serial 5 encodes as 01 00 00 0C 00 00
     * 00 20 00 00 00 05.
     */
    public byte[] encode() throws Exception {
        debug.entry(strings[8], className, strings[29]);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        output.writeByte(this.type);
        output.writeByte(0);
        output.writeShort(12);
        output.writeInt(this.attribute);
        output.writeInt(this.serial);
        byte[] answer = byteOutput.toByteArray();
        if (debug.isOn(strings[8])) {
            debug.trace(strings[8], className, strings[29], answer);
        }
        debug.exit(strings[8], className, strings[29]);
        return answer;
    }

    public void dumpHeader() {
        AbstractRecord.printTitle(strings[0]);
    }

    /**
     * The first argument of each line is the field's byte offset (0, 1, 2, 4, 8), matching encode;
     * the reserved and length values are printed as constants, not as bytes read from input.
     */
    public void dump() {
        this.dumpHeader();
        AbstractRecord.printByteLine(0, strings[4], this.type);
        AbstractRecord.printByteLine(1, strings[3], (byte)0);
        AbstractRecord.printShortLine(2, strings[2], (short)12);
        AbstractRecord.printHexIntLine(4, strings[1], this.attribute);
        AbstractRecord.printHexIntLine(8, strings[5], this.serial);
    }

    static {
        // Encoded string table; each character is XORed with a rotating five-value key.
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Sized 30 because the class indexes strings up to 29, the entry used by encode.
        String[] stringTable = new String[30];
        for (int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; ++pos) {
                int key;
                switch (pos % 5) {
                    case 0: {
                        key = 5;
                        break;
                    }
                    case 1: {
                        key = 89;
                        break;
                    }
                    case 2: {
                        key = 50;
                        break;
                    }
                    case 3: {
                        key = 117;
                        break;
                    }
                    default: {
                        key = 86;
                    }
                }
                chars[pos] = (char)(chars[pos] ^ key);
            }
            // Interning makes identical decoded strings share one instance.
            stringTable[index] = new String(chars).intern();
        }
        strings = stringTable;
    }
}
