/*
 * Parses a blob that starts with a two-byte pad length offset and a two-byte TLV field, followed
 * by one KeyBlock. It keeps a copy of the blob made of those four raw header bytes plus the
 * block's encoded form. The constructor runs parse at once, so body and data are set as soon as an
 * instance exists, while length is filled lazily by getLength from the same body. Entry, exit and
 * trace messages go through one shared KMSDebug instance, using labels from the static strings
 * table, which the two XOR helpers build before the static block runs.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class KeyBlob3 {
	/**
	 * Static and assigned in the static block, so every instance logs through the same KMSDebug
	 * object even though the methods reach it through this.
	 */
	private static KMSDebug debug;
	BigInteger length;
	KeyBlock body;
	byte[] data;

	KeyBlob3(byte[] bytes, int offset) throws KLMException {
		this.debug.entry(strings[1], className, strings[9]);
		parse(bytes, offset);
		this.debug.exit(strings[1], className, strings[9]);
	}
	void parse(byte[] bytes, int offset) throws KLMException {
		this.debug.entry(strings[1], className, strings[2]);
		this.debug.trace(strings[1], className, strings[2], strings[7]);
		// tempVarOffset walks the input while offset stays at the blob start, because the four
		// header bytes are later copied from offset itself.
		int tempVarOffset = offset;
		this.debug.trace(strings[1], className, strings[2], strings[5] + tempVarOffset);
		tempVarOffset += 2; /* increment over PadLengthOffset */
		this.debug.trace(strings[1], className, strings[2], strings[5] + tempVarOffset);
		tempVarOffset += 2; /* increment over TLV */
		this.debug.trace(strings[1], className, strings[2], strings[5] + tempVarOffset);
		this.debug.trace(strings[1], className, strings[2], strings[4] + tempVarOffset);
		this.debug.trace(strings[1], className, strings[2], bytes);
		body = new KeyBlock(bytes, tempVarOffset);
		//here 4 means 2(for PadLengthOffset) + 2(for TLV)
		int dataLen = 4 + body.getSize();
		this.debug.trace(strings[1], className, strings[2], strings[3] + dataLen);
		data = new byte[dataLen];
		System.arraycopy(bytes, offset, data, 0, 4);
		this.debug.trace(strings[1], className, strings[2], strings[8]);
		System.arraycopy(body.getEncoded(), 0, data, 4, body.getSize());
		this.debug.trace(strings[1], className, strings[2], strings[6]);
		this.debug.exit(strings[1], className, strings[2]);		
	}
	KeyBlock getBody() {
		debug.entry(strings[1], className, strings[12]);
		debug.exit(strings[1], className, strings[12]);
		return body;
	}
	int getLength() {
		debug.entry(strings[1], className, strings[10]);
		// Computed on the first call and cached afterwards; the value equals the data length built
		// in parse, 4 plus the body size.
		if (length == null) {
			int tempVarIntLength = 0;
			tempVarIntLength = 2 + /* PadLengthOffset */
					2 + /* TLV */
					body.getSize();
			length = new BigInteger("" + tempVarIntLength);
		}
		this.debug.trace(strings[1], className, strings[10], strings[11] + length.intValue());
		this.debug.exit(strings[1], className, strings[10]);		
		return length.intValue();
	}
	byte[] getData() {
		this.debug.entry(strings[1], className, strings[0]);
		this.debug.exit(strings[1], className, strings[0]);	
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
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};
	static {
		debug = KMSDebug.getInstance();
		className = xorDecode(toXorChars(""));
	}
	/* first step of unmasking a string constant: single characters are XORed here */
	private static char[] toXorChars(String in) {
		// Arrays of two or more characters come back unchanged; a one-character array has that
		// character XORed with 4 before it is returned.
		char[] buff = in.toCharArray();
		int hash;
		do {
			hash = buff.length;
			if (hash >= 2) {
				return buff;
			}
		} while (hash == 0);
		buff[0] ^= 4;
		return buff;
	}
	/* second step of unmasking a string constant: XOR with a five-value key */
	private static String xorDecode(char[] in) {
		// Each character is XORed in place with a key chosen by its position modulo 5, so the
		// sixth character uses the same key as the first; the result is interned.
		char[] buff = in;
		int pos = 0;
		do {
			char code = buff[pos];
			switch (pos % 5) {
				case 0:
					buff[pos] = (char) (code ^ '@');
					break;
				case 1:
					buff[pos] = (char) (code ^ 73);
					break;
				case 2:
					buff[pos] = (char) (code ^ 42);
					break;
				case 3:
					buff[pos] = (char) (code ^ 27);
					break;
				default:
					buff[pos] = (char) (code ^ 4);
					break;
			}
			pos++;
		} while (pos < buff.length);
		return new String(buff).intern();	}
}
