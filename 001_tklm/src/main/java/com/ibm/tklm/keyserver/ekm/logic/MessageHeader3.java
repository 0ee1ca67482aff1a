package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * Class to hold a message header
 * 
 **/
class MessageHeader3 {
	byte[] buffer;
	byte[] signature;
	byte[] nonce;
	byte type;
	byte flags;
	byte status;
	byte code;
	BigInteger version;
	BigInteger length;
	BigInteger totalSize;
	private KMSDebug debugLog = KMSDebug.getInstance();
	private static String className;
	private static final String[] strings;

	/**
	 * Package Constructor. Parses the raw message byte array given
	 * 
	 * @param buffer the message byte array to parse
	 * @param offset the offset to begin parsing
	 * 
	 * @throws KLMException
	 *             if parsing failes due to an invalid message header
	 **/
	MessageHeader3(byte[] buffer, int offset) throws KLMException {
		String methodName = strings[0];

		signature = new byte[2];
		nonce = new byte[4];

		debugLog.entry(strings[1], className, methodName);

		parse(buffer, offset);

		debugLog.exit(strings[1], className, methodName);
	}

	/**
	 * Package Constructor. Creates a new message header
	 * 
	 * @param type the type of message being sent
	 * @param wellKnownFlag the well known flag value
	 * @param status the status value
	 * @param code the code value
	 **/
	MessageHeader3(byte type, byte wellKnownFlag, byte status, byte code)
			throws KLMException {
		String methodName = strings[4];
		int cursor = 2;

		signature = new byte[2];
		nonce = new byte[4];

		debugLog.entry(strings[1], className, methodName);

		length = new BigInteger(strings[3]);
		version = new BigInteger(strings[2]);
		totalSize = new BigInteger("" + (length.intValue() + 6));
		buffer = new byte[totalSize.intValue()];

		signature[0] = 34;
		signature[1] = 0;

		this.type = type;
		this.status = status;
		this.code = code;
		this.flags = wellKnownFlag;

		System.arraycopy(signature, 0, buffer, cursor, signature.length);
		// +2
		cursor += signature.length;
		buffer[cursor++] = 0;
		buffer[cursor++] = 18;
		buffer[cursor++] = this.type;
		cursor++;
		buffer[cursor++] = this.flags;
		// nonce
		cursor += 4;
		// version
		buffer[cursor++] = 10;
		cursor += 4;
		buffer[cursor++] = this.status;
		buffer[cursor++] = this.code;

		debugLog.exit(strings[1], className, methodName);
	}

	/**
	 * This method parses the raw message byte array and extracts the header
	 * information
	 * 
	 * @param parseBuffer the message byte array to parse
	 * @param offset the offset to begin parsing
	 * 
	 * @throws KLMException
	 *             if parsing failes due to an invalid message header
	 **/
	void parse(byte[] parseBuffer, int offset) throws KLMException {
		String methodName = strings[9];
		int cursor = offset;

		debugLog.entry(strings[1], className, methodName);

		cursor += 2;
		System.arraycopy(parseBuffer, cursor, signature, 0, 2);
		cursor += 2;

		if (signature[0] != 34 || signature[1] != 0) {
			debugLog.exit(strings[1], className, methodName, strings[7]);
			throw new KLMException(2, 1, strings[7]);
		}

		byte[] lengthBuffer = new byte[2];
		lengthBuffer[0] = parseBuffer[cursor++];
		lengthBuffer[1] = parseBuffer[cursor++];
		length = new BigInteger(lengthBuffer);
		if (length.intValue() < 18) {
			debugLog.exit(strings[1], className, methodName, strings[12]);
			throw new KLMException(2, 14, strings[12]);
		}

		type = parseBuffer[cursor++];
		if (type == 64) {
			debugLog.exit(strings[1], className, methodName, strings[11]);
			throw new KLMException(2, 21, strings[10]);
		}

		cursor++;
		flags = (byte) (parseBuffer[cursor] << 4);
		flags = (byte) (flags >> 4);
		cursor++;
		System.arraycopy(parseBuffer, cursor, nonce, 0, nonce.length);
		cursor += 4;

		byte[] versionBuffer = new byte[1];
		versionBuffer[0] = parseBuffer[cursor++];
		version = new BigInteger(versionBuffer);
		if (version.intValue() < 10) {
			debugLog.trace(strings[1], className, methodName, strings[8]);
			throw new KLMException(2, 21, strings[8]);
		}

		cursor += 4;
		status = parseBuffer[cursor++];
		code = parseBuffer[cursor++];

		totalSize = new BigInteger("" + (length.intValue() + 6));
		if (totalSize.intValue() > parseBuffer.length - offset) {
			debugLog.exit(strings[1], className, methodName, strings[12]);
			throw new KLMException(2, 14, strings[12]);
		}
		buffer = new byte[totalSize.intValue()];
		System.arraycopy(parseBuffer, offset, buffer, 0, totalSize.intValue());

		debugLog.exit(strings[1], className, methodName);
		return;
	}

	/**
	 * This returns the type of message to send
	 * 
	 * @return the type of message
	 **/
	byte getType() {
		String methodName = strings[14];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return type;
	}

	/**
	 * This returns the well know flag for the message
	 * 
	 * @return the well known flag value
	 **/
	byte getFlags() {
		String methodName = strings[17];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return flags;
	}

	/**
	 * This method returns the nonce value that is contained in the message
	 * header
	 * 
	 * @return the message nonce
	 **/
	byte[] getNonce() {
		String methodName = strings[6];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return nonce;
	}

	/**
	 * This method returns the status value of the header header
	 * 
	 * @return the status value
	 **/
	byte getStatus() {
		String methodName = strings[15];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return status;
	}

	/**
	 * This method returns the code value of the header header
	 * 
	 * @return the code value
	 **/
	byte getCode() {
		String methodName = strings[5];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return code;
	}

	/**
	 * This method returns the calculated size of the whole message
	 * 
	 * @return the message size
	 **/
	int getTotalSize() {
		String methodName = strings[16];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return totalSize.intValue();
	}

	/**
	 * This method returns a byte array buffer representation of this message.
	 * If the message was created by the user, it will have already formatted
	 * the information into the buffer. If the message was being parsed, it
	 * returns the copied message from the original parsing.
	 * 
	 * @return byte array buffer of the header
	 **/
	byte[] getBuffer() {
		String methodName = strings[13];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return buffer;
	}

	/**
	 * Undoes the extra mask applied to single-character strings.
	 **/
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x1b;
		}
		return chars;
	}

	/**
	 * Removes the rotating five-key mask from a stored string.
	 **/
	private static String unmask(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 103;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 50;
				break;
			case 3:
				key = 51;
				break;
			default:
				key = 27;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**************************************************************************
	 * Static Initializations
	 **************************************************************************/

	static {
		strings = new String[] {
				unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
				unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
				unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
				unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
				unmask(prepare("")), unmask(prepare("")), unmask(prepare("")),
				unmask(prepare("")), unmask(prepare("")), unmask(prepare(""))
		};
		className = unmask(prepare(""));

	}

	// the four codes of a reply header: result, reason, protocol version and revision
	byte getResultCode() {
		return getType();
	}

	byte getReasonCode() {
		return getFlags();
	}

	byte getVersion() {
		return getStatus();
	}

	byte getRevision() {
		return getCode();
	}

	String getSummary() {
		return com.ibm.tklm.common.util.TKLMUtil.byteArrayToHexString(getBuffer());
	}
}
