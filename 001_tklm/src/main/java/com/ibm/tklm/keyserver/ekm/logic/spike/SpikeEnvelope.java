/*
 * Wraps a SpikeMessage2 behind an eight-byte header made of two four-byte values. The
 * package-level constructor builds encoded from a ttl, a time value and the payload's raw bytes.
 * The public constructor copies an incoming buffer into encoded; parse then reads the two header
 * values as signed big-endian integers and hands the buffer from index 8 onward to SpikeMessage2.
 * getEncodedLength works out the size from the payload's own length plus eight and does not read
 * it from encoded.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class SpikeEnvelope {

	/**
	 * The first four header bytes as read by parse; the building constructor leaves this and
	 * secondValue unset.
	 */
	BigInteger firstValue;
	BigInteger secondValue;
	SpikeMessage2 payload = null;
	/**
	 * The whole envelope's bytes; getEncoded returns this array itself.
	 */
	byte[] encoded;
	private KMSDebug debugLogger = KMSDebug.getInstance();
	private static String className = xorToString(xorToChars(""));
   
	
	private static final String [] strings = new String[] {
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars(""))
	};

	/**
	 * constructor
	 * 
	 * @param payload
	 * @param ttl
	 * @throws KLMException
	 */
	SpikeEnvelope(SpikeMessage2 payload, int ttl, int timeData )
			throws KLMException {
		debugLogger.entry(strings[0], className, strings[2]);
		int index = 0;

		// encode ttl
		byte[] ttlBuffer = RequestHandler.intToPaddedBytes(ttl, 4);
		byte[] timeBuffer = RequestHandler.intToPaddedBytes(timeData, 4);
		this.payload = payload;
		encoded = new byte[payload.getLength() + 8]; // 8 bytes for ttl and time
		// data
		// add header and time data
		System.arraycopy(ttlBuffer, 0, encoded, index, ttlBuffer.length);
		index += ttlBuffer.length;
		System.arraycopy(timeBuffer, 0, encoded, index, timeBuffer.length);
		// Index is now 8, where the payload starts; the copy below throws
		// IndexOutOfBoundsException if getRawData holds fewer bytes than getLength reports.
		index += timeBuffer.length;

		// add payload
		System
				.arraycopy(payload.getRawData(), 0, encoded, index, payload
						.getLength());
		this.payload = payload;
		debugLogger.exit(strings[0], className, strings[2]);

	}

	/**
	 * constructor
	 * 
	 * @param buffer
	 * @throws KLMException
	 */
	public SpikeEnvelope(byte[] buffer) throws KLMException {
		debugLogger.entry(strings[0], className, strings[1]);
		// The buffer is copied before parsing, so encoded keeps every byte of buffer, including
		// any bytes past the payload, and later edits to buffer don't reach it.
		encoded = new byte[buffer.length];
		System.arraycopy(buffer, 0, encoded, 0, buffer.length);
		parse(buffer);
		debugLogger.exit(strings[0], className, strings[1]);

	}

	/**
	 * parse byte array
	 * 
	 * @param buffer
	 * @throws KLMException
	 */
	void parse(byte[] buffer) throws KLMException {
		debugLogger.entry(strings[0], className, strings[3]);
		byte[] tempBuffer = new byte[4];
		int index = 0;
		// A buffer shorter than eight bytes throws IndexOutOfBoundsException here, since no length
		// check comes first.
		System.arraycopy(buffer, index, tempBuffer, 0, 4);
		// Signed big-endian: bytes 00 00 00 3C give 60, and a first byte of 0x80 or more gives a
		// negative value.
		firstValue = new BigInteger(tempBuffer);
		index += 4;
		System.arraycopy(buffer, index, tempBuffer, 0, 4);
		secondValue = new BigInteger(tempBuffer);
		
		index += 4;
		// The payload begins right after the eight header bytes of the same buffer.
		payload = new SpikeMessage2(buffer, index);
		debugLogger.exit(strings[0], className, strings[3]);
		
	}

	public byte[] getEncoded() {

		return encoded;
	}

	public SpikeMessage2 getPayload() {

		return payload;

	}

	public BigInteger getFirstValue() {

		return firstValue;
	}

	public BigInteger getSecondValue() {

		return secondValue;
	}
	
	/**
	 * Eight header bytes plus the payload length, so a 40-byte payload gives 48.
	 */
	public int getEncodedLength() {

		return payload.getLength() + 8;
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
		chars[0] ^= 0x1b;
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
				key = 38;
				break;
			case 1:
				key = 73;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 27;
				break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
