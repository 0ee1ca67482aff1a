package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Parses the wrapped key blob.
 */
public class WrappedKeyParser {

    // The header
    byte[] header = new byte[2];

    // The total length of the header and payload
    int totalLength;

    // The byte array containing the entire encoded object including the header, length and payload
    byte[] encoded;

    // The payload contains the wrapped key blob
    byte[] payload;

    private KMSDebug debug = KMSDebug.getInstance();

    private static String className = decodeString(decodeChars(""));

    // The version in the wrap blob
    private int expectedVersion = 0;

    // The TLV structure for the keyInfo
    private byte[] keyInfo;

    // The signature
    private byte[] signature;

    // The private key data
    private byte[] privateKeyData;

    // The algorithm Oid
    private ObjectIdentifier algorithmOid;

    // The payload length
    private int payloadLength;

    // ASN.1 tags
    private static final byte TAG_SEQUENCE = 0x30;
    private static final byte TAG_OID = 0x06;
    private static final byte TAG_INTEGER = 0x02;
    private static final byte TAG_BIT_STRING = 0x03;
    private static final byte TAG_OCTET_STRING = 0x04;

    // Well known oids we might encounter
    private static final int[] rsaOidBytes = {};
    private static final int[] aesOidBytes = {};
    private static final int[] desOidBytes = {};
    private static final int[] sha2OidBytes = {};
    private static final int[] hmacOidBytes = {};
    private static ObjectIdentifier aesOid;
    private static ObjectIdentifier rsaOid;
    private static ObjectIdentifier hmacOid;
    private static ObjectIdentifier desOid;
    private static ObjectIdentifier sha2Oid;

    private static final String[] messages = new String[] { decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")) };

    static {
        try {
            // aes oid
            aesOid = new ObjectIdentifier(aesOidBytes);

            // rsa oid
            rsaOid = new ObjectIdentifier(rsaOidBytes);

            // hmac oid
            hmacOid = new ObjectIdentifier(hmacOidBytes);

            // des
            desOid = new ObjectIdentifier(desOidBytes);

            // sha2
            sha2Oid = new ObjectIdentifier(sha2OidBytes);
        } catch (Exception ex) {
            // the remaining oids stay unset
        }
    }

    public WrappedKeyParser(byte[] encoded, int start) throws KLMException {
        debug.entry(messages[1], className, messages[29]);
        parse(encoded, start);
        debug.exit(messages[1], className, messages[29]);
    }

    /**
     * Parses encoded wrap object.
     *
     * @param encodedBlob
     *            the encoded object
     */
    void parse(byte[] encodedBlob, int start) throws KLMException {

        debug.entry(messages[1], className, messages[11]);

        byte[] parseHeader = new byte[4];

        parseHeader[0] = encodedBlob[start];
        parseHeader[1] = encodedBlob[start + 1];
        parseHeader[2] = encodedBlob[start + 2];
        parseHeader[3] = encodedBlob[start + 3];

        byte parseVersion;
        InputStream parseStream;

        System.arraycopy(encodedBlob, start, this.header, 0, this.header.length);
        if (parseHeader[0] == 0x0C && parseHeader[1] == 0x01) {

            // get the payload length
            payloadLength =
                          ((parseHeader[2] & 255) << 8)
                                  + ((parseHeader[3] & 255) << 0);

            // calculate the total length
            totalLength = payloadLength + 4;

            // Initialize the encoded blob
            encoded = new byte[totalLength];

            // Save the raw bytes of the encoded blob
            System.arraycopy(encodedBlob, start, encoded, 0, totalLength);

            // copy the payload bytes
            payload = new byte[payloadLength];

            // Save the raw bytes of the payload
            System.arraycopy(encodedBlob, start + 4, payload, 0, payloadLength);

            // parse the payload
            try {

                // instantiate stream for walking through the payload
                parseStream = new ByteArrayInputStream(encodedBlob, start + 4, payloadLength);

                if (debug.isOn(messages[1]))
                    debug.trace(messages[1], className, messages[16], messages[18]);
                // Check for SEQUENCE tag
                if ((byte) parseStream.read() != TAG_SEQUENCE) {
                    throw new KLMException(2, 1, messages[20]);
                }

                // now process the length
                byte parseLengthBytes = (byte) parseStream.read();
                int sequenceLength = readLength(parseLengthBytes, parseStream);

                if (debug.isOn(messages[1]))
                    debug.trace(messages[1], className, messages[16], messages[22]);
                // Check for Version tag
                if ((byte) parseStream.read() != TAG_INTEGER) {
                    throw new KLMException(2, 1, messages[24]);
                }

                // read the length, then check the version
                byte versionLength = (byte) parseStream.read();
                parseVersion = (byte) (parseStream.read() & 255);
                if (parseVersion != expectedVersion) {
                    throw new KLMException(2, 1, messages[26]);
                }

                if (debug.isOn(messages[1]))
                    debug.trace(messages[1], className, messages[16], messages[8]);
                // Check for Signed Data sequence tag
                if ((byte) parseStream.read() != TAG_SEQUENCE) {
                    throw new KLMException(2, 1, messages[20]);
                }

                // Read the signed data length
                byte signedDataSeqLength = (byte) parseStream.read();
                int signedDataTagLength = readLength(signedDataSeqLength, parseStream);

                if (debug.isOn(messages[1]))
                    debug.trace(messages[1], className, messages[16], messages[10]);
                // Check the hmac algorithm sequence tag
                if ((byte) parseStream.read() != TAG_SEQUENCE) {
                    throw new KLMException(2, 1, messages[20]);
                }

                // Read the hmac algorithm sequence
                byte seqLength = (byte) parseStream.read();
                int seqTagLength = readLength(seqLength, parseStream);

                if (debug.isOn(messages[1]))
                    debug.trace(messages[1], className, messages[16], messages[13]);
                // Check if the algorithm specified is hmac; Read the OID type
                byte oidType = (byte) parseStream.read();
                if (oidType != TAG_OID) {
                    throw new KLMException(2, 1, messages[15]);
                }

                // Now process the length of the oid
                byte oidByteLength = (byte) parseStream.read();
                int oidLength = (int) oidByteLength & 255;

                // create byte array for the oid
                // The byte array is size oidLength + 2 because it has to
                // accommodate the 1 byte for the tag and one byte for the
                // length
                byte[] hmacOIDData = new byte[oidLength + 2];

                hmacOIDData[0] = oidType;
                hmacOIDData[1] = oidByteLength;

                // Now read the oid into the byte array starting at position 2
                parseStream.read(hmacOIDData, 2, oidLength);

                DerInputStream derInputStream = new DerInputStream(hmacOIDData);

                // Parse the oid
                ObjectIdentifier hmacOID;
                try {
                    hmacOID = new ObjectIdentifier(derInputStream);
                } catch (Exception ex) {
                    throw new KLMException(2, 1, messages[17]);
                }

                if (!hmacOID.equals(hmacOid)) {
                    throw new KLMException(2, 1, messages[17]);
                }
                byte null1 = (byte) parseStream.read();
                byte null2 = (byte) parseStream.read();

                if (debug.isOn(messages[1]))
                    debug.trace(messages[1], className, messages[16], messages[19]);
                // Read the hmac data
                byte hmacDataType = (byte) parseStream.read();
                if (hmacDataType != TAG_BIT_STRING) {
                    throw new KLMException(2, 1, messages[21]);
                }

                byte hmacDataLength = (byte) parseStream.read();
                int lengthBytes = readLength(hmacDataLength, parseStream);

                // Parse out the keyInfo structure
                byte[] signedData;
                if (lengthBytes == 0) {
                    byte dataLength = (byte) parseStream.read();
                    signedData = new byte[dataLength & 255];
                    parseStream.read(signedData, 0, signedData.length);
                    keyInfo = new byte[signedData.length + 1 + 1 + 1];
                    keyInfo[0] = TAG_SEQUENCE;
                    keyInfo[1] = hmacDataLength;
                    keyInfo[2] = dataLength;
                } else {
                    signedData = new byte[lengthBytes];
                    parseStream.read(signedData, 0, lengthBytes);
                    keyInfo = new byte[signedData.length + 1 + 2 + 1];
                    keyInfo[0] = TAG_SEQUENCE;
                    keyInfo[1] = hmacDataLength;
                    keyInfo[2] = (byte) ((lengthBytes >>> 8) & 255);
                    keyInfo[3] = (byte) ((lengthBytes >>> 0) & 255);
                }
                System.arraycopy(signedData, 0, keyInfo, keyInfo.length - signedData.length, signedData.length);

                if (parseStream.available() > 3) {
                    // Process the signature
                    // Read the signature sequence tag
                    if ((byte) parseStream.read() != TAG_SEQUENCE) {
                        throw new KLMException(2, 1, messages[20]);
                    }

                    byte signatureSequenceLength = (byte) parseStream.read();
                    int tagSigSequenceLength = readLength(signatureSequenceLength, parseStream);
                    // Read the OID type

                    if (debug.isOn(messages[1]))
                        debug.trace(messages[1], className, messages[16], messages[23]);
                    byte sigOidType = (byte) parseStream.read();
                    if (sigOidType != TAG_OID) {
                        throw new KLMException(2, 1, messages[25]);
                    }

                    // Now process the length of the signature oid
                    byte sigOidLen = (byte) parseStream.read();
                    int signatureOidLength = (int) sigOidLen & 255;

                    // create byte array for the encryption signature oid
                    // The byte array is size oidLength + 2 because it has to
                    // accommodate the 1 byte for the tag and one byte for the
                    // length
                    byte[] signatureOIDData = new byte[signatureOidLength + 2];

                    signatureOIDData[0] = sigOidType;
                    signatureOIDData[1] = sigOidLen;

                    // Now read the oid into the byte array starting at position
                    // 2
                    parseStream.read(signatureOIDData, 2, signatureOidLength);

                    DerInputStream derSignatureInputStream = new DerInputStream(signatureOIDData);

                    // Parse the oid
                    try {
                        algorithmOid = new ObjectIdentifier(derSignatureInputStream);
                    } catch (Exception ex) {
                        throw new KLMException(2, 1, messages[7]);
                    }

                    // Check if the oid is supported
                    if (!algorithmOid.equals(rsaOid) && !algorithmOid.equals(aesOid) && !algorithmOid.equals(desOid)
                        && !algorithmOid.equals(sha2Oid)) {
                        throw new KLMException(2, 1, messages[7]);
                    }

                    byte null3 = (byte) parseStream.read();
                    byte null4 = (byte) parseStream.read();

                    if (debug.isOn(messages[1]))
                        debug.trace(messages[1], className, messages[16], messages[9]);
                    // Get the private key
                    byte signatureDataType = (byte) parseStream.read();

                    if (signatureDataType == TAG_OCTET_STRING) {

                        // This is the private key bytes
                        // read length. There are couple of cases. The length
                        // byte could be more than 0x7F
                        byte signatureDataLength = (byte) parseStream.read();

                        lengthBytes = readLength(signatureDataLength, parseStream);

                        // Parse out the private key bytes
                        if (lengthBytes == 0) {
                            privateKeyData = new byte[signatureDataLength & 255];

                            parseStream.read(privateKeyData, 0, signatureDataLength & 255);
                        } else {
                            privateKeyData = new byte[lengthBytes];
                            parseStream.read(privateKeyData, 0, lengthBytes);
                        }
                        signature = privateKeyData;
                    }

                }

            } catch (Exception ex) {
                throw new KLMException(messages[12], ex);
            }

            debug.exit(messages[1], className, messages[11]);
        } else {
            throw new KLMException(2, 1, messages[14]);
        }
    }

    /**
     * Returns the keyInfo bytes
     *
     * @return
     */
    public byte[] getSignature() {
        return this.signature;
    }

    // the public key info of the entry
    public byte[] getData() {
        return getKeyInfo();
    }

    public byte[] getKeyInfo() {
        debug.entry(messages[1], className, messages[6]);

        debug.exit(messages[1], className, messages[6]);
        return this.keyInfo;
    }

    public byte[] getKeyBytes() {

        debug.entry(messages[1], className, messages[28]);

        // tags
        int offset = 2;
        int length = 3;

        int skip = 0;

        // skip the sequence tag
        int tlv = payload[1] & 0xFF;

        if ((tlv & 0x80) == 0) {
            skip = 0;
        } else {
            skip = tlv & 0x7F;
        }
        offset += skip + length;

        // now get the key
        tlv = payload[offset + 1] & 0xFF;

        // now get the length bytes
        int keyLength = 0;
        int skipLen = 0;
        if ((tlv & 0x80) == 0) {
            skip = 0;
        } else {
            skip = tlv & 0x7F;
        }
        skipLen = 2 + skip;
        if (skip != 0) {
            int pos = 1;
            while (skip > 0) {
                keyLength = (keyLength << 8) + (0xFF & payload[offset + 1 + pos]);
                pos++;
                skip--;
            }
        } else {
            keyLength = payload[offset + 1] & 0xFF;
        }

        // copy the details
        byte[] key = new byte[keyLength + skipLen];

        System.arraycopy(payload, offset, key, 0, key.length);

        if (debug.isOn(messages[1])) {
            HexDumpEncoder hexEnc = new HexDumpEncoder();
            String keyHex = hexEnc.encode(key);
            debug.trace(messages[1], className, messages[28], messages[27] + keyHex);
        }
        debug.exit(messages[1], className, messages[28]);
        return key;

    }

    /**
     * Returns the private key data
     *
     * @return
     */
    public byte[] getPrivateKeyData() {
        debug.entry(messages[1], className, messages[3]);

        debug.exit(messages[1], className, messages[3]);
        return this.privateKeyData;
    }

    /**
     * Returns the algorithm Oid
     *
     * @return
     */
    public ObjectIdentifier getAlgorithmOid() {
        debug.entry(messages[1], className, messages[3]);

        debug.exit(messages[1], className, messages[3]);
        return this.algorithmOid;
    }

    /**
     * Returns the header
     *
     * @return
     */
    public byte[] getHeader() {
        debug.entry(messages[1], className, messages[5]);

        debug.exit(messages[1], className, messages[5]);
        return this.header;
    }

    /**
     * Returns the total length
     *
     * @return
     */
    public int getTotalLength() {
        debug.entry(messages[1], className, messages[4]);

        debug.exit(messages[1], className, messages[4]);
        return this.totalLength;
    }

    /**
     * Returns the encoded blob
     *
     * @return
     */
    public byte[] getEncoded() {
        debug.entry(messages[1], className, messages[0]);

        debug.exit(messages[1], className, messages[0]);
        return this.encoded;
    }

    private int readLength(byte parseLengthByte, InputStream parseStream) throws KLMException {

        // Process the length
        int inLength = parseLengthByte & 255;
        int length = 0;

        // Check to see whether high order bit is set or not
        int hob = inLength & 128;
        if (hob == 0) {
            return length;
        }

        // High order bit is set. So the lower order 7 bits will determine how
        // many length octets follow
        int lengthBytesToFollow = inLength & 127;

        // Max number of length bytes can be 4
        if (lengthBytesToFollow < 0 || lengthBytesToFollow > 4) {
            throw new KLMException(2, 1, messages[2]);
        }

        // Now the length is composed of the next lengthBytesToFollow bytes
        try {
            while (lengthBytesToFollow > 0) {
                parseLengthByte = (byte) parseStream.read();
                length = (length << 8) + (0xFF & parseLengthByte);
                lengthBytesToFollow--;
            }
        } catch (Exception ex) {
            throw new KLMException(2, 1, messages[2]);
        }
        return length;
    }

    private static char[] decodeChars(String messages) {
        char[] chars = messages.toCharArray();
        int len = chars.length;

        if (len < 2) {
            chars[0] = (char) (chars[0] ^ 38);
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int key = 0;
            switch (i % 5) {
            case 0:
                key = 19;
                break;
            case 1:
                key = 37;
                break;
            case 2:
                key = 111;
                break;
            case 3:
                key = 24;
                break;
            default:
                key = 38;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
