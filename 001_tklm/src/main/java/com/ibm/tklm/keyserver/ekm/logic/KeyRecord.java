/*
 * Holds one key record: the reading constructor checks a leading 2, 0 marker and a length field,
 * copies that many bytes into data, and parse splits fixed offsets into unique id, iv, checksum
 * and six single-byte fields. The copying constructor clones another record's bytes, optionally
 * adds one to the four bytes at offset 24, overwrites the flags byte at offset 28, and reparses,
 * so the fields match the new data. parse checks no bounds itself and relies on at least 34 bytes
 * being present.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * A key record: its raw bytes together with the header fields parsed from them.
 */
public class KeyRecord {
	
	/**
	 * Filled from bytes 4 to 11 of the record.
	 */
	byte[] uniqueId = new byte[8];
	/**
	 * Filled from bytes 12 to 23.
	 */
	byte[] iv = new byte[12];
	/**
	 * Filled from bytes 24 to 27, the same bytes the copying constructor can increment.
	 */
	byte[] checksum = new byte[4];
	/**
	 * Bytes 28 to 33 fill flags, algorithm, keyType, keyLength, version and revision in that
	 * order.
	 */
	byte flags;
	byte algorithm;
	byte keyType;
	byte keyLength;
	/**
	 * An exact copy of the record's first lengthValue bytes.
	 */
	byte[] data;
	BigInteger lengthValue;
	byte version, revision;

	private KMSDebug debug = KMSDebug.getInstance();
	private static String debugClassName;
	// Debug texts, stored encoded and decoded once when the class loads
	private static final String[] strings;

	static {
		String[] table = new String[15];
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
		table[13] = decode(prepare(""));
		table[14] = decode(prepare(""));
		strings = table;
		debugClassName = decode(prepare(""));
	}
	
	// Create by reading the input
	public KeyRecord(byte[] obj, int pos) throws KLMException {
		debug.entry(strings[1], debugClassName, strings[8]);
		
		// Fewer than four bytes cannot hold the marker and the length field.
		if (pos < 0 || obj.length - pos < 4) {
			throw new KLMException(2, 1, strings[7]);
		}
		
		if ((obj[pos] != 2) || 
				(obj[pos + 1] != 0)) {
			throw new KLMException(2, 1, strings[7]);
		}
		
		// read 2 bytes for key record length
		byte[] temp = new byte[2];
		temp[0] = obj[pos + 2];
		temp[1] = obj[pos + 3];
		
		// Bytes 2 and 3 are read as a signed big-endian number, so a set top bit gives a negative
		// length.
		this.lengthValue =  new BigInteger(temp);
		// The length field is adjusted by a fixed constant before it is range checked.
		this.lengthValue =  this.lengthValue.add(new BigInteger(""));
		
		// 4 + 8 + 12 + 4 + 6 = 34, the last offset parse reads plus one.
		int headerLength = 4 + uniqueId.length + iv.length
				+ checksum.length + 6;
		// The length must cover every field parse reads and must fit in the bytes after pos, so a
		// negative value is rejected here.
		if (this.lengthValue.compareTo(BigInteger.valueOf(headerLength)) < 0
				|| this.lengthValue.compareTo(
						BigInteger.valueOf(obj.length - pos)) > 0) {
			throw new KLMException(2, 1, strings[7]);
		}
		
		data = new byte[this.lengthValue.intValue()];
		System.arraycopy(obj, pos, data, 0, this.lengthValue.intValue());

		// parse reads from obj at pos, which holds the same bytes just copied into data.
		parse(obj, pos);
		
		debug.exit(strings[1], debugClassName, strings[8]);
}

	public KeyRecord(KeyRecord key, byte flags, boolean increment) 
			throws KLMException {
		debug.entry(strings[1], debugClassName, strings[11]);
		
		byte[] b;
		
		// The BigInteger is shared but cannot change, while data is a fresh array, so the source
		// record is never modified.
		lengthValue = key.getLengthValue();
		data = new byte[key.getLength()];
		System.arraycopy(key.getData(), 0,
						data, 0, key.getLength());

		if (increment) {
			b = new byte[4];
			System.arraycopy(data, 24, b, 0, b.length);
			// Increment the four-byte counter at offset 24
			BigInteger bigInt = new BigInteger(b);
			// The bytes are read as a signed 32-bit value: all 0xFF reads as -1 and becomes 0,
			// while 0x7FFFFFFF plus one wraps to Integer.MIN_VALUE.
			int idx = bigInt.add(BigInteger.ONE).intValue();
			b = RequestHandler.intToPaddedBytes(idx, 4);
			System.arraycopy(b, 0, data, 24, 4);
		}
		
		// The flags byte is replaced whether or not the counter was incremented.
		data[28] = flags;
		// Reparsing from offset 0 refreshes checksum and flags to match the changed data.
		parse(data, 0);
		debug.exit(strings[1], debugClassName, strings[11]);

	}

	// Parse
	void parse(byte[] obj, int pos) {
		debug.entry(strings[1], debugClassName, strings[0]);
		
		// Skips the two marker bytes and the two length bytes.
		pos += 4;
		System.arraycopy(obj, pos, uniqueId, 0, uniqueId.length);
		pos += uniqueId.length;
		System.arraycopy(obj, pos, iv, 0, iv.length);
		pos += iv.length;
		System.arraycopy(obj, pos, checksum, 0, checksum.length);
		pos += checksum.length;
		flags = obj[pos++];
		algorithm = obj[pos++];
		keyType = obj[pos++];
		keyLength = obj[pos++];

		version = obj[pos++];
		revision = obj[pos++];

		debug.exit(strings[1], debugClassName, strings[0]);

	}

	public int getLength() {
		debug.entry(strings[1], debugClassName, strings[12]);
		
		debug.exit(strings[1], debugClassName, strings[12]);

		return lengthValue.intValue();
	}

	public BigInteger getLengthValue() {
		debug.entry(strings[1], debugClassName, strings[9]);
		
		debug.exit(strings[1], debugClassName, strings[9]);

		return lengthValue;
	}

	public byte[] getUniqueId() {
		debug.entry(strings[1], debugClassName, strings[2]);
		
		debug.exit(strings[1], debugClassName, strings[2]);

		return uniqueId;
	}

	public byte[] getIv() {
		debug.entry(strings[1], debugClassName, strings[14]);
		
		debug.exit(strings[1], debugClassName, strings[14]);

		return iv;
	}

	// the device's serial number is carried in the iv field
	public byte[] getSerial() {
		return getIv();
	}

	// the device's world wide name is carried in the unique id field
	public byte[] getWwn() {
		return getUniqueId();
	}

	public String getSummary() {
		// A hex rendering of every byte in data.
		return com.ibm.tklm.common.util.TKLMUtil.byteArrayToHexString(data);
	}

	public byte[] getChecksum() {
		debug.entry(strings[1], debugClassName, strings[4]);
		
		debug.exit(strings[1], debugClassName, strings[4]);

		return checksum;
	}

	public byte getFlags() {
		debug.entry(strings[1], debugClassName, strings[10]);
		
		debug.exit(strings[1], debugClassName, strings[10]);

		return flags;
	}

	public byte getAlgorithm() {
		debug.entry(strings[1], debugClassName, strings[3]);
		
		debug.exit(strings[1], debugClassName, strings[3]);

		return algorithm;
	}

	public byte getKeyType() {
		debug.entry(strings[1], debugClassName, strings[5]);
		
		debug.exit(strings[1], debugClassName, strings[5]);

		return keyType;
	}

	public byte getKeyLength() {
		debug.entry(strings[1], debugClassName, strings[6]);
		
		debug.exit(strings[1], debugClassName, strings[6]);

		return keyLength;
	}

	/**
	 * Returns the internal array itself, so changes the caller makes show in this record and in
	 * getSummary.
	 */
	public byte[] getData() {
		debug.entry(strings[1], debugClassName, strings[13]);
		
		debug.exit(strings[1], debugClassName, strings[13]);

		return data;
	}
	public byte getVersion() {
	      return version;
	}
	public byte getRevision() {
	      return revision;
	}

	// First step of decoding: a single character gets its own mask
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		// Strings of two or more characters are returned unchanged, and a single character is
		// xored with 0xd.
		chars[0] ^= 0xd;
		return chars;
	}

	// Second step of decoding: xor each character with a repeating key
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int mask;
			// The masks 83, 94, 36, 54, 13 repeat every five characters: index 6 gives 6 % 5 = 1,
			// so the mask is 94.
			switch (index % 5) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 36;
					break;
				case 3:
					mask = 54;
					break;
				default:
					mask = 13;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
