/*
 * Checks and reads a record that starts with the bytes 0x30 0x10 followed by a two-byte length.
 * The constructor checks the marker and the bounds, copies the record from offset into encoded,
 * and then parseFields reads an eight-byte serial number, a two-byte extension and a one-byte
 * version. These sit at fixed positions after the four-byte header, with the bytes between them
 * skipped. A wrong marker or a bounds failure throws KLMException before any field is read.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class SpikeRecord {

	/**
	 * The record's bytes starting at offset, marker included.
	 */
	byte[] encoded;

	BigInteger length;

	/**
	 * Fixed-size holders that parseFields fills in place.
	 */
	byte[] serialNumber = new byte[8];

	byte[] extension = new byte[2];

	byte version;

	private KMSDebug debugLogger = KMSDebug.getInstance();
	private static String className = xorToString(xorToChars(""));
	private static final String[] strings = new String[] {
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")),
			xorToString(xorToChars("")) };

	public SpikeRecord(byte[] buffer, int offset) throws KLMException {
		debugLogger.entry(strings[1], className, strings[4]);
		int index = offset;
		// This reads buffer[offset + 1], so fewer than two bytes from offset throw
		// ArrayIndexOutOfBoundsException before the marker test.
		if (buffer[index] == 0x30 && buffer[index + 1] == 0x10) {
			index += 2;
			byte[] lengthBuffer = new byte[2];
			lengthBuffer[0] = buffer[index++];
			lengthBuffer[1] = buffer[index++];
			// Signed big-endian, so 0x00 0x20 gives 32.
			length = new BigInteger(lengthBuffer);
			length = length.add(new BigInteger(""));
			// Rejects a negative length, a length that runs past the buffer end counted from
			// offset, or fewer than the 16 bytes after the header that parseFields reads (8 + 4 +
			// 2 + 1 + 1).
			if (length.signum() < 0
					|| length.intValue() > buffer.length - offset
					|| buffer.length - index < 16) {
				debugLogger.trace(strings[1], className, strings[4],
						strings[3]);
				throw new KLMException(2, 1, strings[2], new Object[] { strings[5] });
			}
			encoded = new byte[length.intValue()];
			// The copy starts at offset, so encoded begins with the 0x30 0x10 marker.
			System.arraycopy(buffer, offset, encoded, 0, length.intValue());
			parseFields(buffer, index);
		} else {
			debugLogger.trace(strings[1], className, strings[4],
					strings[3]);
			throw new KLMException(2, 1, strings[2], new Object[] { strings[5] });
		}
		debugLogger.exit(strings[1], className, strings[4]);

	}

	/**
	 * 
	 * @param buffer
	 * @param offset
	 */
	private void parseFields(byte[] buffer, int offset) throws KLMException {
		debugLogger.entry(strings[1], className, strings[0]);
		int index = offset;
		// Counted from the end of the header, the serial sits at bytes 0 to 7, the extension at 12
		// to 13 and the version at 15.
		System.arraycopy(buffer, index, serialNumber, 0, 8);
		index += 8;
		// four bytes not read
		index += 4;
		System.arraycopy(buffer, index, extension, 0, 2);
		index += 2;
		// one byte not read
		index++;
		version = buffer[index];
		debugLogger.exit(strings[1], className, strings[0]);

	}

	public byte[] getEncoded() {

		return encoded;
	}

	public byte getVersion() {

		return version;
	}

	public int getLength() {

		return length.intValue();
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
		chars[0] ^= 0x60;
		return chars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by index modulo 5, repeating every
	 * five characters, and returns the interned String.
	 */
	private static String xorToString(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 15;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 97;
				break;
			default:
				key = 96;
				break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
