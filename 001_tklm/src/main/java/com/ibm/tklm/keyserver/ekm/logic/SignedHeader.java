/*
 * Builds a header buffer from the next record of a ByteReader. The buffer holds a KeyRecord prefix
 * written through a second ByteReader, fixed tag bytes, a ControlRecord made from keyControls, and
 * a trailing KeyBlob2 that the CryptoHelper computes over the bytes from offset 8. The constructor
 * runs build once, and the getters then expose the buffer and its lengths.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class SignedHeader {
    BigInteger number;
    /**
     * Holds prefixLength: the prefix, the control record and 8 fixed bytes.
     */
    BigInteger length;
    KeyRecord prefix = null;
    /**
     * buffer is the assembled header that toBytes and getEncoded return.
     */
    byte[] buffer, encoded;
    private KMSDebug debug = KMSDebug.getInstance();
    private static String logComponent;

    private static final String[] strings = new String[7];
    static {
        strings[0] = decode(decodeFirst(""));
        strings[1] = decode(decodeFirst(""));
        strings[2] = decode(decodeFirst(""));
        strings[3] = decode(decodeFirst(""));
        strings[4] = decode(decodeFirst(""));
        strings[5] = decode(decodeFirst(""));
        strings[6] = decode(decodeFirst(""));
        logComponent = decode(decodeFirst(""));
    }
    SignedHeader(ByteReader reader, byte keyBlobType, byte keyControls,
            CryptoHelper listener) throws KLMException {
        debug.entry(strings[0], logComponent, strings[3]);
        build(reader, keyBlobType, keyControls, listener);
        debug.exit(strings[0], logComponent, strings[3]);
    }
       
    void build(ByteReader reader, byte keyBlobType, byte keyControls,
            CryptoHelper listener) throws KLMException {
        int bufferLength = 0;
        int prefixLength = 0;
        int i;
        
        debug.entry(strings[0], logComponent, strings[4]);
        ControlRecord controlRecord = new ControlRecord(keyControls);
        prefix = new KeyRecord(reader.getRecord(), keyBlobType, true);
        // The 8 is the four tag bytes, the two unset bytes and the 2-byte 0x00 0x10 field written
        // after the prefix.
        prefixLength = prefix.getLength() + controlRecord.getLength() + 8;
        length = new BigInteger("" + prefixLength);

        // Example: a prefix of 10 and a control record of 6 give prefixLength 24 and bufferLength
        // 28 + headerLength(1024); the array then gets 4 more bytes.
        bufferLength = length.intValue()
            + 4
            +KeyBlob2.headerLength(1024);     
        buffer = new byte[bufferLength+4];
        
        // Now, write out the buffer contents
        ByteReader headerWriter = new ByteReader(prefix, bufferLength, prefixLength);

        // Only the bytes up to the writer's position are copied, and that position is where the
        // tag bytes begin.
        System.arraycopy(headerWriter.getBytes(), 0, buffer, 0, headerWriter.getPosition());
        i = headerWriter.getPosition();
        buffer[i++] = 0x20;
        buffer[i++] = 0x10;
        buffer[i++] = 0x00;
        buffer[i++] = 0x14;
        // two bytes are left unset
        i += 2;

        buffer[i++] = 0;
        buffer[i++] = 0x10;
        System.arraycopy(controlRecord.getBuffer(), 0, buffer, i, controlRecord.getLength());
        i += controlRecord.getLength();
        // Now append a KeyBlob
        KeyBlob2 keyBlob= new KeyBlob2(buffer, 8, prefixLength, 
            1024, listener);
        System.arraycopy(keyBlob.getEncoded(),0,buffer,i,keyBlob.getTotalLength());
        debug.exit(strings[0], logComponent, strings[4]);
    }

    /**
     * Returns the internal array itself, the same one getEncoded returns, so writes by a caller
     * change this header.
     */
    byte[] toBytes() {
        return buffer;
    }

    BigInteger getNumber() {
        debug.entry(strings[0], logComponent, strings[2]);
        debug.exit(strings[0], logComponent, strings[2]);
        return number;
    } 

    BigInteger getLength() {
        debug.entry(strings[0], logComponent, strings[1]);
        debug.exit(strings[0], logComponent, strings[1]);
        return length;
    }
    
    int getHeaderLength() {
        debug.entry(strings[0], logComponent, strings[5]);
        debug.exit(strings[0], logComponent, strings[5]);
        // Prefix length plus 8, leaving out the control record, so this is smaller than getLength
        // by the control record's length.
        return prefix.getLength() + 8;
    }    

    byte[] getEncoded() { 
        debug.entry(strings[0], logComponent, strings[6]);
        debug.exit(strings[0], logComponent, strings[6]);
        return buffer;    
    }

    // Only a single-character value has its first character unmasked here.
    private static char[] decodeFirst(String value) {
        char[] chars = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // This XOR stacks with decode's position-0 mask of 49, so a one-char value is XORed twice.
        chars[0] ^= 0x24;
        return chars;
    }

    // Reverses the rotating XOR mask applied to each stored string.
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            // Position 6 uses 6 % 5 = 1, mask 92; the cycle restarts every five characters.
            switch (index % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        return new String(chars).intern();
    }
    
}
