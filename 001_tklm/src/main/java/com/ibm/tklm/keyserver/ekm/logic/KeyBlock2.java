/*
 * Parses a block laid out as two padding bytes, a two-byte entry count and that many
 * WrappedKeyParser entries placed back to back, and keeps a raw copy of the whole block. The
 * constructor calls parse at once. Parse walks the entries with a running offset, sums their total
 * lengths into length, then copies exactly that many bytes from the original offset into data.
 * getEntries and getAttributes return the same array.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * Holds a block made of padding, a two-byte entry count and that many
 * entries, together with its raw bytes.
 */
public class KeyBlock2 {
	private KMSDebug debug = KMSDebug.getInstance();
	BigInteger count;
	WrappedKeyParser[] attributes;
	byte[] data;
	BigInteger length;

	KeyBlock2(byte[] bytes, int offset) throws KLMException {
		debug.entry(strings[1], className, strings[4]);
		parse(bytes, offset);
		debug.exit(strings[1], className, strings[4]);
	}
	void parse(byte[] bytes, int offset) throws KLMException {
		debug.entry(strings[1], className, strings[6]);
		int tempVarIntLength = 0;
		int tempVarOffset = 0;
		tempVarOffset = offset;
		tempVarOffset += 2; /* increment over padding */
		tempVarIntLength += 2; /* increment over padding */
byte[] lenBytes = new byte[2];
lenBytes[0] = bytes[tempVarOffset++];
lenBytes[1] = bytes[tempVarOffset++];
		tempVarIntLength += 2; /* increment overTLVLength total count */
// The two bytes are read as a signed big-endian value, so a first byte of 0x80 or above gives a
// negative count, which the next check rejects.
count = new BigInteger(lenBytes);
// The count may not exceed the bytes left after the count field; input that breaks this raises
// IllegalArgumentException rather than KLMException.
if (count.signum() < 0 || count.intValue() > bytes.length - tempVarOffset) {
	throw new IllegalArgumentException("entry count out of range: " + count);
}
attributes = new WrappedKeyParser[count.intValue()];
for (int i = 0; i < count.intValue(); ++i) {
	attributes[i] = new WrappedKeyParser(bytes, tempVarOffset);
	// Each entry starts where the previous one ends, so its reported total length must cover its
	// whole encoding or the next entry is read from the wrong place.
	tempVarOffset += attributes[i].getTotalLength();
	tempVarIntLength += attributes[i].getTotalLength(); /* increment over TLV and get Length total*/
}
		// Example: two entries with total lengths 10 and 6 give 2 + 2 + 16 = 20, so data holds
		// bytes[offset..offset+19]; a count of zero gives 4.
		length = new BigInteger("" + tempVarIntLength);
		data = new byte[length.intValue()];
		System.arraycopy(bytes, offset, data, 0, length.intValue());
		debug.exit(strings[1], className, strings[6]);
	}
	int getLength() {
		debug.entry(strings[1], className, strings[2]);
		debug.exit(strings[1], className, strings[2]);
		return length.intValue();
	}
	int getCount() {
		debug.entry(strings[1], className, strings[3]);
		debug.exit(strings[1], className, strings[3]);
		return count.intValue();
	}
	WrappedKeyParser[] getAttributes() {
		debug.entry(strings[1], className, strings[5]);
		debug.exit(strings[1], className, strings[5]);
		return attributes;
	}
	byte[] getData() {
		debug.entry(strings[1], className, strings[0]);
		debug.exit(strings[1], className, strings[0]);
		return data;
	}
	private static String className;
	private static final String[] strings = new String[] {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};
	static {
		className = xorDecode(toXorChars(""));
	}
	/* first step of unmasking a string constant: single characters are XORed here */
	private static char[] toXorChars(String in) {
		char[] buff = in.toCharArray();
		int hash;
		do {
			hash = buff.length;
			if (hash >= 2) {
				return buff;
			}
		} while (hash == 0);
		buff[0] ^= 16;
		return buff;
	}
	/* second step of unmasking a string constant: XOR with a five-value key */
	private static String xorDecode(char[] in) {
		char[] buff = in;
		int pos = 0;
		do {
			char code = buff[pos];
			switch (pos % 5) {
				case 0:
					buff[pos] = (char) (code ^ 36);
					break;
				case 1:
					buff[pos] = (char) (code ^ 0x77);
					break;
				case 2:
					buff[pos] = (char) (code ^ 17);
					break;
				case 3:
					buff[pos] = (char) (code ^ 104);
					break;
				default:
					buff[pos] = (char) (code ^ 16);
					break;
			}
			pos++;
		} while (pos < buff.length);
		return new String(buff).intern();	}

	WrappedKeyParser[] getEntries() {
		return getAttributes();
	}
}
