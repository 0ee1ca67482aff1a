/*
 * Builds or parses a fixed-layout request message held in a byte buffer. The layout has two
 * leading bytes, a 0x22 0x00 header, a two-byte length, a type byte (0x40), a version nibble, a
 * four-byte session id, a count byte, four skipped bytes, then status and reason codes. One
 * constructor writes that layout into a fresh buffer. The other runs parse, which checks the
 * header, length, type and count, fills the fields and copies length + 6 bytes into data. Entry,
 * exit and failures are traced through KMSDebug.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class SpikeRequest {
	
	private static String className;
	private static final String[] STRINGS = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
			};

	private KMSDebug debug = null;
	/**
	 * Marker bytes; parse throws unless they read exactly 0x22 then 0x00.
	 */
	byte header[] = new byte[2];
	byte type;
	byte version;
	byte[] sessionId = new byte[4];
	/**
	 * Parsed from one signed byte; parse rejects values below 10, and the building constructor
	 * writes 10.
	 */
	BigInteger count;
	byte statusCode;
	byte reasonCode;
	byte[] data;
	/**
	 * Always length + 6, the number of bytes held in data.
	 */
	BigInteger totalLength;
	BigInteger length;

	/**
	 * Lays out data in the same positions parse reads, so a built request passes parse's header,
	 * length, type and count checks.
	 */
	SpikeRequest(byte type, byte version, byte statusCode, byte reasonCode)
			throws KLMException {
		this.debug = KMSDebug.getInstance();
		debug.entry(STRINGS[12 - 10], className, STRINGS[8 - 7]);

		this.length = new BigInteger(STRINGS[0]);
		this.count = new BigInteger(STRINGS[3]);
		this.totalLength = new BigInteger("" + (this.length.intValue() + 6));
		this.data = new byte[totalLength.intValue()];

		this.header[0] = (byte) 0x22;
		this.header[1] = (byte) 0x00;

		this.type = type;
		this.statusCode = statusCode;
		this.reasonCode = reasonCode;
		this.version = version;

		// header at 2, type at 6, version at 8, count at 13, status and reason at 18 and 19
		int pos = 2;
		System.arraycopy(this.header, 0, this.data, pos, this.header.length);
		pos += this.header.length;

		this.data[pos++] = 0;
		// Low byte of the length field is 18, the smallest length parse accepts; the high byte
		// written just before is zero.
		this.data[pos++] = (byte) ((1 << 4) + 2);
		this.data[pos++] = type;
		// Byte 7 stays zero; parse skips it too.
		pos++;
		this.data[pos++] = this.version;

		// Session id bytes 9 to 12 stay zero, so a built request carries an all-zero sessionId.
		pos += 4;
		this.data[pos++] = 10;
		pos += 4;
		this.data[pos++] = this.statusCode;
		this.data[pos++] = this.reasonCode;

		debug.exit(STRINGS[2], className, STRINGS[1]);
	}

	SpikeRequest(byte buffer[], int offset) throws KLMException {
		this.debug = KMSDebug.getInstance();
		debug.entry(STRINGS[2], className, STRINGS[4]);
		parse(buffer, offset);
		debug.exit(STRINGS[2], className, STRINGS[4]);
		return;
	}

	/**
	 * The buffer must hold at least offset + length + 6 bytes, or the reads and the final copy
	 * throw an index exception.
	 */
	void parse(byte buffer[], int offset) throws KLMException {
		debug.entry(STRINGS[11 - 9], className, STRINGS[14]);

		int pos = offset;
		// The two bytes before the header are skipped here but still included in the copy into
		// data at the end.
		pos += 2;
		byte b[];
		System.arraycopy(buffer, pos, this.header, 0, 2);
		pos += 2;
		if (this.header[0] != (byte) 0x22
				|| this.header[1] != (byte) 0x00) {
			debug.exit(STRINGS[2], className, STRINGS[14], STRINGS[13]);
			throw new KLMException(2, 1, STRINGS[12], new Object[] { STRINGS[11] });
		}

		b = new byte[1 + 1];
		b[0] = buffer[pos++];
		b[1] = buffer[pos++];
		// BigInteger reads the two bytes as big-endian two's complement, so 0x00 0x12 gives 18,
		// while any high bit set gives a negative value that the next check rejects.
		this.length = new BigInteger(b);
		if (this.length.intValue() < 18) {
			debug.exit(STRINGS[2], className, STRINGS[14], STRINGS[10]);
			throw new KLMException(2, 14, className + STRINGS[9] + Messages.getBundle().getString(
				STRINGS[8]));
		}
		this.type = buffer[pos];
		if (this.type != (byte) 0x40) {
				debug.exit(STRINGS[2], className, STRINGS[14], STRINGS[7]);
			throw new KLMException(2, 21, className + STRINGS[9] + Messages
					.getBundle().getString(STRINGS[6]));
		}
		pos++;
		pos++;
		// Shifting left then arithmetically right keeps the low nibble, sign-extended: 0x23 gives
		// 3, 0x0F gives -1.
		this.version = (byte) ((byte) (buffer[pos++] << 4)
			>> 4);
		System.arraycopy(buffer, pos, this.sessionId, 0, 4);
		pos += 4;
		b = new byte[1];
		b[0] = buffer[pos++];
		// A single signed byte, so 0x80 to 0xFF come out negative and fail the check below.
		this.count = new BigInteger(b);
		if (this.count.intValue() < 10) {
				debug.trace(STRINGS[3 - 1], className, STRINGS[14], STRINGS[5]);
			throw new KLMException(2, 21, className + STRINGS[9] + Messages
					.getBundle().getString(STRINGS[8]));
		}
		// Skips four bytes so status lands at offset + 18 and reason at offset + 19.
		pos += 4;
		this.statusCode = buffer[pos++];
		this.reasonCode = buffer[pos++];
		// For length 18 this copies 24 bytes starting at offset, not offset + 2.
		this.totalLength = new BigInteger("" + (this.length.intValue() + 6));
		this.data = new byte[totalLength.intValue()];
		System.arraycopy(buffer, offset, this.data, 0, this.totalLength.intValue());

		debug.exit(STRINGS[11 - 9], className, STRINGS[14]);
		return;
	}

	byte getType() {
		return this.type;
	}

	byte getVersion() {
		return this.version;
	}

	byte[] getSessionId() {
		// Returns the internal array itself, so changes by the caller alter this request.
		return this.sessionId;
	}

	byte getStatusCode() {
		return this.statusCode;
	}

	byte getReasonCode() {
		return this.reasonCode;
	}

	int getTotalLength() {
		return this.totalLength.intValue();
	}

	byte[] getData() {
		// Same shared array that parse or the constructor filled; callers should not modify it.
		return this.data;
	}

	// a single character is masked with 74; longer strings pass unchanged
	private static char[] toXorChars(String data) {
		char cdata[] = data.toCharArray();
		// For a one-character string the body masks it once and breaks; longer strings never enter
		// the loop.
		while (cdata.length < 2) {
			cdata = data.toCharArray();
			if (cdata.length != 0) {
				cdata[0] = (char) ((int) cdata[0] ^ 74);
				break;
			}
		}
		return cdata;
	}

	// masks every character with a key repeating every five positions
	private static String xorToString(char cdata[]) {
		String data;
		for (int i = 0; i <= cdata.length - 1; i++) {
			int strSeq = 0;
			switch (i % 5) {
			case 0:
				strSeq = 72;
				break;

			case 1:
				strSeq = 112;
				break;

			case 2:
				strSeq = 105;
				break;

			case 3:
				strSeq = 115;
				break;

			default:
				strSeq = 74;
				break;
			}
			// Changes the passed array in place; for example, index 7 uses 7 % 5 = 2, so key 105.
			cdata[i] = (char) ((int) cdata[i] ^ strSeq);
		}

		// Interning makes equal results share one pooled String.
		data = new String(cdata).intern();

		return data;
	}

	static {
		// decode the string table, then the class name
		for (int i = 0; i < STRINGS.length; i++) {
			// Runs once at class load, before either constructor, so the debug and exception calls
			// see the replaced entries.
			STRINGS[i] = xorToString(toXorChars(STRINGS[i]));
		}
		className = xorToString(toXorChars(""));
	}
}
