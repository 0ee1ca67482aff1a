/*
 * Builds and parses a binary envelope made of a length-prefixed key record, a section tagged 0x20
 * 0x20 that holds a message header, a payload and a ParsedMessage, and then a trailing KeyBlob2
 * that covers the bytes from offset 8 onward. One constructor assembles the bytes through
 * initialize from the caller's parts and the CryptoHelper. The other constructor copies the given
 * bytes and runs parse, which rebuilds the same fields and verifies the trailing KeyBlob2,
 * throwing KLMException on bad input. On success both paths set reader, prefix, keyBlock,
 * certificate and payload; only the building path fills fullLength and payloadLength.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.math.BigInteger;

public class KeyEnvelope {
    /**
     * Reader over the envelope bytes; when parsing it also yields prefix and the length that
     * bounds KeyBlob2 verification.
     */
    ByteReader reader;
    /**
     * Count of bytes after the first 4-byte field, which is encoded.length - 4; set only when
     * building.
     */
    BigInteger fullLength;
    /**
     * Count of bytes from offset 8 through the end of the certificate, the span the KeyBlob2
     * covers; set only when building.
     */
    BigInteger payloadLength;
    MessageHeader2 keyBlock;
    ParsedMessage certificate;
    /**
     * Holds payload0 when building; parsing always reads exactly 8 bytes into it.
     */
    byte[] payload;
    byte[] encoded;
    /**
     * Key record written at offset 8 when building, or read first by the reader when parsing;
     * getHeaderLength depends on it.
     */
    KeyRecord prefix = null;
    private KMSDebug debug = KMSDebug.getInstance();
    private static String logComponent;
    private static PropertyResource resources;
    private static final String[] strings = new String[16];
    static {
        strings[0] = decode(decodeFirst(""));
        strings[1] = decode(decodeFirst(""));
        strings[2] = decode(decodeFirst(""));
        strings[3] = decode(decodeFirst(""));
        strings[4] = decode(decodeFirst(""));
        strings[5] = decode(decodeFirst(""));
        strings[6] = decode(decodeFirst(""));
        strings[7] = decode(decodeFirst(""));
        strings[8] = decode(decodeFirst(""));
        strings[9] = decode(decodeFirst(""));
        strings[10] = decode(decodeFirst(""));
        strings[11] = decode(decodeFirst(""));
        strings[12] = decode(decodeFirst(""));
        strings[13] = decode(decodeFirst(""));
        strings[14] = decode(decodeFirst(""));
        strings[15] = decode(decodeFirst(""));
        logComponent = decode(decodeFirst(""));
        // strings[15] names the resource bundle that supplies the formatted format-error message.
        resources = new PropertyResource(strings[15]);
    }
    
    KeyEnvelope(KeyRecord keyBlob, DeviceRecord keyMapSet,
            ResponseRecord c, byte mode, String[] vidKeys,
            byte[][] requesterCerts, byte[][] keyBlobs,
            KeyBlock keyBlockOptions, byte keyControlOptions,
            byte[] keyBlobWrapKey, int sequenceNumber,
            byte[] key2, byte[] macKey, byte[] serverId,
            CryptoHelper listener
        ) throws KLMException {
        debug.entry(strings[4], logComponent, strings[3]);
        initialize(keyBlob, keyMapSet, c, mode, vidKeys, requesterCerts,
                keyBlobs, keyBlockOptions, keyControlOptions, keyBlobWrapKey,
                sequenceNumber, key2, macKey, serverId, listener);
        debug.entry(strings[4], logComponent, strings[2]);
    }
    
    KeyEnvelope(byte[] encoded, CryptoHelper listener) throws KLMException {
        debug.entry(strings[1], logComponent, strings[5]);
        // The copy keeps encoded apart from the caller's array, though parse still reads the
        // caller's array directly.
        this.encoded = new byte[encoded.length];
        System.arraycopy(encoded, 0, this.encoded, 0, encoded.length);
        parse(encoded, listener);
        debug.exit(strings[1], logComponent, strings[5]);
    }
    
    void initialize(KeyRecord keyBlob, DeviceRecord keyMapSet,
            ResponseRecord processorContext, byte mode,   
            String[] vidInfo, byte[][] keyBlobEncodeList, byte[][] keyBlobList,
            KeyBlock keyBlockOptions, byte keyControlOptions, byte[] kmipKey,
            int spareLength, byte[] nonceValue, byte[] gdkSeq,
            byte[] payload0, CryptoHelper listener
        ) throws KLMException {
        debug.entry(strings[1], logComponent, strings[0]);
        int length = 0;
        int i = 0;
        int j = 0;
        int index = 0;
        
        this.payload = payload0;
        
        // Construct KeyRecord objects
        KeyRecord keyRecord = new KeyRecord(keyBlob, (byte) ~0x7F, true);
        prefix = keyRecord;
        // The running total starts with a 4-byte slot for the first length field plus the record
        // bytes.
        index += 4 + keyRecord.getLength();

        // Construct Certificate objects
        byte mask = (byte)(~0x7F);
        certificate = new ParsedMessage(keyMapSet, processorContext, 
                mode, vidInfo, keyBlobEncodeList, keyBlobList, 
                keyBlockOptions, keyControlOptions, kmipKey, 
                spareLength, nonceValue, gdkSeq, 
                mask,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, listener);
        
        index += certificate.getEncodedLength();

        // Construct the message header
        keyBlock = new MessageHeader2(certificate.getEncodedLength() + payload0.length);

        // The four 2s are the 0x20 0x20 marker, the 2-byte section length, two unset bytes and the
        // 2-byte header size.
        index += 2 + 2 + 2 + 2
                + keyBlock.getSize() + payload0.length;
        
        // Assemble KeyRecord objects
        i = index - 4;     
        // This reserves headerLength(1024) bytes after that span for the KeyBlob2; in the example,
        // length = 52 + headerLength(1024) + 4 and the array holds length + 4 bytes.
        j = i + KeyBlob2.headerLength(1024) + 4;     
        length = j;
        
        encoded = new byte[length+4];
        fullLength = new BigInteger(""+length);
        payloadLength = new BigInteger(""+i);
        
        index = 0;
        // The first field stores length, which equals the number of bytes that follow this field.
        byte [] tmp = RequestHandler.intToPaddedBytes(length, 4);
        System.arraycopy(tmp, 0, encoded, index, 4);
        index += 4;
        // The second field stores i, the size of the signed span, which starts right after this
        // field at offset 8.
        tmp = RequestHandler.intToPaddedBytes(i, 4);
        System.arraycopy(tmp, 0, encoded, index, 4);
        index += 4;
        System.arraycopy(keyRecord.getData(), 0, encoded, index, keyRecord.getLength());
        index += keyRecord.getLength();
        
        // Assemble the header fields
        encoded[index] = 0x20; index++;
        encoded[index] = 0x20; index++;
        
        // Counts everything after this length field up to the certificate's end; the example gives
        // 4+6+8+20 = 38.
        int tmpInt = 4 + keyBlock.getSize() + payload0.length 
            + certificate.getEncodedLength();
        tmp = RequestHandler.intToPaddedBytes(tmpInt, 2);
        System.arraycopy(tmp, 0, encoded, index, 2);
        // the two bytes after the length are left unset
        index += 2 + 2;
        
        tmp = RequestHandler.intToPaddedBytes(keyBlock.getSize(), 2);
        System.arraycopy(tmp, 0, encoded, index, 2);
        index += 2;
        System.arraycopy(keyBlock.getData(), 0, encoded, index, keyBlock.getSize());
        index += keyBlock.getSize();
        System.arraycopy(payload0, 0, encoded, index, payload0.length);
        index += payload0.length;
        System.arraycopy(certificate.getEncoded(), 0, encoded, index, certificate.getEncodedLength());
        
        // Assemble KeyBlock for Envelope
        index += certificate.getEncodedLength();
        // This must run after the certificate is copied, since it reads i bytes starting at offset
        // 8; its output fills the reserved tail.
        KeyBlob2 keyBlob2 = new KeyBlob2(
            encoded, 8, i, 1024, listener);
        System.arraycopy(keyBlob2.getEncoded(), 0, encoded, index, keyBlob2.getTotalLength());
        
        // Finally, assign a ByteReader
        reader = new ByteReader(encoded);
        debug.exit(strings[1], logComponent, strings[0]);
    }
    
    /**
     * Reads the fields in the order initialize writes them, then picks and checks the trailing
     * KeyBlob2. Any failure traces, closes the trace and throws.
     */
    void parse(byte[] encoded, CryptoHelper listener) throws KLMException {
        debug.entry(strings[1], logComponent, strings[14]);
        int i = 0;
        int j = 0;
        reader = new ByteReader(encoded);
        prefix = reader.getRecord();
        i = reader.getPosition();
        // Needs 8 bytes after the record and the 0x20 0x20 marker; otherwise the else branch
        // throws KLMException(2, 1, ...).
        if (inBounds(encoded, i, 8) && encoded[i] == 0x20 && encoded[i + 1] == 0x20) {
            i = i + 2;
            byte [] tmp = new byte[2];
            System.arraycopy(encoded, i, tmp, 0, 2);
            // new BigInteger(byte[]) reads two's complement, so a first byte of 0x80 or higher
            // gives a negative value.
            BigInteger length = new BigInteger(tmp);
            
            i += 2 + 2;
            tmp = new byte[2];
            System.arraycopy(encoded, i, tmp, 0, 2);
            // Size of the message header; bytes 0x80 0x00 give -32768, which inBounds rejects, so
            // formatError is thrown.
            BigInteger keyOffset = new BigInteger(tmp);
           
            i += 2;
            // The header and the 8 payload bytes after it must both fit before anything is built.
            if (!inBounds(encoded, i, keyOffset.intValue())
                    || !inBounds(encoded, i + keyOffset.intValue(), 8)) {
                throw formatError();
            }
            keyBlock = new MessageHeader2(encoded, i, keyOffset.intValue());
            
            i += keyOffset.intValue();
            // The payload width is fixed at 8 here, whatever length was used when building.
            payload = new byte[8];
            System.arraycopy(encoded, i, payload, 0, 8);
            
            i += 8;
            certificate = new ParsedMessage(encoded, i, listener);
            
            i += certificate.getEncodedLength();
            if (!inBounds(encoded, i, 2)) {
                throw formatError();
            }
            // The pair 0x30 0x10 selects the wrapped form: at least 20 bytes, wrap type at offset
            // 19, a 2-byte length at offsets 2-3, and the KeyBlob2 placed after those skipped
            // bytes. Any other pair means the KeyBlob2 starts here.
            if (encoded[i] == 0x30 && encoded[i + 1] == 0x10 ) {
                if (!inBounds(encoded, i, 20)) {
                    throw formatError();
                }
                tmp = new byte[2];
                byte wrapType = encoded[i+18+1];
                System.arraycopy(encoded, i+2, tmp, 0, 2);
                BigInteger keyBlobLength = new BigInteger(tmp);
                if (!inBounds(encoded, i + 4, keyBlobLength.intValue())) {
                    throw formatError();
                }
                j = i + 4 + keyBlobLength.intValue();
                KeyBlob2 keyBlob = new KeyBlob2(encoded, j);
                // Verification covers encoded from offset 8 for reader.getLength() bytes. A failed
                // check throws with codes (2, 2), unlike format errors, which use (2, 1).
                if (!keyBlob.verifyWithKey(encoded, 8, reader.getLength().intValue(), listener, new Byte(wrapType))) {
                    String errMsg = strings[10] + reader.keyRecord.getAlgorithm();
                    debug.trace(strings[1], logComponent, strings[14], errMsg);
                    errMsg = strings[9];
                    debug.trace(strings[1], logComponent, strings[14], errMsg);
                    debug.exit(strings[1], logComponent, strings[14]);
                    
                    throw new KLMException(2, 2,
                            strings[8] );
                }
            } else {
                KeyBlob2 keyBlob = new KeyBlob2(encoded, i);
                // Same span as the wrapped case, checked without a wrap type.
                if (!keyBlob.verify(encoded, 8, reader.getLength().intValue(), listener)) {
                    String errMsg = strings[7];
                    debug.trace(strings[1], logComponent, strings[14], errMsg);
                    debug.exit(strings[1], logComponent, strings[14]);
                    
throw new KLMException(2, 2,
        strings[6] );
                }
            }
            debug.exit(strings[1], logComponent, strings[14]);
        } else {
            String err0 = strings[13];
            debug.trace(strings[1], logComponent, strings[14], err0);
            debug.exit(strings[1], logComponent, strings[14]);

// Same message as formatError, built inline here.
throw new KLMException(2, 1,
        resources.getFormattedString(strings[12], new Object[]{strings[11]}));
            
       }
    }
    
    ByteReader getReader() {
        return reader;
    }
    BigInteger getFullLength() {
        return fullLength;
    }    
    BigInteger getPayloadLength() {
        return payloadLength;
    }
    MessageHeader2 getKeyBlock() {
        return keyBlock;
    }
    ParsedMessage getCertificate() {
        return certificate;
    }
    byte[] getPayload() {
        return payload;
    }
    
    byte[] getEncoded() { return encoded; }
    
    /**
     * The 8 counts the two 4-byte fields before prefix, so the result is the offset where prefix
     * ends.
     */
    int getHeaderLength() { return prefix.getLength() + 8; }

    private static boolean inBounds(byte[] data, int offset, int count) {
        // Written as offset <= length - count so that a large offset plus count cannot overflow
        // int. With offset 10 and count 8 it passes for an 18-byte array and fails for 17.
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Traces and closes the parse trace, then returns the exception so that each caller writes its
     * own throw.
     */
    private KLMException formatError() {
        debug.trace(strings[1], logComponent, strings[14], strings[13]);
        debug.exit(strings[1], logComponent, strings[14]);
        return new KLMException(2, 1,
                resources.getFormattedString(strings[12], new Object[]{strings[11]}));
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
        // This XOR stacks with decode's position-0 mask, so a one-char value is XORed twice.
        chars[0] ^= 0x1b;
        return chars;
    }

    // Reverses the rotating XOR mask applied to each stored string.
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            // The mask repeats every five characters: position 7 uses 7 % 5 = 2, mask 33. XOR
            // undoes itself, so the same mask restores the char.
            switch (index % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        // intern returns the pooled instance, so equal labels share one String.
        return new String(chars).intern();
    }


    /**
     * These three getters return the same fields as getCertificate, getReader and getPayload.
     */
    ParsedMessage getAttributes() {
        return certificate;
    }

    ByteReader getBlock() {
        return reader;
    }

    byte[] getClientData() {
        return payload;
    }
}
