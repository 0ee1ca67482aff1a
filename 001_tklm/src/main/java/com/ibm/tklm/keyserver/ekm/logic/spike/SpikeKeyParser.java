/*
 * Parses a SPIKE key message held in a byte array, moving one offset through fixed fields and
 * nested records. The order is: an envelope, a 0x20 0x20 marker, a two-byte magic value and two
 * skipped bytes, then a two-byte length for the key block. After the key block come an eight-byte
 * salt, the certificate block, an optional tagged block that is skipped, and a signature. The
 * message is rejected with KLMException if the marker is missing or the signature fails to verify.
 * Parsed parts are kept in fields for package-level getters.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;

import java.math.BigInteger;

public class SpikeKeyParser {
	SpikeEnvelope reader;
	SecureRecord keyBlock;
	SpikeMessage certificateBlock;
	byte [] salt;
	/**
	 * Private copy of the input taken before parsing, so later changes to the caller's array do
	 * not show through getRawData.
	 */
	byte []rawData;
	BigInteger modulus;
	BigInteger exponent;
	SpikeMessage2 header = null;

	private KMSDebug debug = KMSDebug.getInstance();
	private static String logTag;
	private static final String[] strings;

	// Unmasks the text constants used for tracing
	static {
		String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			strings[n] = unmask(prepare(masked[n]));
		}
		logTag = unmask(prepare(""));
	}
	
	SpikeKeyParser(byte [] data, CryptoHelper helper, ProtocolSession session) throws KLMException {
		debug.entry(strings[5], logTag, strings[17]);
		rawData = new byte[data.length];
		System.arraycopy(data,0,rawData,0,data.length);
		this.parse(data, helper, session);
		debug.exit(strings[5], logTag, strings[17]);
	}
	
	void parse(byte [] data, CryptoHelper helper, ProtocolSession session) throws KLMException {
		debug.entry(strings[5], logTag, strings[4]);
		reader = new SpikeEnvelope(data);
		header = reader.getPayload();
		// Fields after the envelope start at its encoded length; if that is 10, the marker must be
		// at bytes 10 and 11.
		int offset = reader.getEncodedLength();
		debug.trace(strings[5], logTag, strings[4], strings[3] + offset);
		
		/* Verify header
		 */
		
		if (data[offset] != 0x20 || data[offset + 1] != 0x20) {
			debug.trace(strings[5], logTag, strings[4], strings[2]);
			throw new KLMException(2, 1, strings[1], new Object[] {strings[0]});		
		}
		
		// Continuing the example, the magic value is at bytes 12–13, and the next step jumps past
		// it and two more bytes to offset 16.
		offset += 2;
		byte [] magicNumber = new byte[2];
		System.arraycopy(data, offset, magicNumber, 0, 2);
		new BigInteger(magicNumber);
		offset += (2 + 2);
		byte [] headerLengthBuffer = new byte[2];
		System.arraycopy(data, offset, headerLengthBuffer, 0, 2);
		// BigInteger reads the two bytes as signed big-endian: 0x00 0x40 gives 64, but 0x80 0x00
		// gives -32768.
		BigInteger headerLength = new BigInteger(headerLengthBuffer);
		offset += 2;

		debug.trace(strings[16], logTag, strings[4], strings[15] + offset);
		debug.trace(strings[16], logTag, strings[4], strings[14] + headerLength.intValue());

		// A key-block length of 64 at offset 18 covers bytes 18–81, so the salt below starts at
		// 82.
		keyBlock = new SecureRecord(data, offset, headerLength.intValue());
		offset += headerLength.intValue();
	
		/* Parse, salt
		 */
		debug.trace(strings[16], logTag, strings[4], strings[13] + offset);
		salt = new byte[8];
		System.arraycopy(data, offset, salt, 0, 8);
		offset += 8;
		
		/* Parse client mutual authentication certs
		 */
		debug.trace(strings[16], logTag, strings[4], strings[12] + offset);
		// The certificate block reports its own total length, which moves the offset to the next
		// element.
		certificateBlock = new SpikeMessage(data, offset, helper, session);
		offset += certificateBlock.getTotalLength();
		
		SpikeMessage3 signature = null;
		// A 0x30 0x10 tag marks an optional block with a two-byte length; its content is skipped,
		// not parsed.
		if (data[offset] == 0x30 && data[offset + 1] == 0x10) {
			debug.trace(strings[5], logTag, strings[4], strings[11]);
			offset += 2;
			byte [] rawLen = new byte[2];
			System.arraycopy(data, offset, rawLen, 0, 2);
			offset += 2;
			BigInteger len = new BigInteger(rawLen);
			debug.trace(strings[5], logTag, strings[4], strings[10] + len.intValue());						
			offset += len.intValue();						
			signature = new SpikeMessage3(data, offset);
		} else {
			signature = new SpikeMessage3(data, offset);
		}
		
		// The signature check gets the whole buffer, offset 8, the envelope's second value and
		// flag B from the payload; a false result rejects the message.
		if (!signature.verify(data, 8, reader.getSecondValue().intValue(), helper, reader.payload.getFlagB())) {
			debug.trace(strings[5], logTag, strings[4], strings[9] + reader.payload.getFlagB());						
			debug.trace(strings[5], logTag, strings[4], strings[8]);						
			throw new KLMException(2, 2, SpikeResources.getBundle().getString(strings[7]));		
		}
		debug.exit(strings[5], logTag, strings[6]);						
		debug.exit(strings[5], logTag, strings[4]);						
	}
	
	SpikeEnvelope getReader() {
		return reader;
	}
	
	BigInteger getModulus() {
		return modulus;
	}
	
	BigInteger getExponent() {
		return exponent;
	}
	
	SecureRecord getKeyBlock() {
		return keyBlock;
	}
	
	SpikeMessage getCertificateBlock() {
		return certificateBlock;
	}
	
	byte [] getSalt() {
		return salt;
	}
	
	byte [] getRawData() {
		return rawData;
	}

	/**
	 * Adds eight to the payload length reported by the envelope.
	 */
	int getHeaderLength() {
		return 8
		+ header.getLength();
	}

	// Single-character values carry one extra mask
	private static char[] prepare(String masked) {
		char[] chars = masked.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 3;
		}
		return chars;
	}

	/**
	 * Same position-keyed XOR scheme as above, with different keys; index 3 uses 89.
	 */
	private static String unmask(char[] chars) {
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 66;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 44;
					break;
				case 3:
					mask = 89;
					break;
				default:
					mask = 3;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}
}
