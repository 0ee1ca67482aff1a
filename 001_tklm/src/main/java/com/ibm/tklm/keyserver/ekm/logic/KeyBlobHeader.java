/*
 * Reads a key blob header from a byte array at a given offset. It skips two leading bytes, keeps
 * the low two bits of the next byte as the flags, skips a version byte, then parses two KeyBlock
 * records that sit back to back. The constructor runs parse straight away, so the getters return
 * what that parse found.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class KeyBlobHeader {
	
	KeyBlock first, second;
	BigInteger length;
	byte flags;
	byte[] data;
	private KMSDebug debug = KMSDebug.getInstance();
	private static String className;
	/**
	 * bytes must reach at least index+2, where the flags byte is read, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	KeyBlobHeader(byte[] bytes, int index) throws KLMException {

		debug.entry(DBG1, className, DBG2);
		parse(bytes, index);
		debug.exit(DBG1, className, DBG2);

	}

	void parse(byte[] bytes, int index) throws KLMException {

		debug.entry(DBG1, className, DBG5);
		index += 2; // Move past M & S
		// Only bits 0 and 1 are kept, so 0x07 gives 3 and flags is always 0 to 3.
		flags = (byte) (bytes[index] & 3);
		index++; // Flags
		index++; // Version

		// The second block starts right after the first, so its offset depends on first.getSize().
		first = new KeyBlock(bytes, index);
		index += first.getSize();
		second = new KeyBlock(bytes, index);

		// The 4 covers the two skipped bytes, the flags byte and the version byte; blocks of 10
		// and 20 bytes give a length of 34.
		int length = 0x04 + first.getSize() + second.getSize();

		this.length = new BigInteger(length + "");

		debug.exit(DBG1, className, DBG5);
	}

	KeyBlock getFirst() {

		debug.entry(DBG1, className, DBG7);
		debug.exit(DBG1, className, DBG7);
		return first;
	}

	KeyBlock getSecond() {

		debug.entry(DBG1, className, DBG3);
		debug.exit(DBG1, className, DBG3);
		return second;
	}

	byte getFlags() {

		debug.entry(DBG1, className, DBG4);
		debug.exit(DBG1, className, DBG4);
		return flags;
	}

	int getLength() {

		debug.entry(DBG1, className, DBG6);
		debug.exit(DBG1, className, DBG6);
		return length.intValue();
	}

	private static final String[] strings;

	private static final String DBG1;

	private static final String DBG2;

	private static final String DBG3;

	private static final String DBG4;

	private static final String DBG5;

	private static final String DBG6;

	private static final String DBG7;

	static {
		String[] ss=new String[	7];
		int i=0;
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		strings=ss;
		className=decode(toChars(""));
		DBG1=strings[1];
		DBG2=strings[0];
		DBG3=strings[2];
		DBG4=strings[3];
		DBG5=strings[5];
		DBG6=strings[4];
		DBG7=strings[6];
	}

	// First step of string decoding: a single character is XORed on its own.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x70;
		}
		return chars;
	}

	// Second step of string decoding: XOR with a repeating five-value key.
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 67;
				break;
			case 1:
				key = 30;
				break;
			case 2:
				key = 34;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 112;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
