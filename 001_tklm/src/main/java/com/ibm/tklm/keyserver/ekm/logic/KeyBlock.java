/*
 * Builds and reads a key block laid out as the header bytes 24 and 0, a two-byte attribute length,
 * that many bytes of EkmBlock attributes, two bytes that are left zero when built and skipped when
 * read, a two-byte entry count, and then the WrappedKeyBlob entries back to back. One constructor
 * encodes parallel uri, key and iv arrays into encoded. The other parses a byte array at an offset
 * and keeps a copy of exactly the bytes it consumed. Both leave size equal to encoded.length.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class KeyBlock {
	/**
	 * Must hold 24 then 0; parse rejects any other pair.
	 */
	byte[] header = new byte[2];
	BigInteger prefixLength;
	EkmBlock attributes = null;
	BigInteger count;
	WrappedKeyBlob[] entries = null;
	BigInteger size;
	byte[] encoded;

	private KMSDebug debug = KMSDebug.getInstance();
	private static String debugClassName;
	// Debug texts, stored encoded and decoded once when the class loads
	private static final String[] strings;

	static {
		String[] table = new String[13];
		table[0] = decode(prepare(""));
		table[1] = decode(prepare(""));
		table[2] = decode(prepare(""));
		table[3] = decode(prepare(""));
		table[4] = decode(prepare(""));
		table[5] = decode(prepare(""));
		table[6] = decode(prepare(""));
		table[7] = decode(prepare(""));
		table[8] = decode(prepare(""));
		table[9] = decode(prepare(""));
		table[10] = decode(prepare(""));
		table[11] = decode(prepare(""));
		table[12] = decode(prepare(""));
		strings = table;
		debugClassName = decode(prepare(""));
	}
	
	/**
	 * Precondition: uri, key and iv must each have at least count elements, because entry i reads
	 * index i of all three, and every entry gets the same algorithm.
	 */
	KeyBlock(String[] uri, byte[][] key, byte[][] iv, byte[] attrs, int algorithm)
			throws KLMException {
		debug.entry(strings[2], debugClassName, strings[8]);
				
		int i;
		int len = 0;
	
		header[0] = 24;
		header[1] = 0;
		
		if (uri == null && key == null && iv == null) {
			count = BigInteger.ZERO;
		} else if (attrs != null && attrs.length == 1) {
			count = new BigInteger("");
		} else {
			count = new BigInteger("");
		}
		entries = new WrappedKeyBlob[
					count.intValue()];
		attributes = new EkmBlock(attrs, null,
				(byte) 0,
				(byte) 0,
				(byte) 0,
				(byte) 0,
				(byte) 0);
		// The prefix length is whatever length the EkmBlock reports for its own encoding, so it
		// can be zero.
		prefixLength = new BigInteger((new Integer(attributes.
				getEncodedLength())).toString());
		debug.trace(strings[2], debugClassName, strings[9],
				strings[7] + prefixLength);
		
		for (i = 0; i < count.intValue(); i++) {
			entries[i] = new WrappedKeyBlob(uri[i], key[i], iv[i], algorithm);
			len += entries[i].getLength();
		}

		// Example: a prefix of 10 and entries of 30 and 40 bytes give 70 + 4 + 10 + 4 = 88, which
		// is 2 header + 2 length + 10 attributes + 2 skipped + 2 count + 70 entries.
		size = new BigInteger((new Integer(len + 4 + 
				prefixLength.intValue() + 4)).toString());
		
		encoded = new byte[size.intValue()];
		int pos = 0;
		encoded[pos] = header[0];
		pos++;
		encoded[pos] = header[1];
		pos++;
		// The prefix length goes into bytes 2 and 3, as produced by
		// RequestHandler.intToPaddedBytes with width 2.
		System.arraycopy(RequestHandler.intToPaddedBytes(
				prefixLength.intValue(), 2), 0,
				encoded, pos, 2);
		pos += 2;
		// A zero-length prefix writes no attribute bytes, so the skipped bytes follow the length
		// directly.
		if (prefixLength.intValue() != 0) {
			System.arraycopy(attributes.getEncoded(), 0, encoded, pos,
					prefixLength.intValue());
			pos += prefixLength.intValue();
		}
		// Two bytes are left before the entry count
		pos += 2;
		System.arraycopy(RequestHandler.intToPaddedBytes(count.intValue(),
				2), 0, encoded, pos, 2);
		pos += 2;
		// Entries are copied in order, and their lengths add up to len, so pos ends exactly at
		// size.
		for (i = 0; i < count.intValue(); i++) {
			System.arraycopy(entries[i].getBytes(), 0, encoded, pos, 
					entries[i].getLength());
			pos += entries[i].getLength();

		}
		
				
		debug.exit(strings[2], debugClassName, strings[8]);
	}
	
	KeyBlock(byte[] obj, int pos) throws KLMException {
		debug.entry(strings[2], debugClassName, strings[4]);

		parse(obj, pos);

		debug.exit(strings[2], debugClassName, strings[4]);
	}

	// Parse
	void parse(byte[] obj, int pos) throws KLMException {
		debug.entry(strings[2], debugClassName, strings[3]);

		int i, val;
		byte[] b;
		val = pos;
		// At least the header and the length field must fit after pos.
		checkBounds(pos >= 0 && obj.length - pos >= 4);
		System.arraycopy(obj, val, header, 0, 2);
		val += 2;
	
		if (header[0] != 24
				|| header[1] != 0) {
			if (debug.isOn(strings[2])) {
				debug.trace(strings[2], debugClassName,
						strings[3],
						strings[1] + pos);
				debug.trace(strings[2], debugClassName,
						strings[3], header);
				debug.exit(strings[2], debugClassName,
						strings[3], strings[0]);
			}
			// A wrong header raises the same KLMException that checkBounds uses, whether or not
			// tracing is on.
			throw new KLMException(2, 1, strings[0]);
		}
		b = new byte[2];
		b[0] = obj[val];
		val += 1;
		b[1] = obj[val];
		val += 1;
		// The two bytes are read as a signed big-endian number: 0x00 0x1E gives 30, and a set top
		// bit gives a negative value that the next check rejects.
		prefixLength = new BigInteger(b);
		checkBounds(prefixLength.signum() >= 0
				&& prefixLength.intValue() <= obj.length - val);
		// Parse the attr value
		if (prefixLength.intValue() > 0) {
			// When the length is zero this is skipped, so after parsing through the constructor
			// attributes stays null.
			attributes = new EkmBlock(obj, val, prefixLength.intValue());
			val += prefixLength.intValue();
		}
		
		// Skip the two bytes before the entry count
		checkBounds(obj.length - val >= 4);
		val += 2;
		b = new byte[2];
		b[0] = obj[val];
		val += 1;
		b[1] = obj[val];
		val += 1;

		// The count is read the same signed way and may not exceed the bytes that remain.
		count = new BigInteger(b);
		checkBounds(count.signum() >= 0
				&& count.intValue() <= obj.length - val);
		
		entries = new WrappedKeyBlob[count.intValue()];
		for (i = 0; i < entries.length; i++) {
			// Each entry must start inside the array, and WrappedKeyBlob tells how many bytes it
			// consumed.
			checkBounds(val >= 0 && val < obj.length);
			entries[i] = new WrappedKeyBlob(obj, val);
			val += entries[i].getLength();
		}
		checkBounds(val >= pos && val <= obj.length);
		
		// Size is the number of bytes consumed: with pos 5 and val ending at 93, size is 88.
		size = new BigInteger((new Integer(val - pos)).toString());
		encoded = new byte[size.intValue()];
		System.arraycopy(obj, pos, encoded, 0, size.intValue());


		debug.exit(strings[2], debugClassName, strings[3]);
	}
	
	EkmBlock getAttributes() {
		debug.entry(strings[2], debugClassName, strings[5]);

		debug.exit(strings[2], debugClassName, strings[5]);
	
		return attributes;
	}
	
	int getPrefixLength() {
		debug.entry(strings[2], debugClassName, strings[11]);

		debug.exit(strings[2], debugClassName, strings[11]);
	
		return prefixLength.intValue();
	}
	
	WrappedKeyBlob[] getEntries() {
		debug.entry(strings[2], debugClassName, strings[6]);

		debug.exit(strings[2], debugClassName, strings[6]);
	
		return entries;
	}
	
	int getSize() {
		debug.entry(strings[2], debugClassName, strings[12]);

		debug.exit(strings[2], debugClassName, strings[12]);
	
		return size.intValue();
	}
	byte[] getEncoded() {
		debug.entry(strings[2], debugClassName, strings[10]);

		debug.exit(strings[2], debugClassName, strings[10]);
	
		return encoded;
	}

	/**
	 * Every failed range check becomes the same KLMException, so callers cannot tell which field
	 * was out of range.
	 */
	private static void checkBounds(boolean inRange) throws KLMException {
		if (!inRange) {
			throw new KLMException(2, 1, strings[0]);
		}
	}

	// First step of decoding: a single character gets its own mask
	private static char[] prepare(String s) {
		// Strings of two or more characters are returned unchanged, and a single character is
		// xored with 4.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 4;
		return chars;
	}

	// Second step of decoding: xor each character with a repeating key
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int mask;
			// The mask repeats every five characters: index 7 gives 7 % 5 = 2, so the mask is 91.
			switch (index % 5) {
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 12;
					break;
				case 2:
					mask = 91;
					break;
				case 3:
					mask = 31;
					break;
				default:
					mask = 4;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		// Interning returns one shared instance for equal texts.
		return new String(chars).intern();
	}

	/**
	 * Returns the attribute block itself, which is null after parsing a block with a zero prefix
	 * length.
	 */
	EkmBlock getKeyIdentifier() {
		return getAttributes();
	}
}
