/*
 * Parses one block out of a byte buffer: it skips four bytes at the offset, reads a two-byte
 * marker and a signed two-byte length, and copies that many payload bytes only when both marker
 * bytes are nonzero. The constructor runs the parse once, and the getters hand back the parsed
 * arrays themselves rather than copies. getData and getType are aliases of getPayload and
 * getMarker.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class LengthPrefixedBlock {
	BigInteger length;
	byte[] marker;
	byte[] payload;
	private KMSDebug debugLog = KMSDebug.getInstance();
	private static String className;
	private static final String[] strings;

	/**************************************************************************
	 * <b>Constructor: Parsing </b>
	 * </p>
	 **************************************************************************/
	LengthPrefixedBlock(byte[] buffer, int offset) throws KLMException {
		String methodName = strings[4];

		marker = new byte[2];
		payload = null;

		debugLog.entry(strings[0], className, methodName);

		parse(buffer, offset);

		debugLog.exit(strings[0], className, methodName);
	}

	void parse(byte[] buffer, int offset) throws KLMException {
		String methodName = strings[1];
		int cursor = offset;

		debugLog.entry(strings[0], className, methodName);

		// The four bytes after the offset are skipped unread, so the marker starts at offset+4 and
		// the payload at offset+8.
		cursor += 4;

		System.arraycopy(buffer, cursor, marker, 0, 2);
		cursor += 2;

		byte[] tempBuffer = new byte[2];
		tempBuffer[0] = buffer[cursor++];
		tempBuffer[1] = buffer[cursor++];
		// BigInteger reads the two bytes as big-endian two's complement: 0x01 0x00 gives 256,
		// while 0x80 0x00 gives -32768, which the range check below rejects.
		length = new BigInteger(tempBuffer);

		// The payload stays null when either marker byte is zero; for example, the marker 0x00
		// 0x05 skips both the length check and the copy.
		if (marker[0] != 0 && marker[1] != 0) {
			// The length must fit the bytes left after the length field; for a 20-byte buffer at
			// offset 0, twelve bytes remain, so a length of 13 throws.
			if (length.intValue() < 0 || length.intValue() > buffer.length - cursor) {
				debugLog.exit(strings[0], className, methodName);
				throw new KLMException(2, 14, "Invalid block length");
			}
			payload = new byte[length.intValue()];
			System.arraycopy(buffer, cursor, payload, 0, length.intValue());
		}

		debugLog.exit(strings[0], className, methodName);
	}

	byte[] getPayload() {
		String methodName = strings[2];

		debugLog.entry(strings[0], className, methodName);
		debugLog.exit(strings[0], className, methodName);
		return payload;
	}

	byte[] getMarker() {
		String methodName = strings[3];

		debugLog.entry(strings[0], className, methodName);
		debugLog.exit(strings[0], className, methodName);
		return marker;
	}

	/**
	 * Undoes the extra mask applied to single-character strings.
	 **/
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x19;
		}
		return chars;
	}

	/**
	 * Removes the rotating five-key mask from a stored string.
	 **/
	private static String unmask(char[] chars) {
		// The key cycles by index mod 5, and because XOR undoes itself, applying the same keys
		// again restores the input.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 3;
				break;
			case 1:
				key = 54;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 25;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	static {
		strings = new String[] {
				unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
				unmask(prepare("")), unmask(prepare(""))
		};
		className = unmask(prepare(""));

	}


	byte[] getData() {
		return getPayload();
	}

	byte[] getType() {
		return getMarker();
	}
}
