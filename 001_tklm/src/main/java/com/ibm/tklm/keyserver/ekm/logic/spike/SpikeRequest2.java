/*
 * Builds a fixed request frame for one command byte. The constructor stores the byte and calls
 * buildFrame, which sizes the frame from a masked constant and writes fixed marker bytes, the
 * command byte and two 0xFF reserved bytes. Several fields mirror bytes that are also written into
 * the frame, and the getters return those fields or the frame array itself.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class SpikeRequest2
{
	private KMSDebug debug = KMSDebug.getInstance();
	
	private static String logSource = unmask(toMaskedChars(""));
	private static final String[] strings = { unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")) };

	byte flagA;
	byte headerByte;
	byte commandByte;
	byte[] reserved = new byte[2];
	byte padding;
	byte[] frame;
	BigInteger frameLength;
	
	/**
	 * Builds a request frame for the given command byte.
	 * 
	 * @throws KLMException
	 */

	SpikeRequest2(byte commandByte) throws KLMException
	{
		final String methodName = strings[1];
		debug.entry(methodName, logSource, strings[3]);

		this.commandByte = commandByte;
		buildFrame(this.commandByte);

		debug.exit(methodName, logSource, strings[3]);

	}

	void buildFrame(byte commandByte)
	{
		final String methodName = strings[1];
		debug.entry(methodName, logSource, strings[0]);

		// The frame size comes from a masked string parsed as a decimal BigInteger; writes reach
		// index 9, so a frame shorter than 10 bytes throws ArrayIndexOutOfBoundsException.
		frameLength = new BigInteger(strings[2]);

		// A new zero-filled array, so bytes 4 to 6 and any bytes past index 9 stay 0 because
		// nothing writes them.
		frame = new byte[frameLength.intValue()];

		// flagA mirrors frame[0] and headerByte mirrors frame[2]; frame[1] has no mirror field.
		frame[0] = 90;
		flagA = 90;

		frame[1] = 8;
		frame[2] = 37;
		headerByte = 37;

		frame[3] = commandByte;
		// -1 is 0xFF in each byte; both bytes are then copied into frame positions 7 and 8.
		reserved[0] = -1;
		reserved[1] = -1;

		System.arraycopy(reserved, 0, frame, 7, 2);

		this.padding = 0;
		frame[9] = this.padding;

		debug.exit(methodName, logSource, strings[0]);
	}

	int getFrameLength()
	{
		return frameLength.intValue();
	}

	byte getHeaderByte()
	{
		return headerByte;
	}
	byte getCommandByte() {
		return commandByte;
	}

	byte getReserved()
	{
		return commandByte;
	}

	/**
	 * Returns the reserved array itself; changing it does not reach frame, since buildFrame copied
	 * its bytes.
	 */
	byte[] getPaddingBytes()
	{
		return reserved;
	}

	byte getPadding()
	{
		return padding;
	}

	/**
	 * The live frame array; each buildFrame call replaces it with a new array.
	 */
	byte[] getFrame()
	{
		return frame;
	}

	/*
	 * First step of restoring a masked string constant.
	 */
	private static char[] toMaskedChars(String text)
	{
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6f;
		}
		return chars;
	}

	/*
	 * Second step of restoring a masked string constant.
	 */
	private static String unmask(char[] chars)
	{
		// Cyclic XOR over five keys by index mod 5, with a 0x6f pre-XOR in toMaskedChars for
		// one-character input; results are interned.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 118;
				break;
			case 2:
				key = 40;
				break;
			case 3:
				key = 61;
				break;
			default:
				key = 111;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
