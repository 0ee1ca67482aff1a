/*
 * Derives and holds key material from a parsed handshake. The constructor copies lengths and
 * attribute codes from a MessageDecoder, then draws blockA, blockB, ivA and ivB, in that order,
 * from one byte stream. readBlock produces that stream by repeatedly running the decoder's crypto
 * HMAC over the two seeds plus a counter byte, together with the salt. It parks surplus output in
 * a piped stream pair, so each read continues where the last one stopped. serialize writes the
 * fields in a fixed big-endian layout that ends with the encoded secret key, which getSecretKey
 * builds from ivA.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.crypto.SecretKey;

public class KeyRecord2 {

    public static final String KEY_NAME_A;
    public static final String KEY_NAME_B;
    /**
     * getSecretKey passes this name to createSecretKey for the two algorithm codes it recognises.
     */
    public static final String KEY_ALGORITHM;
    public static final String KEY_NAME_D;
    public static final String KEY_NAME_E;
    public static final String KEY_NAME_F;
    public static final String CLASS_NAME;

    /**
     * Index 0 names the resource bundle; 1 and 2 serve the getSecretKey exception, and 3 and 4
     * serve the getStatus exception.
     */
    private static final String[] lookupStrings;

    static {
        // The constants are kept XOR-encoded and decoded here once
        char[] data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        KEY_NAME_E = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        KEY_NAME_D = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        KEY_NAME_B = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        KEY_NAME_F = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        KEY_NAME_A = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        KEY_ALGORITHM = new String(data).intern();

        String[] strings = new String[5];
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        strings[0] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        strings[1] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        strings[2] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        strings[3] = new String(data).intern();
        data = "".toCharArray();
        for (int index = 0; index < data.length; index++) {
            data[index] ^= (char) (index % 5 == 0 ? '|' : index % 5 == 1 ? '\f' : index % 5 == 2 ? 'r' : index % 5 == 3 ? 'o' : 'z');
        }
        strings[4] = new String(data).intern();
        lookupStrings = strings;
        // CLASS_NAME is taken from the class itself and is passed to every CryptoException as the
        // source class.
        CLASS_NAME = com.ibm.tklm.keyserver.ekm.handshake.KeyRecord2.class.getName();
    }

    /**
     * sequence and period start at 1 and change only through their setters; serialize writes both
     * first.
     */
    private long sequence = 1;

    private long period = 1;

    private int status;

    private int revision;


    private int size;

    private int count;

    private byte[] salt;

    private byte[] seedBlock;

    /**
     * Incremented before each HMAC round, so the first round uses 1; readBlock stores it in the
     * last byte of seedBlock.
     */
    private byte counter;

    private String cipherName;


    private int typeCode;

    private short keyLength;

    private byte[] blockA;

    private byte[] blockB;


    private int algorithmCode;

    private short ivLength;

    private byte[] ivA;

    private byte[] ivB;


    private short trailerLength;


    /**
     * Created on the first readBlock call; the pair buffers HMAC output not yet consumed, shared
     * by all four reads in the constructor.
     */
    private PipedInputStream pipeIn;

    private PipedOutputStream pipeOut;

    private DataInputStream dataIn;

    private DataOutputStream dataOut;

    private CertificateCrypto cipher;


    /**
     * The CryptoException texts are looked up in the bundle named by lookupStrings[0].
     */
    protected PropertyResource resources = new PropertyResource(lookupStrings[0]);


    public KeyRecord2(MessageDecoder decoder) throws Exception {
        // cipherName and count both come from the decoder's cipher attribute: cipherName is its
        // description and count is its raw value.
        this.cipherName = KeyRecord.describeAttribute(decoder.getCipherAttribute().getValue());

        byte[] first = decoder.getFirstSeed();
        byte[] second = decoder.getSecondSeed();

        // One spare byte at the end holds the block counter
        this.seedBlock = new byte[first.length + second.length + 1];
        // The layout is first seed, then second seed, then the counter byte; two 16-byte seeds
        // give a 33-byte block with the counter at index 32.
        System.arraycopy(first, 0, this.seedBlock, 0, first.length);
        System.arraycopy(second, 0, this.seedBlock, first.length, second.length);
        this.status = decoder.getStatus();
        this.revision = decoder.getRevision();


        this.size = decoder.getSize();


        this.count = decoder.getCipherAttribute().getValue();

        this.salt = decoder.getSalt();
        this.algorithmCode = decoder.getAlgorithmAttribute().getValue();
        this.ivLength = decoder.getIvLength();

        this.typeCode = decoder.getTypeAttribute().getValue();

        this.keyLength = decoder.getKeyLength();

        this.trailerLength = decoder.getTrailerLength();

        // cipher, salt, cipherName and seedBlock must all be set before the first readBlock call,
        // which uses them to produce bytes.
        this.cipher = decoder.getCrypto();
        // The four reads take consecutive bytes of one stream, so swapping their order changes
        // what each field gets. With keyLength 16 and ivLength 16, blockA gets bytes 0-15, blockB
        // 16-31, ivA 32-47 and ivB 48-63.
        this.blockA = readBlock(this.keyLength);
        this.blockB = readBlock(this.keyLength);
        this.ivA = readBlock(this.ivLength);
        this.ivB = readBlock(this.ivLength);


    }

    public int getStatus() throws CryptoException {

        // ~0 has every bit set, so the test holds for any nonzero status. Only 0 is returned; any
        // other value throws, with the status shown as hex.
        if ((~0 & status) != 0) {
            throw new CryptoException(resources.getFormattedString(lookupStrings[4],
                    new Object[]{RequestHandler.toHex(RequestHandler.longToBytes((long) status))}), CLASS_NAME,
                    lookupStrings[3], (byte)0x55);
        }

        return status;
    }

    public int getRevision() throws CryptoException {
        return revision;
    }


    public long getSequence() {
        return sequence;
    }


    public void setSequence(long sequence) {
        this.sequence = sequence;
    }


    public long getPeriod() {
        return period;
    }


    public void setPeriod(long period) {
        this.period = period;
    }


    public int getSize() {
        return size;
    }


    public int getCount() {
        return count;
    }

    /**
     * Returns a clone, so callers cannot alter the stored IV; the other array getters do the same.
     */
    public byte[] getIvA() {
        return ivA.clone();
    }


    public byte[] getIvB() {
        return ivB.clone();
    }


    public short getIvLength() {
        return ivLength;
    }

    public int getAlgorithmCode() {
        return algorithmCode;
    }


    public String getAlgorithmName() throws Exception {
        return KeyRecord.describeAttribute(algorithmCode);
    }


    public byte[] getBlockA() {
        return blockA.clone();
    }


    public byte[] getBlockB() {
        return blockB.clone();
    }


    public short getKeyLength() {
        return keyLength;
    }

    public int getTypeCode() {
        return typeCode;
    }


    public String getTypeName() throws Exception {
        return KeyRecord.describeAttribute(typeCode);
    }


    public short getTrailerLength() {
        return trailerLength;
    }

    public SecretKey getSecretKey() throws Exception {
        String algorithm = null;
        // Only the codes -2147418100 and -2147418092 map to KEY_ALGORITHM; any other code leaves
        // algorithm null and throws below.
        if ((algorithmCode == -2147418103 + 3)
                || (algorithmCode == -2147418105 + 13)) {
            algorithm = KEY_ALGORITHM;
        }
        if ((algorithm == null) || (ivA == null)) {
            throw new CryptoException(resources.getString(lookupStrings[2]), CLASS_NAME,
                    lookupStrings[1], (byte)'V');
        }

        // ivA, not a key block, supplies the raw bytes of the returned key.
        return cipher.createSecretKey(ivA, algorithm);
    }


    /**
     * Returns the next length bytes of the derived stream and runs more HMAC rounds only when the
     * pipe holds fewer than length bytes. With a 32-byte HMAC output and length 16, the first call
     * runs one round and leaves 16 bytes, the second call uses those, and the third runs round 2.
     */
    private byte[] readBlock(int length) throws Exception {
        if (pipeIn == null) {
            pipeIn = new PipedInputStream();
            pipeOut = new PipedOutputStream(pipeIn);
            dataIn = new DataInputStream(pipeIn);
            dataOut = new DataOutputStream(pipeOut);
        }

        // If not enough bytes, then generate another block
        if (dataIn.available() < length) {
            while (dataIn.available() < length) {
                // The counter is written into the last seed byte before each round, so successive
                // rounds hash different input.
                seedBlock[(seedBlock.length - 1)] = (++counter);
                dataOut.write(cipher.hmac(cipherName,
                        salt,
                        seedBlock,
                        0,
                        seedBlock.length));
            }
        }

        // Read data and return
        byte[] data = new byte[length];
        // available() was checked to be at least length, so this read takes its bytes from what is
        // already buffered.
        dataIn.read(data);

        return data;
    }


    /**
     * The fixed fields take 46 bytes (two longs, six ints, three shorts), followed by two key
     * blocks, two IVs and the encoded key; keyLength 16 and ivLength 16 give 110 bytes before the
     * key.
     */
    public byte[] serialize() throws Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteStream);

        dataOut.writeLong(sequence);
        dataOut.writeLong(period);

        // status is written raw here, without the check that getStatus applies.
        dataOut.writeInt(status);
        dataOut.writeInt(revision);

        dataOut.writeInt(size);
        dataOut.writeInt(count);

        dataOut.writeInt(algorithmCode);
        dataOut.writeShort(ivLength);

        dataOut.writeInt(typeCode);

        dataOut.writeShort(keyLength);
        dataOut.write(blockA);
        dataOut.write(blockB);

        dataOut.write(ivA);
        dataOut.write(ivB);

        dataOut.writeShort(trailerLength);
        // getSecretKey runs last, so an unrecognised algorithm code makes serialize throw after
        // every other field is already in the buffer.
        dataOut.write(getSecretKey().getEncoded());

        return byteStream.toByteArray();
    }
}
