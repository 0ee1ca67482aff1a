/*
 * Builds one fixed-layout control record in a byte buffer and exposes its parts through getters.
 * The constructor calls build once, which sets the marker 0x5a at index 0, a fixed 0x8 at index 1,
 * the tag 0x25 at index 2, the caller's value at index 3, two 0xff padding bytes at indices 7 and
 * 8, and a zero checksum at index 9. Every method wraps its work in logger entry and exit calls
 * whose arguments come from the string table filled by the static initializer.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class ControlRecord {
	
	/** The _logger. */
	private KMSDebug _logger = KMSDebug.getInstance();
	
	/** The buffer. */
	byte[] buffer;

	/** The marker. */
	byte marker;

	/** The length. */
	BigInteger length;
	byte tag;
	byte value;
	/**
	 * Allocated here with two bytes so that build can fill it and copy it into the buffer.
	 */
	byte[] padding=new byte[2];
	/**
	 * Set only by build, and always to zero; it is not computed from the other bytes.
	 */
	byte checksum;
	   
	/**
	 * The value is stored before build runs so that getValue and buffer[3] hold the same byte.
	 */
	ControlRecord(byte v)throws KLMException{
		_logger.entry(strings[2],logTag, strings[10]);
		this.value = v;
		build(this.value);
		_logger.exit(strings[2], logTag, strings[10]);
	}
	
	void build(byte v){
		_logger.entry(strings[2], logTag,strings[1]);
		// The buffer size comes from strings[0]; build writes up to index 9, so this must parse to
		// at least 10 or the writes below throw ArrayIndexOutOfBoundsException.
		length = new BigInteger(strings[0]);
		buffer = new byte[length.intValue()];
		buffer[0]=0x5a;			 //marker
    this.marker=0x5a;
		buffer[1]=0x8;
		buffer[2]=0x25;        //type
    this.tag = 0x25;
		buffer[3]=v;
    padding[0]=(byte)0xff;
    padding[1]=(byte)0xff;
  	// Copies padding into indices 7 and 8; indices 4 to 6 are never written and stay zero from
  	// allocation.
  	System.arraycopy(padding, 0, buffer, 7, 2);
		this.checksum= (byte)0x0;
		buffer[9]=checksum;
		_logger.exit(strings[2], logTag,strings[1]);
	}
		
		int getLength(){
			_logger.entry(strings[2],logTag, strings[9] );
			_logger.exit(strings[2],logTag, strings[9] );
			// After build this equals buffer.length, because the buffer was allocated from the
			// same value.
			return length.intValue();
		}
		
		byte getMarker(){
			_logger.entry(strings[2],logTag, strings[8]);
			_logger.exit(strings[2],logTag, strings[8]);
			return this.marker;
		}
		
		byte getTag(){
			_logger.entry(strings[2], logTag,strings[4] );
			_logger.exit(strings[2], logTag,strings[4]);
			return this.tag;
		}
		
		byte getValue(){
			_logger.entry(strings[2],logTag, strings[7]);
			_logger.exit(strings[2],logTag,strings[7]);
			return this.value;
		}
		byte[] getPadding(){
			_logger.entry(strings[2],logTag,  strings[5]);
			_logger.exit(strings[2],logTag,   strings[5]);
			return this.padding;
		}
		
		byte getChecksum(){
			_logger.entry(strings[2], logTag,strings[3]);
			_logger.exit(strings[2],logTag, strings[3]);
			return this.checksum;
		}
		
		/**
		 * Returns the record's own array, so a caller's changes to it change this record.
		 */
		byte[] getBuffer(){
			_logger.entry(strings[2],logTag, strings[6]);
			_logger.exit(strings[2],logTag,   strings[6]);
			return this.buffer;
		}

		static private String logTag;

		// strings start here
		private static final String[] strings;

		static {
			// The loop decodes one entry per pass into slots 0 to 10 in order and stops after slot
			// 10.
			String[] s = new String[11];
			String buffer = "";
			int i = -1;
			while (true) {
				String s1 = decode(toKeyedChars(buffer));
				switch (i) {
					case 0:  s[1] = s1; buffer = ""; i = 1; continue;
					case 1:  s[2] = s1; buffer = ""; i = 2; continue;
					case 2:  s[3] = s1; buffer = ""; i = 3; continue;
					case 3:  s[4] = s1; buffer = ""; i = 4; continue;
					case 4:  s[5] = s1; buffer = ""; i = 5; continue;
					case 5:  s[6] = s1; buffer = ""; i = 6; continue;
					case 6:  s[7] = s1; buffer = ""; i = 7; continue;
					case 7:  s[8] = s1; buffer = ""; i = 8; continue;
					case 8:  s[9] = s1; buffer = ""; i = 9; continue;
					case 9:  s[10] = s1; break;
					default: s[0] = s1; buffer = ""; i = 0; continue;
				}
				break;
			}
			strings = s;
			logTag = decode(toKeyedChars(""));
		}

		// a single-character string is first masked with the last key byte
		private static char[] toKeyedChars(String str) {
			// For a one-character string, that character is XORed with 0x29 before decode applies
			// the position key.
			char[] chars = str.toCharArray();
			if (chars.length < 2) {
				chars[0] ^= 0x29;
			}
			return chars;
		}

		// XORs every character with a repeating five-byte key
		private static String decode(char[] chars) {
			// Each character is XORed in place with the key character chosen by its position
			// modulo 5, and the result is interned.
			int l = 0;
			do {
				char c2;
				switch (l % 5) {
					case 0:  c2 = '7'; break;
					case 1:  c2 = 'x'; break;
					case 2:  c2 = 'J'; break;
					case 3:  c2 = 'D'; break;
					default: c2 = ')'; break;
				}
				chars[l] = (char) (chars[l] ^ c2);
				l++;
			} while (l < chars.length);
			return new String(chars).intern();
		}
}
