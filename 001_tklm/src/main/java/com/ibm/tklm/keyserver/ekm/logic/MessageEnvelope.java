package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

/**
 * This class represents the KLM Message Envelope
 * 
 **/
class MessageEnvelope {
	byte flags;
	byte[] data;

	BigInteger count;
	BigInteger totalSize;

	KeyWrapper innerBlock;
	KeyBlock firstBlock;
	KeyBlock secondBlock;

	private KMSDebug debugLog = KMSDebug.getInstance();
	private static String className;
	private static final String[] strings;

	/**
	 * Package Constructor. Parses the given message byte array
	 * 
	 * @param buffer the message byte array to parse
	 * @param offset the offset to start at
	 * 
	 * @throws KLMException
	 *             if unable to parse the message properly
	 **/
	MessageEnvelope(byte[] buffer, int offset) throws KLMException {
		String methodName = strings[9];

		debugLog.entry(strings[1], className, methodName);

		parse(buffer, offset);

		debugLog.exit(strings[1], className, methodName);
	}

	/**
	 * Package Constructor. Creates the envelope from the given values
	 * 
	 * @param protocols the protocol list to include
	 * @param p256 the p256 public key
	 * @param p384 the p384 public key
	 * @param messageBlock the first key block of the message
	 * @param wellKnownFlag the well known flag to include
	 * @param certIndex the server certificate index to include
	 * @param hmacKey the hmac key to include
	 * @param derivedSalt the salt to include
	 * 
	 * @throws KLMException
	 *             if unable to create the envelope
	 **/
	MessageEnvelope(String[] protocols, byte[][] p256, byte[][] p384, KeyBlock messageBlock,
			byte wellKnownFlag, int certIndex, byte[] hmacKey, byte[] derivedSalt) throws KLMException {
		String methodName = strings[8];
		int cursor = 0;

		debugLog.entry(strings[1], className, methodName);

		flags = wellKnownFlag;
		firstBlock = messageBlock;
		count = new BigInteger("");
		innerBlock = new KeyWrapper(hmacKey,
				2, 0, null, derivedSalt,
				firstBlock.getAttributes().getSuite());
		byte[] innerBlockEncoded = innerBlock.getEncoded();
		secondBlock = new KeyBlock(protocols, p256, p384, firstBlock.getAttributes().getSuite(),
				certIndex);

		totalSize = new BigInteger("" + (4 + innerBlockEncoded.length + secondBlock.getSize()
				+ firstBlock.getSize()));
		data = new byte[totalSize.intValue()];

		data[cursor] = flags;
		cursor += 2;
		data[cursor++] = 0; // count
		data[cursor++] = 1;
		System.arraycopy(innerBlockEncoded, 0, data, cursor, innerBlockEncoded.length);
		cursor += innerBlockEncoded.length;
		System.arraycopy(firstBlock.getEncoded(), 0, data, cursor, firstBlock.getSize());
		cursor += firstBlock.getSize();
		System.arraycopy(secondBlock.getEncoded(), 0, data, cursor, secondBlock.getSize());

		debugLog.exit(strings[1], className, methodName);
	}

	/**
	 * This method parses the message byte array to extract the envelope data
	 * 
	 * @param buffer the message byte array to parse
	 * @param offset the position to start parsing at
	 * 
	 * @throws KLMException
	 *             if unable to parse the message properly
	 **/
	void parse(byte[] buffer, int offset) throws KLMException {
		String methodName = strings[3];
		int cursor = offset;

		debugLog.entry(strings[1], className, methodName);

		flags = (byte) (buffer[cursor] << 6);
		flags = (byte) ((flags & 0xFF) >> 6);
		cursor += 2;

		byte[] intBuffer = new byte[2];
		intBuffer[0] = buffer[cursor++];
		intBuffer[1] = buffer[cursor++];
		count = new BigInteger(intBuffer);
		
		innerBlock = new KeyWrapper(buffer, cursor);
		cursor += innerBlock.getSize();
		firstBlock = new KeyBlock(buffer, cursor);
		cursor += firstBlock.getSize();
		secondBlock = new KeyBlock(buffer, cursor);
		
		totalSize = new BigInteger("" + (4 + innerBlock.getSize() + secondBlock.getSize() + firstBlock.getSize()));		
		data = new byte[totalSize.intValue()];
		System.arraycopy(buffer, offset, data, 0, totalSize.intValue());

		debugLog.exit(strings[1], className, methodName);
		return;
	}

	/**
	 * This method returns the calculated size of the envelope
	 * 
	 * @return the total size of the envelope
	 **/
	int getTotalSize() {
		String methodName = strings[6];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return totalSize.intValue();
	}

	/**
	 * This method returns a byte array buffer representation of this envelope.
	 * If the message was created by the user, it will have already formatted
	 * the information into the buffer. If the message was being parsed, it
	 * returns the copied message from the original parsing.
	 * 
	 * @return byte array buffer of the header
	 **/
	byte[] getData() {
		String methodName = strings[2];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return data;
	}

	/**
	 * This method returns the count value contained in this message envelope
	 * 
	 * @return the count value
	 **/
	int getCount() {
		String methodName = strings[4];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return count.intValue();
	}

	/**
	 * This method returns the inner block for this message envelope
	 * 
	 * @return the message envelope inner block
	 **/
	KeyWrapper getInnerBlock() {
		String methodName = strings[7];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return innerBlock;
	}

	/**
	 * This method returns the second block for this message envelope 
	 * 
	 * @return the message envelope second block
	 **/
	KeyBlock getSecondBlock() {
		String methodName = strings[0];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return secondBlock;
	}

	/**
	 * This method returns the first key block contained in the message
	 * envelope.
	 * 
	 * @return the message envelope first key block
	 **/
	KeyBlock getFirstBlock() {
		String methodName = strings[10];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return firstBlock;
	}

	byte getFlags() {
		String methodName = strings[5];

		debugLog.entry(strings[1], className, methodName);
		debugLog.exit(strings[1], className, methodName);
		return flags;
	}

	/**
	 * Undoes the extra mask applied to single-character strings.
	 **/
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x17;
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
				key = 124;
				break;
			case 1:
				key = 29;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 23;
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
				unmask(prepare("")), unmask(prepare(""))
		};
		className = unmask(prepare(""));

	}


	// a key import request: the entries of the first block, the key block and the import mode
	KeyBlock getBody() {
		return getFirstBlock();
	}

	KeyBlock getKeyBlock() {
		return getSecondBlock();
	}

	byte getMode() {
		return getFlags();
	}
}
