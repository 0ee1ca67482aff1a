/*
 * A KeyRecord subtype fixed to type 4. The no-argument constructor sets that type. The byte-array
 * constructor lets KeyRecord handle the data, traces it, then rejects any result whose type is not
 * 4 or whose serial is nonzero. The static initializer decodes the message strings and the hex
 * text for KEY_MATERIAL with the two private XOR helpers at the end of the class.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

public class TypedRecord extends KeyRecord {

    public static final short TYPE_CODE = 14;
    public static final short SUBTYPE_CODE = 21;


    protected static final byte[] KEY_MATERIAL;
    public static final byte FLAG_TYPE = 2;

    private static final String[] messages;

    static {
        String[] strings = new String[5];
        strings[0] = xorToString(xorChars(""));
        strings[1] = xorToString(xorChars(""));
        strings[2] = xorToString(xorChars(""));
        strings[3] = xorToString(xorChars(""));
        strings[4] = xorToString(xorChars(""));

        messages = strings;
        // The decoded text is hex, which RequestHandler.hexToBytes turns into bytes.
        KEY_MATERIAL = RequestHandler.hexToBytes(xorToString(xorChars("")));
    }

    public TypedRecord() {
        type = 4;
    }

    public TypedRecord(byte[] data) throws Exception {
        super(data);
        debug.trace(messages[0],
                messages[4],
                messages[3],
                RequestHandler.toHex(data));

        String methodName = messages[3];

        // Both failures use code 127; the serial check runs only when the type is 4.
        if (type != 4) {
            throw new CryptoException(messages[2], messages[3], methodName, (byte) 127);
        } else if (serial != 0) {
            throw new CryptoException(messages[1] + serial + "", messages[3],
                    methodName, (byte) 127);
        }
    }

    public short getWordValue() {
        // Keeps the low 16 bits: an attribute of 0x00012345 gives 0x2345, and a set bit 15 makes
        // the short negative.
        return (short) (attribute & 0x0000FFFF);
    }
    
    /**
     * Converts an encoded string to characters; a single character is flipped first.
     * @param src encoded string
     * @return char[]
     */
    private static char[] xorChars(String src) {
    	char[] array = src.toCharArray();
    	// This extra flip stacks with the rotating key in xorToString, so a one-character string
    	// gets both XORs.
    	if (array.length == 1) {
            array[0] ^= 0x11;
    	}
    	return array;
    }
    
    /**
     * Decodes the characters with the rotating XOR key.
     * @param array encoded characters
     * @return string
     */
    private static String xorToString(char[] array) {
        for (int index = 0; index < array.length; index++) {
        	// The key character is chosen by position modulo 5, and the array is changed in place.
        	array[index] ^= (char) (index % 5 == 0 ? '`' : index % 5 == 1 ? '\t' : index % 5 == 2 ? 'd' : index % 5 == 3 ? '`' : '\u0011');
        }
        return new String(array).intern();
    }
}
