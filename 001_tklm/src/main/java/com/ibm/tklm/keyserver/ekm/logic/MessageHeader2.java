package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * The Class MessageHeader2.
 */
public class MessageHeader2 {

	/** The _logger. */
	private KMSDebug _logger = KMSDebug.getInstance();

	/** The _body. */
	byte _body;

	/** The _version. */
	byte _version;

	/** The _length. */
	BigInteger _length;

	/** The _tag. */
	byte _tag;

	/** The _request id. */
	BigInteger _requestID;

	

	/**
	 * Instantiates a new message header.
	 * 
	 * @param buf
	 *            the buffer
	 * @param start
	 *            the start
	 * @param length
	 *            the length
	 * 
	 * @throws KLMException
	 *             the KLM exception
	 */
	MessageHeader2(byte[] buf, int start, int length) throws KLMException {
		_logger.entry(strings[1], logTag, strings[2]);
		parse(buf, start, length);
		_logger.exit(strings[1], logTag, strings[2]);
	}
  

     MessageHeader2(int id)throws KLMException{
     	 _logger.entry(strings[1], logTag, strings[9]);
     	
     	_requestID = new BigInteger(id+"");
     	_body = 0x55;
     	_version = 0x10;
     	_tag = 0x0;
     	_length = new BigInteger(strings[10]);
     	
     	
     	
		_data = new byte[_length.intValue()];
		 int col = 0;
		_data[col++] = _body;
		_data[col++] = _version;
		// 5 reserved bytes
		col += 5;
		System.arraycopy(RequestHandler.intToPaddedBytes(id, 2), 0, _data, col, 2);
	    col+=2;
		_data[col++] =_tag;
		_logger.exit(strings[1], logTag, strings[9]);

     }
	/**
	 * Parses the header.
	 * 
	 * @param buf
	 *            the buffer
	 * @param start
	 *            the start
	 * @param length
	 *            the length
	 * 
	 * @throws KLMException
	 *             if the marker byte is invalid
	 */
	void parse(byte[] buf, int start, int length) throws KLMException {
		int col = 0;
		_logger.entry(strings[1], logTag, strings[8]);
		_body = buf[start];
		_length = new BigInteger(""+length);

		col = start;

		if (buf[col] == 0x55) {
			_data = new byte[length];
			System.arraycopy(buf, col, _data, 0, length);
		} else {
			_logger.exit(strings[1], logTag, strings[8], strings[7]);
			throw new KLMException(2, 1, strings[7]);
		}
		// marker
		col += 1;

		// version
		_version = buf[col];
		col += 1;

		// 5 reserved bytes
		col += 5;

		// request id
		byte sbuf[] = new byte[2];
		sbuf[0] = buf[col++];
		sbuf[1] = buf[col++];
		_requestID = new BigInteger(sbuf);

		// tag
		_tag = buf[col];
		col += 1;

		_logger.exit(strings[1], logTag, strings[8]);

	}

	/**
	 * Gets the size.
	 * 
	 * @return the size
	 */
	int getSize() {
		_logger.entry(strings[1],logTag, strings[6]);
		_logger.exit(strings[1], logTag, strings[6]);
		return _length.intValue();
	}

	/**
	 * Gets the data.
	 * 
	 * @return the data
	 */
	byte[] getData() {
		_logger.entry(strings[1], logTag, strings[3]);
		_logger.exit(strings[1], logTag, strings[3]);
		return _data;
	}

	/** The raw header bytes. */
	byte[] _data;

	/**
	 * Gets the marker.
	 * 
	 * @return the byte
	 */
	byte getMarker() {
		_logger.entry(strings[1], logTag, strings[0]);
		_logger.exit(strings[1], logTag, strings[0]);
		return this._body;
	}

	/**
	 * Gets the request id.
	 * 
	 * @return the request id
	 */
	int getCount() {
		_logger.entry(strings[1], logTag, strings[4]);
		_logger.exit(strings[1], logTag, strings[4]);
		return _requestID.intValue();
	}

	/**
	 * Gets the tag.
	 * 
	 * @return the byte
	 */
	byte getFlags() {
		_logger.entry(strings[1], logTag, strings[5]);
		_logger.exit(strings[1], logTag, strings[5]);
		return this._tag;

	}

	static private String logTag;

	// strings start here
	private static final String[] strings;

	static {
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
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x68;
		}
		return chars;
	}

	// XORs every character with a repeating five-byte key
	private static String decode(char[] chars) {
		int l = 0;
		do {
			char c2;
			switch (l % 5) {
				case 0:  c2 = ':'; break;
				case 1:  c2 = ']'; break;
				case 2:  c2 = '3'; break;
				case 3:  c2 = ','; break;
				default: c2 = 'h'; break;
			}
			chars[l] = (char) (chars[l] ^ c2);
			l++;
		} while (l < chars.length);
		return new String(chars).intern();
	}

}
