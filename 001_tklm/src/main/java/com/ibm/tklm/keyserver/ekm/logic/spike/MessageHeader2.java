/*
 * Builds a fixed 16-byte message header once in the constructor and exposes it through getBuffer.
 * getHeaderSize reports that size, and PaddedMessageHeader overrides it after copying this buffer
 * into a longer one.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class MessageHeader2 {

    /**
     * Must match the bytes the constructor writes, since its offset ends at exactly 16.
     */
    private final static int headerSize = 16;
    private final static byte startMarker = (byte) 0xa2;
    private final static byte reserved = 0;
    public final static int defaultSize = 32;
    protected final static byte typeCode = 32;
    protected final static byte typeCodeAlt = 33;
    protected byte marker;
    protected byte status;
    protected short length;
    protected byte flag;
    protected int bodyLength;
    byte[] buffer;
    protected final static byte[] padding = new byte[4];

    private KMSDebug debug = KMSDebug.getInstance();
    private static String debugTag;

    // the tag is stored masked and decoded once at class load
    static {
        // Each character is XORed with a key that cycles every five positions (46, 71, 18, 52,
        // 102).
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[pos] ^= key;
        }
        debugTag = new String(chars).intern();
    }

    public MessageHeader2() throws KLMException {
       
        marker = startMarker;
        status = typeCode;
        length = 33;
        flag = reserved;
        bodyLength = defaultSize;
       
        // Layout: 0 marker 0xa2, 1 status 32, 2-3 length 33, 4 flag, 5 left zero, 6-9 body length
        // 32, 10 left zero, 11 reserved, 12-15 padding zeros.
        buffer = new byte[headerSize];
        int offset = 0;
        buffer[offset++] = marker;
        buffer[offset++] = status;
        byte[] lengthBytes = RequestHandler.intToPaddedBytes(length,2);
        System.arraycopy(lengthBytes, 0, buffer, offset, 2);
        offset += 2;
        buffer[offset++] = flag;
        // The byte skipped here stays 0 from array allocation.
        offset++;
        BigInteger bodyLengthBI = new BigInteger(bodyLength + "");
        byte[] bodyLengthBytes = RequestHandler.intToPaddedBytes(bodyLength,4);
        System.arraycopy(bodyLengthBytes, 0, buffer, offset, 4 );
        offset += 4;
        offset++;
        buffer[offset++] = reserved;
        // padding holds four bytes, filling offsets 12 through 15; a longer array would overrun
        // the 16-byte buffer.
        System.arraycopy(padding, 0, buffer, offset, padding.length);
        offset += padding.length;
    }
    
    /**
     * Returns the live array rather than a copy, so any write by a caller changes this header.
     */
    byte[] getBuffer() {
        return buffer;
    }

    int getHeaderSize() {
    	return headerSize;
    }

}
