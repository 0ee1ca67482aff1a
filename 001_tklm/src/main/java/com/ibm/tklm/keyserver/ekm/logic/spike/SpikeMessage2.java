/*
 * Wraps one length-prefixed binary message. A constructor either parses it out of a larger byte
 * array, after checking a 0x02 0x00 marker and a two-byte length, or copies an existing instance,
 * optionally bumping the four-byte sequence number at offset 24 and overwriting the byte at offset
 * 28. Both constructors finish by calling parseFields, which slices fixed offsets into sessionId,
 * payload, trailer and six single flag bytes. Getters hand out the internal arrays directly, so
 * callers share state with the instance. Log labels come from masked constants restored once at
 * class load, first by toMaskedChars and then by unmask.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class SpikeMessage2
{
	private KMSDebug debug = KMSDebug.getInstance();
	
	/**
	 * Total message length, taken from the two bytes after the marker plus headerLength; getLength
	 * narrows it to int, and the copy constructor uses it to size its copy.
	 */
	BigInteger lengthValue;

	private static String logSource = unmask(toMaskedChars(""));
	private static final String[] strings = { unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")) };

	/**
	 * Fixed-size buffers that parseFields fills in place; relative to the start index they cover 8
	 * bytes at offset 4, 12 bytes at offset 12 and 4 bytes at offset 24.
	 */
	byte[] sessionId = new byte[8];
	byte[] payload = new byte[12];
	byte[] trailer = new byte[4];
	
	/**
	 * The six flags sit at offsets 28 to 33 in this order, so a parsed message needs at least 34
	 * bytes from its start index.
	 */
	byte flagA;
	byte flagB;
	byte flagC;
	byte flagD;
	byte flagE;
	byte flagF;
	
	
	/**
	 * The instance's own copy of the message bytes, held in a new array separate from the caller's
	 * array.
	 */
	byte[] rawData;

	/**
	 * Copies the given message, optionally increments its sequence number and
	 * stores the given byte at offset 28.
	 * 
	 * @param requestMessage
	 * @param flagAByte
	 * @param notificationFlag
	 * @throws KLMException 
	 */

	public SpikeMessage2(SpikeMessage2 requestMessage,
			byte flagAByte,
			boolean notificationFlag) throws KLMException
	{

		final String methodName = strings[0];
		debug.entry(methodName, logSource, strings[2]);

		lengthValue = requestMessage.getLengthValue();

		// Only getLength() bytes are copied; if the source's rawData is shorter than that,
		// arraycopy throws IndexOutOfBoundsException.
		rawData = new byte[requestMessage.getLength()];

		System.arraycopy(requestMessage.getRawData(), 0, rawData, 0,
				requestMessage.getLength());

		if (notificationFlag) {

			byte[] sequenceNumber = new byte[4];

			// Offsets 24 to 27 are the same bytes that parseFields later stores in trailer.
			System.arraycopy(rawData, 24, sequenceNumber, 0, sequenceNumber.length);

			// The four bytes are read as a signed big-endian number, so 00 00 00 05 becomes 6,
			// while 7F FF FF FF becomes 2^31, which intValue wraps to Integer.MIN_VALUE.
			BigInteger bigIntegerSequenceNumber = new BigInteger(
					sequenceNumber).add(BigInteger.ONE);

			byte[] responseSequenceNumber = RequestHandler.intToPaddedBytes(
					bigIntegerSequenceNumber.intValue(), 4);

			System.arraycopy(responseSequenceNumber, 0, rawData, 24, 4);
		}
		
		// Offset 28 is where parseFields reads flagA, so the rebuilt message's flagA equals
		// flagAByte; this write and the sequence update touch different bytes.
		rawData[28] = flagAByte;

		/**
		 * Set all the fields based on parsing of the built message
		 */
		parseFields(rawData, 0);

		debug.exit(methodName, logSource, strings[2]);
	}

	/**
	 * Parses a Spike message starting at the given index of a byte array.
	 * 
	 * @param message
	 * @param startIndex
	 * @throws KLMException
	 */

	public SpikeMessage2(byte[] message, int startIndex) throws KLMException {
		final String methodName = strings[0];
		debug.entry(methodName, logSource, strings[7]);

		/**
		 * Check for 0x0002
		 */

		if ((message[startIndex] == 2)
				&& (message[startIndex + 1] == 0)) {

			// Bytes 2 and 3 after the start are a signed big-endian 16-bit length: 0x00 0x22 gives
			// 34, while a first byte of 0x80 or higher gives a negative value that the check below
			// rejects.
			final byte[] lengthArray = new byte[2];
			lengthArray[0] = message[startIndex + 2];
			lengthArray[1] = message[startIndex + 3];

			lengthValue = new BigInteger(lengthArray);

			BigInteger headerLength = new BigInteger("");

			lengthValue = lengthValue.add(headerLength);

			// The long cast keeps the subtraction exact; the message is accepted only if the
			// length is non-negative and fits in the bytes remaining after startIndex, and this
			// failure raises the same KLMException as a wrong marker.
			if (lengthValue.signum() < 0
					|| lengthValue.compareTo(BigInteger.valueOf(
							message.length - (long) startIndex)) > 0) {
				debug
						.trace(methodName, logSource, strings[2], strings[6]);
				KLMException e = new KLMException(
						2,
						1,
						strings[5],
						new Object[] {strings[4]});
				throw e;
			}

			rawData = new byte[lengthValue.intValue()];

			System.arraycopy(message, startIndex, rawData, 0, lengthValue
					.intValue());
		} else {

			debug
					.trace(methodName, logSource, strings[2], strings[6]);
			KLMException e = new KLMException(
					2,
					1,
					strings[5],
					new Object[] {strings[4]});
			throw e;
		}

		// Fields are read from message at startIndex, not from rawData, at fixed offsets up to
		// startIndex+33; an array too short for those offsets throws
		// ArrayIndexOutOfBoundsException.
		parseFields(message, startIndex);

		debug.exit(methodName, logSource, strings[7]);
	}

	/**
	 * Walks a cursor from startIndex+4 over the fixed layout and copies into the existing field
	 * arrays instead of allocating new ones, so arrays already returned by getters see the new
	 * values.
	 */
	public void parseFields(byte[] message, int startIndex) {
		final String methodName = strings[0];
		debug.entry(methodName, logSource, strings[1]);


		int index = startIndex + 4;

		System.arraycopy(message, index, sessionId, 0, sessionId.length);
		
		index += sessionId.length;

		System.arraycopy(message, index, this.payload, 0, payload.length);

		index += payload.length;

		System.arraycopy(message, index, trailer, 0, trailer.length);

		index += trailer.length;

		flagA = message[index];

		index++;

		flagB = message[index];

		index++;

		flagC = message[index];

		index++;

		flagD = message[index];

		index++;

		flagE = message[index];

		index++;

		flagF = message[index];

		debug.exit(methodName, logSource, strings[1]);
	}

	/**
	 * Narrows lengthValue with intValue; a length that passed the constructor check is no larger
	 * than an array length, so it fits in an int.
	 */
	public int getLength() {

		return lengthValue.intValue();
	}

	public BigInteger getLengthValue() {
		return lengthValue;
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	/**
	 * The entry and exit trace calls wrap a plain field return; the result is the live buffer, not
	 * a copy.
	 */
	public byte[] getPayload() {
		final String methodName = strings[0];
		debug.entry(methodName, logSource, strings[3]);

		debug.exit(methodName, logSource, strings[3]);
		return payload;
	}

	public byte[] getTrailer() {
		final String methodName = strings[0];
		debug.entry(methodName, logSource, strings[8]);

		debug.exit(methodName, logSource, strings[8]);
		return trailer;
	}

	public byte getFlagA() {
		return flagA;
	}

	public byte getFlagB() {
		return flagB;
	}

	public byte getFlagC() {
		return flagC;
	}

	public byte getFlagD() {
		return flagD;
	}

	public byte[] getRawData() {
		return rawData;
	}

	public byte getFlagE() {
		return flagE;
	}

	public byte getFlagF() {
		return flagF;
	}

	/*
	 * First step of restoring a masked string constant.
	 */
	private static char[] toMaskedChars(String text) {
		// Only a one-character input is XORed here first; longer input passes unchanged to unmask.
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2c;
		}
		return chars;
	}

	/*
	 * Second step of restoring a masked string constant.
	 */
	private static String unmask(char[] chars) {
		// Each char is XORed with a key chosen by its index mod 5, and the result is interned so
		// equal labels share one String instance.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 62;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 50;
				break;
			default:
				key = 44;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
}
