/*
 * Builds or reads a wrapped key blob made of a short prefix, a KeyWrapper header and a KeyBlock
 * body. The seven-argument constructor builds a header and a body and assembles them into encoded
 * behind a four-byte prefix. The two-argument constructor calls parse, which reads the flag bits
 * and a two-byte sequence value, lets KeyWrapper and KeyBlock parse their parts from the same
 * array, and copies the whole blob into encoded. The getters return the fields set by whichever
 * constructor ran.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class MessageParser {
	
	byte criticalFlag;
	byte flagBit;
	byte reserved;
	byte flagByte;
	BigInteger sequence;
	KeyWrapper header;
	KeyBlock body;
	BigInteger length;
	byte[] encoded;
	private KMSDebug debug = KMSDebug.getInstance();
	private static String className;
	MessageParser(String[] keyAliases, byte[][] keyAttributes,byte[][] keyLabels,
			byte[] protectedKey, int length, byte[] wrapKeyBytes,
			byte[] ivBytes) throws KLMException {
		debug.entry(DBG1, className, DBG2);
		criticalFlag = 0x0;
		flagBit = 0x0;
		reserved = 0x0;
		// All three parts are zero, so flagByte is 0; the layout puts the critical flag in bit 7,
		// flagBit in bit 6 and reserved in the low bits.
		flagByte = (byte) ((criticalFlag << 7) |
				(flagBit << 6) |
				reserved);
		sequence = new BigInteger("");

		header = new KeyWrapper(wrapKeyBytes, 2, 0, null, ivBytes,
				protectedKey);
		byte[] headerBytes = header.getEncoded();
		
		body = new KeyBlock(keyAliases, keyAttributes, keyLabels, protectedKey, length);
		// The 4 counts the prefix bytes written below; a 40-byte header and a 60-byte body give
		// 104 bytes, with the header at offsets 4 to 43 and the body at 44 to 103.
		int keyBlobLength = 4 + headerBytes.length + body.getSize();

		this.length = new BigInteger(keyBlobLength+"");
		encoded = new byte[keyBlobLength];

		int index = 0;
		encoded[index] = flagByte;
		// byte 1 is left as zero
		index += 2;
		encoded[index++] = 0x0;
		encoded[index++] = 0x01;
		System.arraycopy(headerBytes, 0, encoded, index, headerBytes.length);
		index += headerBytes.length;
		System.arraycopy(body.getEncoded(), 0, encoded, index, body.getSize());
		
		debug.exit(DBG1, className, DBG2);
	}
	
	MessageParser(byte[] bytes, int index) throws KLMException {
		debug.entry(DBG1, className, DBG7);
		parse(bytes, index);
		debug.exit(DBG1, className, DBG7);
	}
	
	void parse(byte[] bytes, int index) throws KLMException {
		
		// Skip M & S
		debug.entry(DBG1, className, DBG12);
		index += 2;
		
		byte flags = bytes[index];
		// Shift binds tighter than &, so this takes bit 7; the byte 0x80 is -128 as an int, -128
		// >> 7 is -1, and & 1 gives 1.
		criticalFlag = (byte) (flags >> 7 & 1);
		// Takes bit 6; for 0x40, 64 << 1 is 128 and >> 7 is 1, and the final & 1 drops the sign
		// bits that a negative byte brings in.
		flagBit = (byte) (flags << 1 >> 7 & 1);
		// The cast keeps the low three bits at the top of a byte, and the arithmetic shift
		// sign-extends them, so reserved is -4 to 3; 0x05 becomes (byte) 0xA0 = -96, then -3.
		reserved = (byte) ((byte) (bytes[index] << 5) >> 5);
		
		// flag byte
		index++;
		
		int length = 2;
		byte[] temp = new byte[length];
		
		/* version number - always 2 bytes */
		temp[0] = bytes[index++];
		temp[1] = bytes[index++];
		
		// BigInteger reads the two bytes as big-endian two's complement, so {0x00, 0x01} gives 1
		// and {0xFF, 0xFF} gives -1.
		this.sequence = new BigInteger(temp);
		this.header = new KeyWrapper(bytes, index);
		
		// The body starts right after the header, at an offset set by the length KeyWrapper
		// reports.
		index += header.getLength();
		
		this.body = new KeyBlock(bytes, index);
		
		/*
		 * Compute new length based on all new information after initial parse of
		 * bytes.
		 */
		int wrappedKeyBlobLength = 5 + header.getLength()
				+ body.getSize();

		// The 5 covers the two skipped bytes, the flag byte and the two sequence bytes read before
		// the header.
		this.length = new BigInteger(wrappedKeyBlobLength+"");
		// index still points at the body start, so subtracting the header length and 5 returns to
		// the starting offset; starting at 0 with a 40-byte header, index is 45 and the copy
		// begins at 0.
		encoded = new byte[wrappedKeyBlobLength];
		// back to the start of the blob
		System.arraycopy(bytes, (index - header.getLength() - 5), encoded, 0,
				wrappedKeyBlobLength);
		debug.exit(DBG1, className, DBG12);
	}

	int getLength() {
		debug.entry(DBG1, className, DBG11);
		debug.exit(DBG1, className, DBG11);
		return length.intValue();
	}

	byte[] getEncoded() {
		
		debug.entry(DBG1, className, DBG10);
		debug.exit(DBG1, className, DBG10);
		return encoded;
	}

	int getSequence() {
		debug.entry(DBG1, className, DBG6);
		debug.exit(DBG1, className, DBG6);
		return sequence.intValue();
	}

	KeyWrapper getHeader() {
		debug.entry(DBG1, className, DBG9);
		debug.exit(DBG1, className, DBG9);
		return header;
	}

	KeyBlock getBody() {
		debug.entry(DBG1, className, DBG5);
		debug.exit(DBG1, className, DBG5);
		return body;
	}

	byte getCriticalFlag() {
		debug.entry(DBG1, className, DBG3);
		debug.exit(DBG1, className, DBG3);
		return criticalFlag;
	}

	byte getFlagBit() {
		debug.entry(DBG1, className, DBG8);
		debug.exit(DBG1, className, DBG8);
		return flagBit;
	}

	byte getReserved() {
		debug.entry(DBG1, className, DBG4);
		debug.exit(DBG1, className, DBG4);
		return reserved;
	}
	private static final String[] strings;
	private static final String DBG1;
	private static final String DBG2;
	private static final String DBG3;
	private static final String DBG4;
	private static final String DBG5;
	private static final String DBG6;
	private static final String DBG7;
	private static final String DBG8;
	private static final String DBG9;
	private static final String DBG10;
	private static final String DBG11;
	private static final String DBG12;

	static {
		String[] ss=new String[	12];
		int i=0;
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
		ss[i++]=decode(toChars(""));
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
		DBG5=strings[4];
		DBG6=strings[5];
		DBG7=strings[6];
		DBG8=strings[7];
		DBG9=strings[8];
		DBG10=strings[9];
		DBG11=strings[10];
		DBG12=strings[11];
	}

	// First step of string decoding: a single character is XORed on its own.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x79;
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
				key = 55;
				break;
			case 1:
				key = 75;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 76;
				break;
			default:
				key = 121;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
