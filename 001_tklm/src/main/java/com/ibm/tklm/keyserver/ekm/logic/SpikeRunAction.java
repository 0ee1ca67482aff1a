/*
 * Reads and writes a layered DER structure that carries a payload plus either an octet-string
 * secret (tagged 0xa0) or an IA5 label (tagged 0xa2), a variant OID, and an optional mode OID
 * followed by key bytes. The byte-array constructor passes its range to parse, which walks the
 * encoding one byte at a time. It checks each expected tag, calls readLength to step past
 * long-form length bytes, and calls checkLength before copying variable-length contents. The two
 * value constructors check the variant and mode and copy the inputs, and toDer then builds the
 * layers from the inside out with DerOutputStream. The OID constants and the message table are
 * filled once in the static block and shared by every instance.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PrivateKey;

/**
 * Parses and builds the DER encoding of a run action carrying a payload
 * together with either secret data or a label
 */
public class SpikeRunAction {

    // For Mode, 0 means that the Mode is absent altogether
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;

    // For Variant, valid values are 1 or 2
    public static final int VARIANT_ONE = 1;
    public static final int VARIANT_TWO = 2;

    /**
     * Universal DER tag bytes compared against single bytes read from the stream in parse.
     */
    private static final byte SEQUENCE_TAG = (byte) 0x30;
    private static final byte OID_TAG = (byte) 0x06;
    private static final byte INTEGER_TAG = (byte) 0x02;
    private static final byte OCTET_STRING_TAG = (byte) 0x04;
    private static final byte IA5_STRING_TAG = (byte) 0x16;
    
    /**
     * Arc arrays turned into ObjectIdentifier instances once in the static block below.
     */
    private static final int[] mode2OidArcs = { };
    private static final int[] variant1OidArcs = { };
    private static final int[] variant2OidArcs = { };
    private static final int[] secretOidArcs = { };
    private static final int[] mode1OidArcs = { };
    
    /**
     * Shared by all instances: parse compares decoded OIDs to these with equals, and toDer writes
     * them with putOID.
     */
    private static ObjectIdentifier mode1Oid;
    private static ObjectIdentifier mode2Oid;
    private static ObjectIdentifier secretOid;
    private static ObjectIdentifier variant2Oid;
    private static ObjectIdentifier variant1Oid;

    private static final String className;
    
    private static KMSDebug debug;
    
    /**
     * Holds the complete tag, length and content bytes of the mode OID as read, so it can be fed
     * to DerInputStream.
     */
    private byte[] modeOidBytes;
    private byte[] encryptedKey;
    /**
     * Both INTEGER fields read in parse must equal this value, and toDer always writes 0 in their
     * place.
     */
    private int version = 0;
    private byte[] secretOidBytes;
    private byte[] variantOidBytes;
    private byte[] payload;
    /**
     * Context tag [0], constructed; parse uses it for most opening wrappers and as the marker of
     * the secret-data branch.
     */
    private byte firstTag = (byte) 0xa0;
    private byte[] secretData;
    /**
     * Context tag [2], constructed; parse uses it both to choose the label branch and to open the
     * variant block.
     */
    private byte secondTag = (byte) 0xa2;
    private String label;
    private int variant;
    private int mode; // 0 if the mode is absent
    /**
     * Chooses between the secret-data and label encodings in toDer.
     */
    private boolean hasSecret;
    /**
     * Set when the mode is 0; toDer then leaves out the [1] mode block and the [2] key block.
     */
    private boolean omitted;
    /**
     * Only checked for null in the value constructors; nothing else in this class reads it.
     */
    private PrivateKey privateKey;

    // Construct a SpikeRunAction from a DER representation
    public SpikeRunAction(byte[] buffer, int offset, int length)
            throws KLMException {

        // A null buffer is rejected before parse runs, because ByteArrayInputStream needs a real
        // array.
        if (buffer == null) {
            throw new KLMException(2, 7, strings[0]);
        }

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[1]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[1]);
        }

        // Every field value of this instance comes from parse; nothing is set beforehand except
        // the field defaults.
        parse(buffer, offset, length);
    }

    // Construct a SpikeRunAction from secure secret data
    public SpikeRunAction(byte[] payload, int variant, int mode, PrivateKey privateKey,
            byte[] secretData) throws KLMException {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[1]);
        }

        // Both arrays are copied below, so a null for either is rejected up front.
        if (payload == null || secretData == null) {
            throw new KLMException(2, 7, strings[0]);
        }

        // Mode 0 means the mode block is left out, so a null private key is accepted only in that
        // case.
        if (mode == 0) {
            this.omitted = true;
        }

        else if (privateKey == null) {
        	throw new KLMException(2, 7, strings[38]);
        }
        
        this.privateKey = privateKey;

        try {
			// Copies both arrays so later changes by the caller do not alter this object.
			this.payload = new byte[payload.length];
			java.lang.System.arraycopy(payload, 0, this.payload, 0,
					payload.length);
			this.secretData = new byte[secretData.length];
			java.lang.System.arraycopy(secretData, 0, this.secretData, 0,
					secretData.length);
		} 
        catch (Exception e) {
			throw new KLMException(2, 99, e.getMessage());
		}

        // Only 1 or 2 are accepted; any other value throws after the copies have been made, so
        // nothing is kept.
        if (!(variant == VARIANT_ONE || variant == VARIANT_TWO)) {
        	throw new KLMException(2, 5, strings[40]);            
        }
        else {
        	this.variant = variant;
        }

        // Values above 2 are rejected; 0 was already handled above by setting omitted.
        if (mode <= 2) {
        	this.mode = mode;
        }
        else {
        	throw new KLMException(2, 5, strings[39]);            
        }

        // Marks this instance for the secret-data branch of toDer.
        this.hasSecret = true;

        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[1]);
        }
    }

    // Construct a SpikeRunAction from a label
    public SpikeRunAction(byte[] payload, int variant, int mode, PrivateKey privateKey,
            String secretLabel) throws KLMException {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[1]);
        }

        // Unlike the secret-data constructor, the label string is stored without copying, and
        // toDer writes it with putIA5String.
        if (payload == null || secretLabel == null) {
            throw new KLMException(2, 7, strings[0]);
        }

        if (mode == 0) {
            this.omitted = true;
        }
        else if (privateKey == null) {
        	throw new KLMException(2, 7, strings[38]);
        }
        
        this.privateKey = privateKey;

        try {
			this.payload = new byte[payload.length];
			java.lang.System.arraycopy(payload, 0, this.payload, 0,
					payload.length);
			this.label = secretLabel;
		}
        catch (Exception e) {
			throw new KLMException(2, 99, e.getMessage());
		}

        if (!(variant == VARIANT_ONE || variant == VARIANT_TWO)) {
        	throw new KLMException(2, 5, strings[40]);            
        }
        else {
        	this.variant = variant;
        }

        if (mode <= 2) {
        	this.mode = mode;
        }
        else {
        	throw new KLMException(2, 5, strings[39]);            
        }

        // Marks this instance for the label branch of toDer.
        this.hasSecret = false;

        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[1]);
        }
    }

    // Parse a DER-formatted byte array into a SpikeRunAction object
    private void parse(byte[] buffer, int offset, int length)
            throws KLMException {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[32]);
        }

        // The stream only sees buffer[offset, offset + length). Past that end read returns -1,
        // which casts to 0xFF and fails the next tag check.
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer, offset,
                length);

        if (debug.isOn(strings[2])) {
            debug.trace(strings[2], className, strings[5],
                    strings[9]);
        }

        if ((byte) stream.read() != SEQUENCE_TAG) {
            throw new KLMException(2, 8, strings[13]);
        }

        // The length values in this method are read only to move the stream past any long-form
        // length bytes. For example, 0x82 0x01 0x2C consumes two more bytes, and the value is not
        // checked against the data.
        byte sequenceIndicator = (byte) stream.read();
        int sequenceLength = readLength(sequenceIndicator, stream);

        if (debug.isOn(strings[2])) {
            debug.trace(strings[2], className, strings[5],
                    strings[16]);
        }

        // Context [0] wrapper that toDer places around the versioned block inside the outer
        // sequence.
        if ((byte) stream.read() != firstTag) {
            throw new KLMException(2, 9, strings[19]);
        }

        byte firstTagIndicator = (byte) stream.read();
        int firstTagLength = readLength(firstTagIndicator, stream);

        if ((byte) stream.read() != SEQUENCE_TAG) {
            throw new KLMException(2, 8, strings[13]);
        }

        byte b = (byte) stream.read();
        int innerSequenceLength = readLength(b, stream);

        if (debug.isOn(strings[2])) {
            debug.trace(strings[2], className, strings[5],
                    strings[16]);
        }

        if ((byte) stream.read() != firstTag) {
            throw new KLMException(2, 9, strings[19]);
        }

        b = (byte) stream.read();
        int secondTagLength = readLength(b, stream);

        if ((byte) stream.read() != INTEGER_TAG) {
            throw new KLMException(2, 8, strings[22]);
        }

        b = (byte) stream.read();
        // The length byte is read but not used; the next single byte is taken as the version, so
        // this layout only fits a one-byte INTEGER.
        int integerLength = b;

        // Masked to 0..255 before being compared with the expected version 0.
        int version = ((byte) stream.read() & 0xFF);

        if (version != this.version) {
            throw new KLMException(2, 8, strings[25]);
        }

        if (debug.isOn(strings[2])) {
            debug.trace(strings[2], className, strings[5],
                    strings[28]);
        }

        // Context [1] that wraps the next inner block; this tag appears at several levels.
        if ((byte) stream.read() != (byte) 0xa1) {
            throw new KLMException(2, 9, strings[31]);
        }

        b = (byte) stream.read();
        int thirdTagLength = readLength(b, stream);

        if ((byte) stream.read() != firstTag) {
            throw new KLMException(2, 9, strings[19]);
        }

        b = (byte) stream.read();
        int fourthTagLength = readLength(b, stream);

        if ((byte) stream.read() != SEQUENCE_TAG) {
            throw new KLMException(2, 8, strings[13]);
        }

        b = (byte) stream.read();
        int contentSequenceLength = readLength(b, stream);

        // Second versioned layer, matching the [0] version and [1] target pair that toDer puts
        // into r0ManDetail.
        if ((byte) stream.read() != firstTag) {
            throw new KLMException(2, 9, strings[19]);
        }

        b = (byte) stream.read();
        int contentTagLength = readLength(b, stream);

        if ((byte) stream.read() != INTEGER_TAG) {
            throw new KLMException(2, 8, strings[22]);
        }

        b = (byte) stream.read();
        int contentIntegerLength = b;

        version = ((byte) stream.read() & 0xFF);

        if (version != this.version) {
            throw new KLMException(2, 8, strings[25]);
        }

        // Context [1] wrapper around the secret-data or label choice.
        if ((byte) stream.read() != (byte) 0xa1) {
            throw new KLMException(2, 9, strings[31]);
        }

        b = (byte) stream.read();
        int contentBodyLength = readLength(b, stream);

        // Either secret data (tag 0xa0) or a label (tag 0xa2) follows
        byte resultTag = (byte) stream.read();
        b = (byte) stream.read();
        // The branch tag has to be read before its length, because the tag decides which branch
        // runs.
        int resultLength = readLength(b, stream);

        // Secret-data branch: SEQUENCE, then [0] holding an OID and a NULL, then [1] holding an
        // octet string, in the order toDer writes them.
        if (resultTag == firstTag) {
            if ((byte) stream.read() != SEQUENCE_TAG) {
                throw new KLMException(2, 8, strings[13]);
            }

            b = (byte) stream.read();
            int fifthTagLength = readLength(b, stream);

            if ((byte) stream.read() != firstTag) {
                throw new KLMException(2, 9, strings[19]);
            }

            b = (byte) stream.read();
            int sixthTagLength = readLength(b, stream);

            byte secretOidIndicator = (byte) stream.read();

            if (secretOidIndicator != OID_TAG) {
                throw new KLMException(2, 9, strings[4]);
            }

            // The OID length is taken from a single short-form byte, so it lies between 0 and 255.
            int oidLength = (byte) stream.read() & 0xFF;
            // Rebuilds the full tag, length and content so DerInputStream and ObjectIdentifier can
            // decode it as one DER value.
            this.secretOidBytes = new byte[2 + oidLength];
            this.secretOidBytes[0] = secretOidIndicator;
            this.secretOidBytes[1] = (byte) oidLength;
            stream.read(this.secretOidBytes, 2, oidLength);

            DerInputStream inputStream = null;

            try {
                inputStream = new DerInputStream(this.secretOidBytes);
            } 
            catch (Exception e) {
            }

            ObjectIdentifier oid = null;

            try {
                // If the earlier DerInputStream construction failed, inputStream is still null and
                // decoding fails here with the same OID error.
                oid = new ObjectIdentifier(inputStream);
            } 
            catch (Exception e) {
                throw new KLMException(2, 9, strings[8]);
            }

            // Only the one configured secret OID is accepted.
            if (!oid.equals(secretOid)) {
                throw new KLMException(2, 10, strings[15]);
            }

            // Discard two null bytes
            byte nullByte = (byte) stream.read();
            nullByte = (byte) stream.read();

            // Context [1] that holds the octet string with the secret bytes.
            if ((byte) stream.read() != (byte) 0xa1) {
                throw new KLMException(2, 9, strings[31]);
            }

            b = (byte) stream.read();
            int secretTagLength = readLength(b, stream);

            if ((byte) stream.read() != OCTET_STRING_TAG) {
                throw new KLMException(2, 9, strings[12]);
            }

            b = (byte) stream.read();
            int secretDataLength = readLength(b, stream);

            // A short-form length makes readLength return 0, so the length byte itself is the
            // size: 0x10 gives 16 bytes. The long form 0x81 0xC8 gives 200 bytes.
            if (secretDataLength == 0) {
                checkLength(0xFF & b, stream);
                this.secretData = new byte[0xFF & b];
                stream.read(this.secretData, 0, 0xFF & b);
            }
            else {
                checkLength(secretDataLength, stream);
                this.secretData = new byte[secretDataLength];
                stream.read(this.secretData, 0, secretDataLength);
            }

            // Set so that toDer on a parsed object writes the secret-data branch again.
            this.hasSecret = true;
        }
        else if (resultTag == secondTag) {
            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[5],
                        strings[18]);
            }

            if ((byte) stream.read() != IA5_STRING_TAG) {
                throw new KLMException(2, 11, strings[21]);
            }

            // The label length comes from one byte, and each following byte becomes one char with
            // a code from 0 to 255.
            int labelLength = (byte) stream.read() & 0xFF;

            StringBuffer labelBuffer = new StringBuffer(labelLength);

            try {
                while (labelLength-- > 0) {
                    labelBuffer.append((char) stream.read());
                }

                this.label = new String(labelBuffer);
            } 
            catch (Exception e) {
                throw new KLMException(2, 11, strings[24]);
            }
        }
        else {
            // Any branch tag other than 0xa0 or 0xa2 is rejected.
            throw new KLMException(2, 12, strings[27]);
        }

        if (debug.isOn(strings[2])) {
            debug.trace(strings[2], className, strings[5],
                    strings[30]);
        }

        // Context [2] wrapper around the variant block, matching toDer's r0ManDetail [2].
        if ((byte) stream.read() != secondTag) {
            throw new KLMException(2, 9, strings[3]);
        }

        b = (byte) stream.read();
        int seventhTagLength = readLength(b, stream);

        if ((byte) stream.read() != SEQUENCE_TAG) {
            throw new KLMException(2, 8, strings[13]);
        }

        b = (byte) stream.read();
        int eighthTagLength = readLength(b, stream);

        if ((byte) stream.read() != firstTag) {
            throw new KLMException(2, 9, strings[19]);
        }

        b = (byte) stream.read();
        int ninthTagLength = readLength(b, stream);

        byte thirdTagOidIndicator = (byte) stream.read();

        if (thirdTagOidIndicator != OID_TAG) {
            throw new KLMException(2, 12, strings[4]);
        }

        // Same tag, length and content rebuild as for the secret OID, this time for the variant
        // OID.
        int oidLength = (byte) stream.read() & 0xFF;
        this.variantOidBytes = new byte[2 + oidLength];
        this.variantOidBytes[0] = thirdTagOidIndicator;
        this.variantOidBytes[1] = (byte) oidLength;
        stream.read(this.variantOidBytes, 2, oidLength);

        DerInputStream inputStream = null;

        try {
            inputStream = new DerInputStream(this.variantOidBytes);
        } 
        catch (Exception e) {
        }

        ObjectIdentifier oid = null;

        try {
            oid = new ObjectIdentifier(inputStream);
        } 
        catch (Exception e) {
            throw new KLMException(2, 13, strings[7]);
        }

        // Either variant OID is accepted here; which one it is decides the variant further down.
        if (oid.equals(variant2Oid) || oid.equals(variant1Oid)) {
        }
        else {
            throw new KLMException(2, 13, strings[20]);
        }

        if ((byte) stream.read() != (byte) 0xa1) {
            throw new KLMException(2, 9, strings[31]);
        }

        b = (byte) stream.read();
        int tenthTagLength = readLength(b, stream);

        // Discard two null bytes
        byte nullByte = (byte) stream.read();
        // These two bytes line up with the NULL that toDer writes under the [1] tag of the variant
        // sequence.
        nullByte = (byte) stream.read();

        // The next tag is read here but only checked after the variant has been set.
        byte thirdTagSuboidIndicator = (byte) stream.read();

        // After the check above, an OID that is not variant2Oid can only be variant1Oid, so the
        // else branch gives 1.
        if (oid.equals(variant2Oid)) {
            this.variant = 2;
        }
        else {
            this.variant = 1;
        }

        if (debug.isOn(strings[2])) {
            debug.trace(strings[2], className, strings[5],
                    strings[11]);
        }

        // Context [3], which holds the payload octet string.
        if (thirdTagSuboidIndicator != (byte) 0xA3) {
            throw new KLMException(2, 9, strings[14]);
        }

        b = (byte) stream.read();
        int eleventhTagLength = readLength(b, stream);

        if ((byte) stream.read() != OCTET_STRING_TAG) {
            throw new KLMException(2, 13, strings[17]);
        }

        b = (byte) stream.read();
        int twelfthTagLength = readLength(b, stream);

        // Same short-form and long-form rule as for the secret data: a length byte of 0x20 gives a
        // 32-byte payload.
        if (twelfthTagLength == 0) {
            checkLength(0xFF & b, stream);
            this.payload = new byte[0xFF & b];
            stream.read(this.payload, 0, 0xFF & b);
        }
        else {
            checkLength(twelfthTagLength, stream);
            this.payload = new byte[twelfthTagLength];
            stream.read(this.payload, 0, twelfthTagLength);
        }

        // The remaining components may not be present
        if (stream.available() != 0) {
            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[5],
                        strings[23]);
            }

            // The mode section opens with a plain SEQUENCE whose OID follows directly, with no [0]
            // wrapper.
            byte fourthSequenceTag = (byte) stream.read();

            if (fourthSequenceTag != SEQUENCE_TAG) {
                throw new KLMException(2, 8, strings[26]);
            }

            b = (byte) stream.read();

            int thirteenthTagLength = readLength(b, stream);
            byte fifthTagOidIndicator = (byte) stream.read();

            if (fifthTagOidIndicator != OID_TAG) {
                throw new KLMException(2, 8, strings[29]);
            }

            oidLength = (byte) stream.read() & 0xFF;
            this.modeOidBytes = new byte[2 + oidLength];
            this.modeOidBytes[0] = fifthTagOidIndicator;
            this.modeOidBytes[1] = (byte) oidLength;
            stream.read(this.modeOidBytes, 2, oidLength);

            try {
                inputStream = new DerInputStream(this.modeOidBytes);
                oid = new ObjectIdentifier(inputStream);
            } 
            catch (Exception e) {
                throw new KLMException(2, 8, strings[33]);
            }

            if (oid.equals(mode1Oid) || oid.equals(mode2Oid)) {
            }
            else {
                // A mode OID that is neither recognised value fails with the same message used for
                // an unknown variant OID.
                throw new KLMException(2, 13, strings[20]);
            }

            // Discard two null bytes
            nullByte = (byte) stream.read();
            nullByte = (byte) stream.read();
            byte encodedKeyTag = (byte) stream.read();

            // After the check above, any OID other than mode1Oid is mode2Oid, so the mode becomes
            // 1 or 2.
            if (oid.equals(mode1Oid)) {
                this.mode = 1;
            }
            else {
                this.mode = 2;
            }

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[5],
                        strings[6]);
            }

            // The key tag was read before the mode was set and is only checked now.
            if (encodedKeyTag != OCTET_STRING_TAG) {
                throw new KLMException(2, 2, strings[10]);
            }

            b = (byte) stream.read();
            int encodedKeyLength = readLength(b, stream);

            // Same length rule as the payload; checkLength stops an allocation larger than the
            // bytes that remain.
            if (encodedKeyLength == 0) {
                checkLength(0xFF & b, stream);
                this.encryptedKey = new byte[0xFF & b];
                stream.read(this.encryptedKey, 0, 0xFF & b);
            }
            else {
                checkLength(encodedKeyLength, stream);
                this.encryptedKey = new byte[encodedKeyLength];
                stream.read(this.encryptedKey, 0, encodedKeyLength);
            }
        }

        else {
            this.mode = 0;
            this.omitted = true;
        }

        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[32]);
        }
    }

    // Return the variant as 1 or 2
    public int getVariant() {

        // Gives 1 or 2 for any constructed instance, because both the constructors and parse only
        // set those values.
        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[61]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[60]);
        }
        return this.variant;
    }

    // Return the mode as 0, 1 or 2
    public int getMode() {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[43]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[42]);
        }
        // Gives 0 when the mode section was absent or was chosen as omitted.
        return this.mode;
    }

    // Return the encrypted key
    public byte[] getEncryptedKey() {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[35]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[34]);
        }
        // Returns the stored array itself, so changes by the caller also change this object's
        // state.
        return this.encryptedKey;
    }

    // Return the label, if one was given
    public String getLabel() {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[44]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[44]);
        }
        // Null for an instance that carries secret data, since neither parse nor that constructor
        // sets a label.
        return this.label;
    }

    // Return the secret data, if any was given
    public byte[] getSecretData() {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[41]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[41]);
        }
        // Null for the label form. Like the other array getters, it returns the stored reference,
        // not a copy.
        return this.secretData;
    }

    // Return the payload
    public byte[] getPayload() {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[59]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[59]);
        }
        // Returns the stored reference; in the value constructors this is the copy made there.
        return this.payload;
    }

    // Return a boolean indicating whether secret data was present
    public boolean getHasSecret() {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[37]);
        }
        if (debug.isOn(strings[2])) {
            debug.exit(strings[2], className, strings[36]);
        }
        // True for the secret-data form and false for the label form, whether the object was
        // parsed or built from values.
        return this.hasSecret;
    }

    // Render the SpikeRunAction as a byte array
    public byte[] toDer() throws KLMException {

        if (debug.isOn(strings[2])) {
            debug.entry(strings[2], className, strings[58]);
        }

        byte[] derObject = null;

        try {
            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[57],
                        strings[56]);
            }

            // Each layer is built in its own DerOutputStream. write(tag, inner) then puts the tag
            // and the computed length in front of the inner bytes.
            DerOutputStream derStream = new DerOutputStream();

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[57],
                        strings[55]);
            }

            // r0ManDetail collects [0] version, [1] target, [2] variant sequence and [3] payload
            // in that order, which is the order parse reads them.
            DerOutputStream sequence = new DerOutputStream();
            DerOutputStream r0ManDetail = new DerOutputStream();
            DerOutputStream version = new DerOutputStream();
            // Version 0 matches the value parse requires in both INTEGER fields.
            version.putInteger(0);
            r0ManDetail.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
                    version);

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[57],
                        strings[54]);
            }

            DerOutputStream target = new DerOutputStream();

            if (this.hasSecret) {
                if (debug.isOn(strings[2])) {
                    debug.trace(strings[2], className, strings[57],
                            strings[53]);
                }

                // Builds [0]{SEQUENCE{[0]{OID, NULL}, [1]{OCTET STRING}}}, the exact sequence of
                // tags the secret branch of parse steps through.
                DerOutputStream secretSequence = new DerOutputStream();
                DerOutputStream oid = new DerOutputStream();
                oid.putOID(secretOid);
                oid.putNull();
                secretSequence.write(
                        DerValue.createTag(DerValue.TAG_CONTEXT, true,
                                (byte) 0xa0), oid);

                DerOutputStream data = new DerOutputStream();
                data.putOctetString(secretData);
                secretSequence.write(
                        DerValue.createTag(DerValue.TAG_CONTEXT, true,
                                (byte) 0xa1), data);
                DerOutputStream sequence2 = new DerOutputStream();
                sequence2.write((byte) 0x30, secretSequence);
                target.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
                        (byte) 0xa0), sequence2);
            }

            else {
                if (debug.isOn(strings[2])) {
                    debug.trace(strings[2], className, strings[57],
                            strings[52]);
                }
                // Label form: the IA5String goes straight under tag 0xa2, where parse expects the
                // IA5 tag right after the branch length.
                DerOutputStream out = new DerOutputStream();
                out.putIA5String(this.label);
                target.write(DerValue.createTag(DerValue.TAG_CONTEXT, true,
                        (byte) 0xa2), out);
            }

            r0ManDetail.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
                    target);

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[57],
                        strings[51]);
            }

            DerOutputStream stream = new DerOutputStream();
            DerOutputStream oid = new DerOutputStream();

            // Any variant other than 2 writes variant1Oid; the constructors only allow 1 or 2.
            if (this.variant == 2) {
                oid.putOID(variant2Oid);
            }
            else {
                oid.putOID(variant1Oid);
            }

            stream.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
                    oid);

            // The NULL written under [1] produces the two bytes that parse discards after the
            // variant tag and length.
            DerOutputStream nullStream = new DerOutputStream();
            nullStream.putNull();
            stream.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
                    nullStream);

            DerOutputStream stream2 = new DerOutputStream();
            stream2.write((byte) 0x30, stream);
            r0ManDetail.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2),
                    stream2);

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[57],
                        strings[50]);
            }

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[49],
                        strings[48]);
            }

            DerOutputStream payloadStream = new DerOutputStream();
            payloadStream.putOctetString(this.payload);
            r0ManDetail.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3),
                    payloadStream);
            // The four fields are wrapped in a SEQUENCE and then in the [0] tag, which produces
            // the second versioned layer that parse reads.
            sequence.write((byte) 0x30, r0ManDetail);

            derStream.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0xa0),
                    sequence);

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[57],
                        strings[47]);
            }

            // Wrap the content together with a version number
            DerOutputStream sdSequence = new DerOutputStream();
            // sdStream holds [0]{INTEGER 0} and [1]{derStream}, and is wrapped in a SEQUENCE;
            // these are the first layers parse checks after the outer tags.
            DerOutputStream sdStream = new DerOutputStream();
            DerOutputStream sdVersion = new DerOutputStream();
            sdVersion.putInteger(0);
            sdStream.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
                    sdVersion);

            sdStream.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
                    derStream);
            sdSequence.write((byte) 0x30, sdStream);

            if (debug.isOn(strings[2])) {
                debug.trace(strings[2], className, strings[57],
                        strings[46]);
            }

            // Mode information and the encrypted key, unless the mode is omitted
            DerOutputStream derStream2 = null;
            DerOutputStream signatureInfo = null;
            
            // The mode OID and key bytes are only built when the mode is not omitted, that is,
            // when it was 1 or 2.
            if (!this.omitted) {

                DerOutputStream signatureInfo2 = new DerOutputStream();
                DerOutputStream oid2 = new DerOutputStream();
                
                // Mode 1 writes mode1Oid; every other non-omitted mode writes mode2Oid.
                if (this.mode == 1) {
                    oid2.putOID(mode1Oid);
                }
                else {
                    oid2.putOID(mode2Oid);
                }
                signatureInfo2.write(
                        DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
                        oid2);
                DerOutputStream nullStream2 = new DerOutputStream();
                nullStream2.putNull();
                signatureInfo2.write(
                        DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
                        nullStream2);

                signatureInfo = new DerOutputStream();
                signatureInfo.write((byte) 0x30, signatureInfo2);

                if (debug.isOn(strings[2])) {
                    debug.trace(strings[2], className, strings[57],
                            strings[45]);
                }
                
                derStream2 = new DerOutputStream();
                // encryptedKey is written as raw bytes, with no octet-string header added.
                derStream2.write(this.encryptedKey);
            }
            
            // Outer layout: SEQUENCE{[0] sdSequence, then [1] mode info and [2] key when they are
            // present}.
            DerOutputStream outerSequence = new DerOutputStream();
            DerOutputStream outerStream = new DerOutputStream();
            outerStream.write(
                    DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
                    sdSequence);

            if (!this.omitted) {

            	outerStream.write(
                        DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1),
                        signatureInfo);

                outerStream.write(
                        DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2),
                        derStream2);
            }

            outerSequence.write((byte) 0x30, outerStream);

            if (debug.isOn(strings[2])) {
                debug.exit(strings[2], className, strings[58]);
            }

            // The bytes are taken only after every nested write is done, because each wrapper's
            // length depends on its finished contents.
            derObject = outerSequence.toByteArray();
        } 
        catch (Exception e) {
            // Any failure while encoding, such as an IOException from DerOutputStream, becomes
            // KLMException code 99 carrying the original message.
            throw new KLMException(2, 99, e.getMessage());
        }

        return derObject;
    }

    // Return the value of a long-form length field, or 0 for a short-form length
    static int readLength(byte firstByte, InputStream stream)
            throws KLMException {

        // Callers pass the byte that follows a tag. The result is 0 for a short-form byte (high
        // bit clear), and the caller then uses that byte as the length.
        int length = 0;
        int i = 0xFF & firstByte;

        if ((i & 0x80) == 0) {
            return length; // The tag/length was a one-byte header with a short
            // form length field
        }

        // The low seven bits give the count of length bytes that follow. For example, 0x82 means
        // two more bytes.
        i &= 0x7F;

        // More than four length bytes would not fit in an int, so they are rejected.
        if (i < 0 || i > 4) {
            throw new KLMException(2, 8, strings[13]);
        }

        int j;

        try {
            while (i > 0) {
                j = stream.read();
                // Big-endian build-up. For 0x82 0x01 0x2C the steps are 0x01, then 0x01 << 8 +
                // 0x2C = 300. A four-byte value with its top bit set comes out negative, and
                // checkLength rejects it.
                length = (length << 8) + (0xFF & j);
                i--;
            }
        } 
        catch (Exception e) {
            throw new KLMException(2, 8, strings[13]);
        }

        return length;
    }

    // Ensure a content length fits within the data remaining in the stream
    private static void checkLength(int length, ByteArrayInputStream stream)
            throws KLMException {
        // Rejects a length below zero or one that asks for more bytes than remain. For example, a
        // length of 200 with 50 bytes available throws before any array is allocated.
        if (length < 0 || length > stream.available()) {
            throw new KLMException(2, 8, strings[13]);
        }
    }

    /**
     * Message and trace-label table, indexed by position throughout the class; it is filled in the
     * static block below.
     */
    private final static String strings[] = new String[62];

    static {
        // Java runs static initializers in textual order, so the strings array above already
        // exists when this loop fills it. className and every entry are set before any constructor
        // can run.
        className = decode("");
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }

		try {
			// If any of these constructions throws, the exception is caught and the affected
			// fields stay null.
			mode1Oid = new ObjectIdentifier(mode1OidArcs);
			mode2Oid = new ObjectIdentifier(mode2OidArcs);
            secretOid = new ObjectIdentifier(secretOidArcs);
			variant2Oid = new ObjectIdentifier(variant2OidArcs);
			variant1Oid = new ObjectIdentifier(variant1OidArcs);
		} 
        catch (Exception e) {
		}

        // The shared debug instance is taken here, so every method of this class can call
        // debug.isOn without a null check of its own.
        debug = KMSDebug.getInstance();
    }

    // Reverse the XOR encoding of a string table entry
    private static String decode(String encoded) {
        // XORs each char with a key char chosen by its position modulo 5, so the key pattern
        // repeats every five characters.
        char[] c = encoded.toCharArray();
        int ln = c.length;
        int j = 0;
        do {
            char c2;
            switch (j % 5) {
            case 0:
                c2 = 'T';
                break;
            case 1:
                c2 = 'H';
                break;
            case 2:
                c2 = 'H';
                break;
            case 3:
                c2 = '\23';
                break;
            default:
                c2 = '8';
                break;
            }
            c[j] = ((char) (c[j] ^ c2));
            j++;
        } while (j < ln);
        // Interning makes entries with equal text share one String instance.
        return new String(c).intern();
    }
}
