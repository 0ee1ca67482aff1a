/*
 * Wraps a received body into an outgoing framed message. The constructor runs build once, which
 * takes the header from the given envelope's payload and writes the envelope encoding, marker and
 * length bytes and the body into one array. It then appends a SpikeMessage3 trailer, computed with
 * the crypto helper over the framed region. The accessors expose the result, and the static block
 * fills the trace texts when the class is loaded.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

class MessageBuilder {
	BigInteger size;
	BigInteger totalLength;

    SpikeMessage2 header = null;
    byte[] body;
    byte[] data;

    private KMSDebug debug = KMSDebug.getInstance();

    private static String traceName;
    private static final String[] STRINGS;

	// Trace texts are stored masked and decoded when the class is loaded.
	static {
		String[] table = new String[8];
		table[0] = decode(unmask(""));
		table[1] = decode(unmask(""));
		table[2] = decode(unmask(""));
		table[3] = decode(unmask(""));
		table[4] = decode(unmask(""));
		table[5] = decode(unmask(""));
		table[6] = decode(unmask(""));
		table[7] = decode(unmask(""));
		STRINGS = table;
		traceName = decode(unmask(""));
	}

    MessageBuilder(SpikeEnvelope messageParser, byte[] bytes, byte responseType, CryptoHelper crypto) throws KLMException {
    	debug.entry(STRINGS[0], traceName, STRINGS[7]);
    	debug.trace(STRINGS[0], traceName, STRINGS[7], STRINGS[6] + bytes.length);
    	build(messageParser, bytes, responseType, crypto);
    	debug.exit(STRINGS[0], traceName, STRINGS[7]);
    }

    void build(SpikeEnvelope messageParser, byte[] receivedBody, byte responseType, CryptoHelper crypto) throws KLMException {
    	debug.entry(STRINGS[0], traceName, STRINGS[2]);
    	// The header is rebuilt from the incoming envelope's payload with the reply type, and its
    	// length fixes the sizes computed next.
    	header = new SpikeMessage2(messageParser.getPayload(), responseType, true);
    	// The eight counts the bytes written between the envelope and the body: two marker bytes,
    	// a 2-byte length, two zero bytes and the 2-byte body length. For a 10-byte body and a
    	// 20-byte header this gives 38.
    	int bodyLen = receivedBody.length + header.getLength() + 8;
        totalLength = new BigInteger("" + bodyLen);
        debug.trace(STRINGS[0], traceName, STRINGS[2], STRINGS[5] + totalLength.intValue());
        debug.trace(STRINGS[0], traceName, STRINGS[2], STRINGS[4] + SpikeMessage3.getHeaderLength(1073));
        // Adds 4 and the trailer size for the 1073 setting, and the array gets 4 more. With
        // bodyLen 38 and trailer size T, data holds 46 + T bytes.
        int messageLength = totalLength.intValue() + 4 + SpikeMessage3.getHeaderLength(1073);
        data = new byte[messageLength + 4];

		SpikeEnvelope parser = new SpikeEnvelope(header, messageLength, bodyLen);
        byte[] data1 = parser.getEncoded();
        int index = 0;
        System.arraycopy(data1, 0, data, index, parser.getEncodedLength());
        index += parser.getEncodedLength();

        // marker bytes ahead of the body
        data[index++] = (byte) 0x20;
        data[index++] = (byte) 0x10;

        // This length counts the body plus the four bytes that follow here: two zero bytes and the
        // 2-byte body length.
        System.arraycopy(RequestHandler.intToPaddedBytes(receivedBody.length + 4, 2), 0, data, index, 2);
        index += 2;
        data[index++] = 0;
        data[index++] = 0;

        debug.trace(STRINGS[0], traceName, STRINGS[2], STRINGS[3] + index + STRINGS[1] + receivedBody.length);
        System.arraycopy(RequestHandler.intToPaddedBytes(receivedBody.length, 2), 0, data, index, 2);
        index += 2;
        System.arraycopy(receivedBody, 0, data, index, receivedBody.length);
        index += receivedBody.length;

        // The trailer is computed over bodyLen bytes from offset 8 with the header's flag and
        // copied in right after the body. It fits because data was sized with
        // SpikeMessage3.getHeaderLength(1073).
        SpikeMessage3 message3f = new SpikeMessage3(data, 8, bodyLen, 1073, crypto, header.getFlagB());
        System.arraycopy(message3f.getMessage(), 0, data, index, message3f.getTotalLength());

        debug.exit(STRINGS[0], traceName, STRINGS[2]);
    }

    BigInteger getSize() {
    	return size;
    }

    BigInteger getTotalLength() {
    	return totalLength;
    }

	/**
	 * Header length plus eight, the same eight framing bytes counted in bodyLen. The header is set
	 * only once build has run, which the constructor always does.
	 */
	int getHeaderLength() {
		return header.getLength() + 4 + 4;
	}

    byte[] getData() {
    	return data;
    }

	// A single-character text carries an extra mask on its only character.
	private static char[] unmask(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x20;
		}
		return chars;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, then interns the result so
	 * equal texts share one instance.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 32;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
