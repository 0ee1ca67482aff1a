/*
 * Parses a header made of two pad bytes, a two-byte TL field whose first byte carries three flag
 * bits, and two KeyBlock items, key then value, placed one after the other. The constructor calls
 * parse at once, which fills the flags, both items and length; the getters only return those
 * fields. length counts the four leading bytes plus both item sizes.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class KeyHeader {
	private KMSDebug debug = KMSDebug.getInstance();
	KeyBlock keyItem;
	KeyBlock valueItem;
	BigInteger length;
	byte flagHigh;
	byte flagMiddle;
	byte flagLow;
	byte[] data;

	KeyHeader(byte[] bytes, int offset) throws KLMException {
		debug.entry(strings[1], className, strings[6]);
		parse(bytes, offset);
		debug.exit(strings[1], className, strings[6]);
	}
	void parse(byte[] bytes, int offset) throws KLMException {
		debug.entry(strings[1], className, strings[5]);
		int tempVarOffset = offset;
		// The flags come from the byte at offset + 2, the first byte of the TL field. flagHigh is
		// bit 7 as 0 or 1, since the sign-extended shift result is masked with 1.
		this.flagHigh = (byte) ((byte) (bytes[2 + tempVarOffset] >>> (7)) & (1));
		// flagMiddle takes bit 6 and flagLow bit 5 by shifting that bit into the sign position and
		// shifting back arithmetically, so each is 0 or -1; for example 0x40 gives flagMiddle -1
		// and flagLow 0.
		this.flagMiddle = (byte) (((byte) (bytes[2 + tempVarOffset] << (1)) >> (7)));
		this.flagLow = (byte) (((byte) (bytes[2 + tempVarOffset] << (2)) >> (7)));
		tempVarOffset += 2; /* increment over PAD*/
		tempVarOffset += 2; /* increment over TL*/
		this.keyItem = new KeyBlock(bytes, tempVarOffset);
		// The value item starts right after the key item, so getSize must report the key item's
		// full encoded size.
		tempVarOffset += keyItem.getSize();
		this.valueItem = new KeyBlock(bytes, tempVarOffset);
		// Example: a key item of size 12 and a value item of size 8 give length 24.
		int tempVarLength = 4 + /* 2 bytes PAD, 2 bytes Length*/
				keyItem.getSize() +
				valueItem.getSize();
		length = new BigInteger("" + tempVarLength);
		debug.exit(strings[1], className, strings[5]);
	}
	KeyBlock getKeyItem() {
		debug.entry(strings[1], className, strings[3]);
		debug.exit(strings[1], className, strings[3]);
		return keyItem;
	}
	KeyBlock getValueItem() {
		debug.entry(strings[1], className, strings[8]);
		debug.exit(strings[1], className, strings[8]);
		return valueItem;
	}
	byte getFlagHigh() {
		debug.entry(strings[1], className, strings[4]);
		debug.exit(strings[1], className, strings[4]);
		return flagHigh;
	}
	byte getFlagMiddle() {
		debug.entry(strings[1], className, strings[7]);
		debug.exit(strings[1], className, strings[7]);
		return flagMiddle;
	}
	byte getFlagLow() {
		debug.entry(strings[1], className, strings[0]);
		debug.exit(strings[1], className, strings[0]);
		return flagLow;
	}

	int getLength() {
		debug.entry(strings[1], className, strings[2]);
		debug.exit(strings[1], className, strings[2]);
		return length.intValue();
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
		buff[0] ^= 50;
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
					buff[pos] = (char) (code ^ 25);
					break;
				case 1:
					buff[pos] = (char) (code ^ 66);
					break;
				case 2:
					buff[pos] = (char) (code ^ 47);
					break;
				case 3:
					buff[pos] = (char) (code ^ 78);
					break;
				default:
					buff[pos] = (char) (code ^ 50);
					break;
			}
			pos++;
		} while (pos < buff.length);
		return new String(buff).intern();	}
}
