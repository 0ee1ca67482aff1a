package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.math.BigInteger;

/**
 * Reads a key blob and checks its signature.
 */

public class KeyBlobReader {
	private KMSDebug debugLog = KMSDebug.getInstance();
	private static String logClassName;
	private static PropertyResource resources;
	private static final String[] strings;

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
			decode(prepare(""))
		};
		logClassName = decode(prepare(""));
		resources = new PropertyResource(strings[13]);
	}

	KeyRecord header = null;
	ByteReader parsedBlock;
	ParsedMessage attributes;
	byte[] nonce;
	BigInteger modulus;
	BigInteger exponent;
	byte[] rawData;

	/**
	 * @param data the bytes for the Key Blob
	 * @param decoder used to check the signature on the key blob
	 *
	 * @throws KLMException
	 *   if the bytes are not a valid key blob
	 */

	KeyBlobReader(byte[] data, CryptoHelper decoder) throws KLMException {
		debugLog.entry(strings[0], logClassName, strings[4]);

		rawData = new byte[data.length];
		System.arraycopy(data, 0, rawData, 0, data.length);
		parse(data, decoder);

		debugLog.exit(strings[0], logClassName, strings[4]);
	}

	/**
	 * Validates and reads the specified byte array and produces the reader
	 *
	 * @param data the byte array representing the Key Blob
	 * @param decoder Used to check the signature on the key blob
	 *
	 * @throws KLMException
	 *   if the tag does not match or the signature check fails
	 */

	void parse(byte[] data, CryptoHelper decoder) throws KLMException {
		debugLog.entry(strings[0], logClassName, strings[10]);

		parsedBlock = new ByteReader(data);
		this.header = parsedBlock.getRecord();
		int offset = parsedBlock.getEncodedLength();

		if (data[offset] != 33 ||
			data[offset + 1] != 0)
		{
			debugLog.exit(strings[0], logClassName, strings[10], strings[8]);
			throw new KLMException(2,
				1,
				resources.getFormattedString(strings[7],
					new Object[] {strings[6]}));
		}
		offset += 2;

		byte[] array = new byte[2];
		System.arraycopy(data, offset, array, 0, 2);
		BigInteger totalLength = new BigInteger(array);
		offset += 2;

		// save the nonce (8 bytes)

		nonce = new byte[8];
		System.arraycopy(data, offset, nonce, 0, 8);
		offset += 8;

		this.attributes = new ParsedMessage(data, offset, decoder);
		offset += this.attributes.getEncodedLength();

		KeyBlob2 header = new KeyBlob2(data, offset);
		if (!header.verify(data, 8, parsedBlock.getDataLength().intValue(), decoder)) {
			debugLog.exit(strings[0], logClassName, strings[10], strings[5]);
			throw new KLMException(2,
				2,
				strings[9]);
		}

		debugLog.exit(strings[0], logClassName, strings[10]);
	}

	// field accessors

	/**
	 * Returns the attributes
	 */

	ParsedMessage getAttributes() {
		debugLog.entry(strings[0], logClassName, strings[2]);

		debugLog.exit(strings[0], logClassName, strings[2]);
		return attributes;
	}

	/**
	 * Returns the Block
	 */

	ByteReader getBlock() {
		debugLog.entry(strings[0], logClassName, strings[12]);

		debugLog.exit(strings[0], logClassName, strings[12]);
		return parsedBlock;
	}

	/**
	 * Returns the Modulus
	 */

	BigInteger getModulus() {
		debugLog.entry(strings[0], logClassName, strings[11]);

		debugLog.exit(strings[0], logClassName, strings[11]);
		return modulus;
	}

	/**
	 * Returns the Exponent
	 */

	BigInteger getExponent() {
		debugLog.entry(strings[0], logClassName, strings[1]);

		debugLog.exit(strings[0], logClassName, strings[1]);
		return exponent;
	}

	/**
	 * Returns the header length
	 */

	int getHeaderLength() {
		debugLog.entry(strings[0], logClassName, strings[3]);

		debugLog.exit(strings[0], logClassName, strings[3]);

		return header.getLength() + 8;
	}

	// first step of decoding the masked string table
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x21;
		}
		return chars;
	}

	// second step of decoding the masked string table
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 103;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 111;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 33;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
