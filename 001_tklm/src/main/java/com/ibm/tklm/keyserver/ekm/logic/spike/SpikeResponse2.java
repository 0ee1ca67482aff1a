/*
 * Checks and decodes a response block that begins with 0x0D 0x01 and a two-byte payload length.
 * The constructor copies the length plus four bytes into rawBytes. It stops there for an empty
 * payload, calls parseFields for a payload of exactly 40 bytes, and throws KLMException for any
 * other length or header. parseFields reads kind and code, three single-bit flags from one byte
 * and a 32-byte text field; decodeText then turns that field into text, with flag4 choosing the
 * charset order.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class SpikeResponse2 {

	byte[] rawBytes;
	/**
	 * Payload length plus the four header bytes, for example 44 for a 40-byte payload.
	 */
	BigInteger totalLength;
	BigInteger payloadLength;
	byte kind;
	byte code;
	byte flag4;
	byte flag5;
	byte flag6;
	byte trailer;
	/**
	 * A fixed 32-byte holder that parseFields fills in place.
	 */
	byte[] textBytes = new byte[32];
	String text;

	private KMSDebug debugLogger = KMSDebug.getInstance();
	private static String className = xorToString(xorToChars(""));
	private static final String[] strings = new String[] {
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")),
			xorToString(xorToChars("")), xorToString(xorToChars("")) };

	SpikeResponse2(byte[] buffer, int offset) throws KLMException {
		debugLogger.entry(strings[9], className, strings[8]);
		// The header and length reads reach offset + 3 before any bounds check, so a shorter tail
		// throws ArrayIndexOutOfBoundsException.
		if (buffer[offset] == 13 && buffer[offset + 1] == 1) {
			byte[] payloadLengthArray = new byte[2];
			payloadLengthArray[0] = buffer[offset + 2];
			payloadLengthArray[1] = buffer[offset + 3];
			// Signed big-endian: 0x00 0x28 gives 40, and a first byte of 0x80 or more gives a
			// negative length that the next check rejects.
			payloadLength = new BigInteger(payloadLengthArray);
			totalLength = new BigInteger((payloadLength.intValue() + 4) + "");
			debugLogger.trace(strings[9], className, strings[3],
					strings[2] + payloadLength);
			// Rejects a negative length or a block that runs past the buffer end; at offset 0 a
			// 40-byte payload needs 44 bytes.
			if (payloadLength.signum() < 0
					|| totalLength.intValue() > buffer.length - offset) {
				debugLogger.exit(strings[9], className, strings[3],
						strings[1]);
				throw new KLMException(2, 14, Messages.getInstance()
						.getString(strings[0]));
			}
			rawBytes = new byte[totalLength.intValue()];
			System.arraycopy(buffer, offset, rawBytes, 0, totalLength.intValue());

			// An empty payload is accepted: rawBytes and both lengths are set, but kind, code, the
			// flags and text keep their default values.
			if (payloadLength.intValue() == 0) {
				return;
			} else if (payloadLength.intValue() == 40) {
				// parseFields starts again at offset and checks the header a second time, so it
				// reads from the block's first byte.
				parseFields(buffer, offset);
			} else {
				debugLogger.exit(strings[9], className, strings[3],
						strings[1]);
				throw new KLMException(2, 14, Messages.getInstance()
						.getString(strings[0]));

			}
		} else {
			debugLogger.exit(strings[9], className, strings[7],
					strings[6] + buffer[offset] + buffer[offset + 1]);
			throw new KLMException(2, 1, strings[5],
					new Object[] { strings[4] });
		}
		debugLogger.exit(strings[9], className, strings[8]);
	}

	void parseFields(byte[] buffer, int offset) throws KLMException {
		debugLogger.entry(strings[9], className, strings[12]);
		int index = offset;
		byte[] header = new byte[2];

		header[0] = buffer[index++];
		header[1] = buffer[index++];

		// The non-short-circuit OR evaluates both comparisons, and a mismatch in either byte
		// throws.
		if ((header[0] != 0x0d) | (header[1] != 0x01)) {
			debugLogger.exit(strings[9], className,
					strings[11], strings[10] + header[0] + " " + header[1]);
			throw new KLMException(2, 1, strings[5],
					new Object[] { strings[4] });
		}

		// The length bytes are read only to move past them, since the constructor has already
		// checked them.
		byte[] requestLength = new byte[2];

		requestLength[0] = buffer[index++];
		requestLength[1] = buffer[index++];

		kind = buffer[index++];
		code = buffer[index++];
		// Skipping five bytes puts the flag byte at block offset 11 and the text at 12 to 43, the
		// last byte of the 44-byte block.
		index += 5;

		// Bits 6, 5 and 4 of the flag byte each become 0 or 1; for example, 0x50 gives flag6 1,
		// flag5 0 and flag4 1.
		flag6 = (byte) ((buffer[index] >> 6) & 1);
		flag5 = (byte) ((buffer[index] >> 5) & 1);
		flag4 = (byte) ((buffer[index] >> 4) & 1);
		index++;

		System.arraycopy(buffer, index, textBytes, 0, textBytes.length);
		// This has to run after the flags are set, because flag4 chooses the decoding path.
		decodeText();

		debugLogger.exit(strings[9], className, strings[12]);

	}

	/**
	 * If every byte is zero, text gets a fixed string without decoding. Otherwise a flag4 of 1
	 * tries one named charset, then a second, then the platform default, while any other flag4
	 * value tries the second charset and then the default.
	 */
	private void decodeText() {
		boolean isEmpty = false;

		if (textBytes != null) {
			isEmpty = true;
			for (int i = 0; i < textBytes.length; i++) {
				if (textBytes[i] != 0) {
					isEmpty = false;
					break;
				}
			}

			// all-zero bytes mean an empty text, no decoding needed
			if (isEmpty) {
				text = strings[17];
				return;
			}

			if (flag4 == 1) {
				debugLogger.trace(strings[9], className,
						strings[16], strings[15]);
				// A failing charset, such as an unsupported name, is caught so decoding falls
				// through to the next option and does not fail the parse; only the first failure
				// is logged.
				try {
					text = new String(textBytes, strings[14]);
				} catch (Exception ex) {
					debugLogger.trace(strings[9], className,
							strings[16], ex);
					try {
						text = new String(textBytes, strings[13]);
					} catch (Exception e) {
						// new String(byte[]) uses the platform default charset, which is the last
						// fallback.
						text = new String(textBytes);
					}
				}
			} else {
				try {
					text = new String(textBytes, strings[13]);
				} catch (Exception ex) {
					text = new String(textBytes);
				}
			}
		}
	}

	/**
	 * The block's size on the wire, used to step past it.
	 */
	int getTotalLength() {
		return totalLength.intValue();
	}

	/**
	 * Returns the stored array itself, so a caller's edits change this object's bytes.
	 */
	byte[] getRawBytes() {
		return rawBytes;
	}

	byte getKind() {
		return kind;
	}

	byte getCode() {
		return code;
	}

	/**
	 * @return the flag4
	 */
	public byte getFlag4() {
		return flag4;
	}

	/**
	 * @param flag4
	 *            the flag4 to set
	 */
	public void setFlag4(byte flag4) {
		// Changing flag4 after construction does not decode text again.
		this.flag4 = flag4;
	}

	/**
	 * @return the flag5
	 */
	public byte getFlag5() {
		return flag5;
	}

	/**
	 * @param flag5
	 *            the flag5 to set
	 */
	public void setFlag5(byte flag5) {
		this.flag5 = flag5;
	}

	/**
	 * @return the flag6
	 */
	public byte getFlag6() {
		return flag6;
	}

	/**
	 * @param flag6
	 *            the flag6 to set
	 */
	public void setFlag6(byte flag6) {
		this.flag6 = flag6;
	}

	byte getTrailer() {
		return trailer;
	}

	byte[] getTextBytes() {
		return textBytes;
	}

	String getText() {
		return text;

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
		chars[0] ^= 0x58;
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
				key = 11;
				break;
			case 1:
				key = 23;
				break;
			case 2:
				key = 49;
				break;
			case 3:
				key = 83;
				break;
			default:
				key = 88;
				break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
