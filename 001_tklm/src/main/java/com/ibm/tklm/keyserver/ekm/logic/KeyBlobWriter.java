package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.math.BigInteger;

/**
 * Simple writer for a KeyBlob2 message.  It provides
 * two creation methods. One for creating a new KeyBlob2 message from input
 * values and one for reading an existing KeyBlob2 message.
 */
public class KeyBlobWriter {

	private KMSDebug debugLog = KMSDebug.getInstance();
	private static String logClassName;
	private static final String[] strings;
	
	KeyRecord header = null;
	ByteReader parsedBlock;
	ParsedMessage attributes;	
	BigInteger modulus;
	BigInteger exponent;
	BigInteger totalLength;
    private static PropertyResource resources;
	byte[] rawData;

	static {
		strings = new String[] {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
		};
		logClassName = decode(prepare(""));
		resources = new PropertyResource(strings[15]);
	}

	/**
	 * Creates a new KeyBlob2 from a set of input values.
	 */
	KeyBlobWriter(KeyRecord keyrecord, DeviceRecord device, ResponseRecord ctx, byte c1,
			byte c2, byte c3, byte c4, byte c5, CryptoHelper decoder) 
		throws KLMException {
		debugLog.entry(strings[1], logClassName, strings[0]);

		this.attributes = new ParsedMessage(device, ctx,
				c1, (String[]) null, (byte[][]) null, (byte[][]) null, 
				null, (byte) 0, (byte[]) null, 0, (byte[]) null, (byte[]) null, (byte) 0,
				c2, c3, c4, c5, decoder);
		
		int totalLength = attributes.getEncodedLength() + 8 + 4 + keyrecord.getLength() + 
				KeyBlob2.headerLength(decoder == null ? 0 : 1024);
		int tmpLength = attributes.getEncodedLength() + keyrecord.getLength() + 4;

		this.totalLength = new BigInteger("" + totalLength);
		rawData = new byte[totalLength];
		header = new KeyRecord(keyrecord, (byte) 0, false);
		parsedBlock = new ByteReader(header, totalLength - 4, tmpLength);

		int offset = 0;

		System.arraycopy(parsedBlock.getEncoded(), 0, rawData, offset, parsedBlock.getEncodedLength());
		offset += parsedBlock.getEncodedLength();
		rawData[offset++] = 33;
		rawData[offset++] = -2;
		byte[] msgLength = RequestHandler.intToPaddedBytes(attributes
				.getEncodedLength(), 2); /* attributes len */

		System.arraycopy(msgLength, 0, rawData, offset, 2);

		offset += 2;
		System.arraycopy(attributes.getEncoded(), 0, rawData, offset, 
				attributes.getEncodedLength());

		offset += attributes.getEncodedLength();

		KeyBlob2 keyBlob = null;
		if (decoder == null)
			keyBlob = new KeyBlob2(rawData, 8, tmpLength, 0, decoder);
		else
			keyBlob = new KeyBlob2(rawData, 8, tmpLength, 1024, decoder);
		System.arraycopy(keyBlob.getEncoded(), 0, rawData, offset,
				keyBlob.getTotalLength());
		debugLog.exit(strings[1], logClassName, strings[0]);
	}

	/**
	 * @param data byte array representing input blob
	 */
	KeyBlobWriter(byte[] data, CryptoHelper decoder) throws KLMException {
		debugLog.entry(strings[1], logClassName, strings[12]);

		rawData = new byte[data.length];
		System.arraycopy(data, 0, rawData, 0, data.length);
		parse(data, decoder);

		debugLog.exit(strings[1], logClassName, strings[12]);
	}

	/**
	 * Validates and reads the specified byte array
	 * 
	 * @param data
	 *            the byte array representing the Key Blob
	 * @param decoder
	 *            Used to check the signature on the key blob
	 * 
	 * @throws KLMException
	 *             if the tag does not match or the signature check fails
	 */
	void parse(byte[] data, CryptoHelper decoder) throws KLMException {
		debugLog.entry(strings[1], logClassName, strings[9]);

		parsedBlock = new ByteReader(data);
		this.header = parsedBlock.getRecord();
		int offset = parsedBlock.getEncodedLength();
		if ((data[offset] != 33 || data[offset + 1] != -2)) {
			debugLog.exit(strings[1], logClassName, strings[9], strings[7]);
			throw new KLMException(
					2,
					1,
					resources.getFormattedString(strings[6], new Object[]{strings[5]}));
		}
		offset += 2; /* Skip over tag and version */
		byte[] array = new byte[2];

		System.arraycopy(data, offset, array, 0, 2);
		BigInteger totalLength = new BigInteger(array);
		offset += 2;
		this.attributes = new ParsedMessage(data, offset, false, decoder);
		offset += this.attributes.getEncodedLength();
		KeyBlob2 header = new KeyBlob2(data, offset);
		if (!header.verify(data, 8, parsedBlock.getDataLength().intValue(), decoder)) {
			debugLog.exit(strings[1], logClassName, strings[9], strings[4]);
			throw new KLMException(
					2,
					2,
					strings[8]);
		}
		debugLog.exit(strings[1], logClassName, strings[9]);
	}

	// methods
	/**
	 * Returns the attributes
	 */
	ParsedMessage getAttributes() {
		debugLog.entry(strings[1], logClassName, strings[3]);

		debugLog.exit(strings[1], logClassName, strings[3]);
		return attributes;
	}

	ByteReader getBlock() {
		debugLog.entry(strings[1], logClassName, strings[2]);

		debugLog.exit(strings[1], logClassName, strings[2]);
		return parsedBlock;
	}

	/**
	 * Returns the Modulus
	 */
	BigInteger getModulus() {
		debugLog.entry(strings[1], logClassName, strings[13]);

		debugLog.exit(strings[1], logClassName, strings[13]);
		return modulus;
	}

	/**
	 * Returns the Exponent
	 */
	BigInteger getExponent() {
		debugLog.entry(strings[1], logClassName, strings[14]);

		debugLog.exit(strings[1], logClassName, strings[14]);
		return exponent;
	}

	/**
	 * Returns the raw bytes for this message
	 */

	byte[] toBytes() {
		return rawData;
	}

	byte[] getBytes() {
		debugLog.entry(strings[1], logClassName, strings[10]);

		debugLog.exit(strings[1], logClassName, strings[10]);
		return rawData;
	}

   	/**
	 * Returns the KeyRecordHeader length
	 */
	int getHeaderLength() {
		debugLog.entry(strings[1], logClassName, strings[11]);

		debugLog.exit(strings[1], logClassName, strings[11]);
		return header.getLength() + 8;
	}

	// first step of decoding the masked string table
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x31;
		}
		return chars;
	}

	// second step of decoding the masked string table
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 23;
					break;
				default:
					key = 49;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
