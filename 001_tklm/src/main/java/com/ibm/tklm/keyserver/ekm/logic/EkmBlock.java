/*
 * Builds and parses a binary block made of a flag byte, a message-type byte, two reserved bytes, a
 * header tag with a length-prefixed nonce, and an optional key tag with a length-prefixed digest.
 * The field-taking constructor assembles these bytes into encoded, while the byte-range
 * constructor hands the range to parse, which fills the same fields and keeps a copy of the range
 * as encoded. checkBounds guards every multi-byte read during parsing, and the getters expose the
 * fields with entry and exit tracing.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

class EkmBlock  {

	private KMSDebug logger = KMSDebug.getInstance();
	private static String logClass = decode(toChars(""));
	/**
	 * Trace and exception text is looked up by position; every logger call passes entry 1 first,
	 * and the others name the method or the failure.
	 */
	private static final String[] s = {
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars("")),
		      decode(toChars(""))
	 };
	 /**
	  * Each flag holds a single bit, 0 or 1, matching one of the top four bits of the block's
	  * first byte.
	  */
	 byte flagHigh, flagMid, flagLow , flagExtra, messageType;
	 byte[] headerTag = new byte[2];
	 BigInteger nonceLength;
	 byte[] nonce;
	 byte[] keyTag = new byte[2];
	 BigInteger digestLength;
	 byte[] digest;
	 byte[] encoded;
	 BigInteger encodedLength;

	
	EkmBlock(byte[] theValue, int offset, int length) throws KLMException {
		logger.entry(s[1], logClass, s[6]);
		parse(theValue, offset, length);
		logger.exit(s[1], logClass, s[6]);
		return;
	}
	
	/**
	 * A null nonce or digest is allowed and is written as a zero length, so the nonce and digest
	 * sections are both optional.
	 */
	EkmBlock(byte[] nonce, byte[] digest, byte flagHigh, byte flagMid, byte flagLow, byte flagExtra, byte messageType) throws KLMException {
		logger.entry(s[1], logClass, s[8]);
		
		if (nonce != null) {
			// Only a 12-byte nonce and a 16-byte digest are accepted, because the length bytes
			// written below are the constants 12 and 16.
			if (nonce.length != 12) {
				logger.exit(s[1], logClass, s[8], s[11] + 
						nonce.length);
				throw new KLMException(2, 3, s[10]); 
			}
		}
		if (digest != null) {
			if (digest.length != 16) {
				logger.exit(s[1], logClass, s[8], s[9]);
				throw new KLMException(2, 4, s[9]); 	 
			}
		}
		this.nonce = nonce;
		this.digest = digest;
		this.flagHigh = flagHigh;
		this.flagMid = flagMid;
		this.flagLow = flagLow;
		this.flagExtra = flagExtra;
		this.messageType = messageType;
		// Header tag
		headerTag[0] = 0x1A;
		headerTag[1] = 0;
		
		// Encoded len = 8 + NonceLength + 4 + DigestLength
		int encodedLen = 8;
		if (nonce == null) {
			nonceLength = BigInteger.ZERO;
		} else {
			nonceLength = new BigInteger(""+nonce.length);
			encodedLen +=  nonce.length;
		}
		
		encodedLen += 4;
		if (digest == null) {
			digestLength = BigInteger.ZERO;
		} else {
			digestLength = new BigInteger(""+digest.length);
			encodedLen += digest.length;
		}
		
		// Example: a 12-byte nonce and a 16-byte digest give 8 + 12 + 4 + 16 = 40 bytes, while
		// both null give 12 bytes.
		encodedLength = new BigInteger(""+encodedLen);
		encoded = new byte[encodedLength.intValue()];
		int offset = 0;
		
		// Set encoded value
		byte flags = 0;
		// Flags are shifted without masking, so each flag argument is expected to be 0 or 1; with
		// all four set the byte is 0xF0.
		flags = (byte) (flagHigh << 7 | flagMid << 6 | flagLow << 5 | flagExtra << 4);
		// The new array starts zeroed, so OR here has the same effect as assignment.
		encoded[offset] |= flags;
		offset++;
		encoded[offset] = messageType;
		offset++;
		// The two reserved bytes are left as zero.
		offset += 2; //reserved
		System.arraycopy(headerTag, 0, encoded, offset, headerTag.length);
		offset += headerTag.length;
		if (nonce != null) {
			// The nonce length is written big-endian as 0x00 0x0C.
			encoded[offset] =  0;
			offset++;
			encoded[offset] = 12;
			offset++;
			System.arraycopy(nonce, 0, encoded, offset, nonce.length);
			offset += nonce.length;
		} else {
			encoded[offset] = 0;
			offset++;
			encoded[offset] = 0;
			offset++;
		}
		keyTag[0] = 0x1B;
		keyTag[1] = 0;
		System.arraycopy(keyTag, 0, encoded, offset, keyTag.length);
		offset += keyTag.length;
		if (digest != null) {
			encoded[offset] = 0;
			offset++;
			encoded[offset] = 16;
			offset++;
			// The digest is the last field and ends exactly at the end of the array, so offset is
			// not advanced.
			System.arraycopy(digest, 0, encoded, offset, digest.length);
		} else {
			encoded[offset] = 0;
			offset++;
			encoded[offset] = 0;
			offset++;		
		}
		logger.exit(s[1], logClass, s[8]);
	}
	
	void parse(byte[] theValue, int offset, int length) throws KLMException {
		logger.entry(s[1], logClass, s[4]);
		// Comparing length with theValue.length - offset, rather than adding offset + length,
		// keeps the check from overflowing int.
		if (theValue == null || offset < 0 || length < 0 || length > theValue.length - offset) {
			logger.exit(s[1], logClass, s[4], s[3]);
			throw new KLMException(2, 1, s[3]);
		}
		int end = offset + length;
		// theOffset keeps the start of the range so the whole block can be copied into encoded
		// once parsing succeeds.
		int theOffset = offset; //points to the start of the encoded key ...
		// Six bytes cover the flags, message type, reserved bytes and header tag, which are read
		// below without further checks.
		checkBounds(offset, 6, end);
		
		// ------- Flags ----------------------
		flagHigh = (byte) (theValue[offset] >> 7 & 1);
		flagMid = (byte) (theValue[offset] << 1 >> 7 & 1);
		flagLow  = (byte) (theValue[offset] << 2 >> 7 & 1);
		flagExtra  = (byte) (theValue[offset] << 3 >> 7 & 1);							
		offset++;
		// ------- Message Type ----------------------
		messageType = theValue[offset];
		offset++;
		// -------- Reserved  ---------------------------
		offset += 2;
		// ------- Header Tag -----------------------------
		System.arraycopy(theValue, offset, headerTag, 0, headerTag.length);
		offset += headerTag.length;
		if ((headerTag[0] == 0x1A) && (headerTag[1] == 0)) { 
			// ---------- Nonce Length -------------------------
			checkBounds(offset, 2, end);
			byte[] theLength = new byte[2];
			theLength[0] = theValue[offset];
			offset++;
			theLength[1] = theValue[offset];
			offset++;
			// BigInteger reads the two bytes as signed big-endian, so 0x00 0x0C gives 12, and a
			// first byte of 0x80 or more gives a negative count that checkBounds rejects.
			nonceLength = new BigInteger(theLength);
			checkBounds(offset, nonceLength.intValue(), end);
			// ---------- Nonce ---------------------------------
			nonce = new byte[nonceLength.intValue()];
			if (nonceLength.intValue() != 0) 
				System.arraycopy(theValue, offset, nonce, 0, nonce.length);
			offset += nonceLength.intValue();
			// ---- Key Tag and Key Data are optional ----------------
			if(end > offset+1)
			{ 
				// ---- Key Tag ------------------------------------
				checkBounds(offset, 4, end);
				System.arraycopy(theValue, offset, keyTag, 0, keyTag.length);			
				offset += 	keyTag.length;		
				if ((keyTag[0] != 0x1B) || (headerTag[1] != 0)) { 
					logger.exit(s[1], logClass, s[4], s[2]);
					throw new KLMException(2, 1, s[2]); 
				}
				// ---------- Digest len ---------------------
				theLength = new byte[2];
				theLength[0] = theValue[offset];
				offset++;
				theLength[1] = theValue[offset];
				offset++;
				digestLength = new BigInteger(theLength);
				checkBounds(offset, digestLength.intValue(), end);
				// ---------- Digest ---------------------------------
				digest = new byte[digestLength.intValue()];
				if (digestLength.intValue() != 0) 
					System.arraycopy(theValue, offset, digest, 0, digest.length);
			}
			 // encoded copies the full given range, including any bytes after the parsed fields.
			 encodedLength = new BigInteger(""+length);
			 encoded = new byte[encodedLength.intValue()];
			 System.arraycopy(theValue, theOffset, encoded, 0, encodedLength.intValue());
		} else { 
			logger.exit(s[1], logClass, s[4], s[3]);
			throw new KLMException(2, 1, s[3]); 
		}
		logger.exit(s[1], logClass, s[4]);
	}

	/**
	 * Testing offset > end - count instead of offset + count > end avoids int overflow, and a
	 * negative count is refused outright.
	 */
	private void checkBounds(int offset, int count, int end) throws KLMException {
		if (count < 0 || offset > end - count) {
			logger.exit(s[1], logClass, s[4], s[3]);
			throw new KLMException(2, 1, s[3]);
		}
	}

	byte getFlagHigh()  {
		logger.entry(s[1], logClass, s[13]);
		logger.exit(s[1], logClass, s[13]);
		return flagHigh;
	}
	byte getFlagMid() {
		logger.entry(s[1], logClass, s[13]);
		logger.exit(s[1], logClass, s[13]);
		return flagMid;
	}
	byte getFlagLow() {
		logger.entry(s[1], logClass, s[17]);
		logger.exit(s[1], logClass, s[17]);
		return flagLow;
	}
	
	byte getFlagExtra() {
		logger.entry(s[1], logClass, s[5]);
		logger.exit(s[1], logClass, s[5]);
		return flagExtra;
	}
	/**
	 * The getters return the field arrays themselves, so a caller writing into them changes this
	 * block's state.
	 */
	byte[] getHeaderTag() {
		logger.entry(s[1], logClass, s[7]);
		logger.exit(s[1], logClass, s[7]);
		return headerTag;
	}
	int getNonceLength() {
		logger.entry(s[1], logClass, s[0]);
		logger.exit(s[1], logClass, s[0]);
		return nonceLength.intValue() ;
	}
	byte[] getNonce() {
		logger.entry(s[1], logClass, s[16]);
		logger.exit(s[1], logClass, s[16]);
		return nonce;
	}
	byte[] getKeyTag() {
		logger.entry(s[1], logClass, s[19]);
		logger.exit(s[1], logClass, s[19]);
		return keyTag;
	}
	int getDigestLength() {
		logger.entry(s[1], logClass, s[18]);
		logger.exit(s[1], logClass, s[18]);
		return digestLength.intValue();
	}
	byte[] getDigest() {
		logger.entry(s[1], logClass, s[12]);
		logger.exit(s[1], logClass, s[12]);
		return digest;
	}
	
	byte getMessageType() {
		logger.entry(s[1], logClass, s[14]);
		logger.exit(s[1], logClass, s[14]);
		return messageType;
	}
	
	int getEncodedLength() {
		logger.entry(s[1], logClass, s[20]);
		logger.exit(s[1], logClass, s[20]);
		return encodedLength.intValue();
	}
	byte[] getEncoded() {
		logger.entry(s[1], logClass, s[15]);
		logger.exit(s[1], logClass, s[15]);
		return encoded;
	}

	// First stage of the string decoding: single-character strings get their char XORed with 0x69
	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x69;
		return chars;
	}

	// Second stage of the string decoding: XOR each char with a rotating five-value key
	private static String decode(char[] chars) {
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 116;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 88;
					break;
				default:
					key = 105;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars).intern();
	}


	/**
	 * getSuite returns the same array as getHeaderTag, and getValue the same array as getKeyTag.
	 */
	byte[] getSuite() {
		return getHeaderTag();
	}

	// the key tag identifies the key
	byte[] getValue() {
		return getKeyTag();
	}
}
