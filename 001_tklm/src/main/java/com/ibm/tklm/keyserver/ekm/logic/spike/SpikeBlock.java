/*
 * Builds and reads a small binary block made of one type byte, one flags byte, a two-byte length
 * field and then the data, so its encoded size is data length plus four. The first constructor
 * writes given fields into encoded. The second copies one block out of a larger buffer through
 * parse, which accepts only a length field of exactly 12 and otherwise throws KLMException. On
 * success totalLength tells a caller how far to step past the block in the surrounding buffer.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

class SpikeBlock {

	byte type;
	/**
	 * Data length as decoded by parse from the two-byte field.
	 */
	BigInteger size;
	byte flags;
	byte[] data;
	/**
	 * Wire form of the block with its four header bytes; getEncoded returns this array itself, not
	 * a copy.
	 */
	byte[] encoded;
	BigInteger totalLength;

	private KMSDebug debugLogger = KMSDebug.getInstance();
	private static String className = xorToString(xorToChars(""));
	private static final String[] strings = new String[] {
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")) };

	SpikeBlock(byte type, byte flags, byte[] data) throws KLMException {
		debugLogger.entry(strings[0], className, strings[5]);
		int index = 0;
		// Four header bytes (type, flags, two length bytes) plus the data; for example, 12 data
		// bytes give 16.
		totalLength = new BigInteger((4 + data.length) + "");
		encoded = new byte[totalLength.intValue()];
		this.type = type;

		encoded[index++] = type;

		// keep only the low three bits, sign-extended
		this.flags = (byte) ((byte) (flags << 5) >> 5);

		// The stored flags byte after the shift pair: 0x05 becomes 0xA0 and then 0xFD, because bit
		// 2 is copied upward, while 0x03 stays 0x03.
		encoded[index++] = this.flags;

		// add length of data to buffer
		byte[] payloadSize = RequestHandler.intToPaddedBytes(data.length, 2);
		System.arraycopy(payloadSize, 0, encoded, index, 2);
		index += 2;

		// copy data to buffer
		System.arraycopy(data, 0, encoded, index, data.length);
		index += data.length;
		debugLogger.exit(strings[0], className, strings[5]);

	}

	/**
	 * Reads one block that starts at offset inside a larger buffer, leaving the buffer unchanged.
	 */
	SpikeBlock(byte[] buffer, int offset) throws KLMException {
		debugLogger.entry(strings[0], className, strings[1]);
		parse(buffer, offset);
		debugLogger.exit(strings[0], className, strings[1]);

	}

	/**
	 * Reads the four-byte header at offset, then checks the length and the room left before it
	 * copies the data and the whole block.
	 */
	void parse(byte[] buffer, int offset) throws KLMException {
		int index = offset;

		type = buffer[index++];
		// Only the low three bits of the wire byte survive, moved into bits 5 to 7; for example,
		// wire 0x05 becomes 0xA0.
		flags = (byte) (buffer[index++] << 5);

		byte[] sizeBufferBytes = new byte[2];
		sizeBufferBytes[0] = buffer[index++];
		sizeBufferBytes[1] = buffer[index++];
		// BigInteger reads the two bytes as signed big-endian, so 0x00 0x0C gives 12 and a first
		// byte of 0x80 or more gives a negative size.
		size = new BigInteger(sizeBufferBytes);

		// Any size other than 12, or fewer than 12 bytes left after the header, takes the error
		// branch; a block at offset 0 needs a buffer of at least 16 bytes.
		if (size.intValue() == 12 && buffer.length - index >= size.intValue()) {
			data = new byte[size.intValue()];
			System.arraycopy(buffer, index, data, 0, size.intValue());
			totalLength = new BigInteger((size.intValue() + 4) + "");
			encoded = new byte[totalLength.intValue()];
			// The copy starts at offset, so encoded keeps the four header bytes as well as the
			// data.
			System.arraycopy(buffer, offset, encoded, 0, totalLength.intValue());
		} else {
			debugLogger.trace(strings[0], className, strings[4], strings[3]
					+ size.intValue());
			throw new KLMException(2, 1, Messages.getInstance()
					.getString(strings[2]));
		}
		debugLogger.exit(strings[0], className, strings[4]);

	}

	/**
	 * Header plus data, for example 16 for a parsed block.
	 */
	int getTotalLength() {
		return totalLength.intValue();
	}

	byte[] getEncoded() {
		return encoded;
	}

	public byte[] getData() {
		return data;
	}

	public byte getType() {
		return type;
	}

	// single-character strings carry an extra one-character mask
	private static char[] xorToChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			// Two or more characters need no extra mask, so the array comes back unchanged.
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x35;
		return chars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by index modulo 5, so the key
	 * sequence repeats every five characters, and returns the interned String so that equal
	 * results share one instance.
	 */
	private static String xorToString(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 93;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 59;
				break;
			default:
				key = 53;
				break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
