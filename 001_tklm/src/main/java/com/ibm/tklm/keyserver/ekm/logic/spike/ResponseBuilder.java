/*
 * Builds or reads a framed response. The eight-argument constructor assembles a response from a
 * header, routing info and payload: a 4-byte total length, a 4-byte body length, the client
 * information, the 0x21 0xFE markers, a 2-byte length, the SpikeMessage and a SpikeMessage3
 * trailer. It then re-reads the result as a SpikeEnvelope. The three-argument constructor copies
 * the bytes and parses them in the same layout, checking the markers and verifying the trailer,
 * and throws KLMException when either check fails. Which fields are filled depends on the
 * constructor used.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;

import java.math.BigInteger;

public class ResponseBuilder {
	/**
	 * Set only by build, so these stay null on parsed instances.
	 */
	BigInteger totalLength;
	BigInteger bodyLength;

    SpikeMessage message;
    byte[] data;
    SpikeEnvelope parser;
    /**
     * Set only by parse, so getHeaderLength works only on parsed instances.
     */
    SpikeMessage2 parsedMessage = null;

    private KMSDebug debug = KMSDebug.getInstance();

    private static String traceName;
    private static final String[] STRINGS;

	// Trace and error texts are stored masked and decoded when the class is loaded.
	static {
		String[] table = new String[16];
		table[0] = decode(unmask(""));
		table[1] = decode(unmask(""));
		table[2] = decode(unmask(""));
		table[3] = decode(unmask(""));
		table[4] = decode(unmask(""));
		table[5] = decode(unmask(""));
		table[6] = decode(unmask(""));
		table[7] = decode(unmask(""));
		table[8] = decode(unmask(""));
		table[9] = decode(unmask(""));
		table[10] = decode(unmask(""));
		table[11] = decode(unmask(""));
		table[12] = decode(unmask(""));
		table[13] = decode(unmask(""));
		table[14] = decode(unmask(""));
		table[15] = decode(unmask(""));
		STRINGS = table;
		traceName = decode(unmask(""));
	}

    ResponseBuilder(SpikeMessage2 header, SpikeResponse3 routingInfo, SpikeResponse2 payload, byte registrationType, byte responseType, byte flag4, byte flag5, CryptoHelper crypto) throws KLMException {
    	debug.entry(STRINGS[13], traceName, STRINGS[15]);
    	build(header, routingInfo, payload, registrationType, responseType, flag4, flag5, crypto);
    	debug.entry(STRINGS[13], traceName, STRINGS[14]);
    }

	/**
	 * Keeps its own copy of the bytes in data, while parsing reads the array passed in.
	 */
	ResponseBuilder(byte[] bytes, CryptoHelper crypto, ProtocolSession session) throws KLMException {
		debug.entry(STRINGS[1], traceName, STRINGS[2]);
		data = new byte[bytes.length];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		parse(bytes, crypto, session);
		debug.exit(STRINGS[1], traceName, STRINGS[2]);
	}

    /*
     * Construct message using the original message header, the routingInfo
     * message, and the payload to be included.
     */
    void build(SpikeMessage2 header, SpikeResponse3 routingInfo, SpikeResponse2 payload, byte registrationType, byte responseType, byte flag1, byte flag2, CryptoHelper crypto) throws KLMException {
    	debug.entry(STRINGS[1], traceName, STRINGS[0]);

        int baseLength = 4;  // Request/Response Length

    	// Client information is derived from the original header with type 33, and its length
    	// joins the 4-byte length prefix in baseLength.
    	SpikeMessage2 clientInfo = new SpikeMessage2(header, (byte) 33, false);
    	baseLength += clientInfo.getLength();

    	byte messageType = 0;
    	// Any nonzero flag switches the message type from 0 to 112.
    	if (flag1 != 0 || flag2 != 0) {
    		messageType = (byte) 112;
    	}
    	message = new SpikeMessage(routingInfo, payload, registrationType, (byte) 33, messageType, responseType, flag1, flag2, crypto);

        // client information, two marker bytes, a 2-byte length and the message itself
        int messageEnd = baseLength + 2 + 2 + message.getTotalLength();
        // The body length leaves out the first 4 bytes of messageEnd and covers the client info,
        // markers, length and message. With 30 bytes of client info and a 50-byte message,
        // messageEnd is 88, bodyLen is 84 and totalLen is 88 plus the trailer size.
        int bodyLen = messageEnd - 4;
        int totalLen = messageEnd + SpikeMessage3.getHeaderLength(1073);

        // Four extra bytes hold the total length itself. In the example the array is 92 bytes plus
        // the trailer, and the trailer starts at 8 + bodyLen = 92.
        data = new byte[totalLen + 4];
        totalLength = new BigInteger("" + totalLen);
        bodyLength = new BigInteger("" + bodyLen);

        // Both lengths are written as 4-byte fields at offsets 0 and 4, which is why copying
        // starts at index 8.
        System.arraycopy(RequestHandler.intToPaddedBytes(totalLen, 4), 0, data, 0, 4);
        System.arraycopy(RequestHandler.intToPaddedBytes(bodyLen, 4), 0, data, 4, 4);

        int index = 8;

        System.arraycopy(clientInfo.getRawData(), 0, data, index, clientInfo.getLength());
        index += clientInfo.getLength();

        data[index] = (byte) 0x21;
        index++;
        data[index] = (byte) 0xFE;
        index++;

        // The 2-byte length counts the message plus four.
        System.arraycopy(RequestHandler.intToPaddedBytes(4 + message.getTotalLength(), 2), 0, data, index, 2);
        index += 2;

        System.arraycopy(message.getData(), 0, data, index, message.getTotalLength());
        index += message.getTotalLength();

        // The trailer is computed over bodyLen bytes from offset 8 with the client information
        // flag, and it fills the last part of the array.
        SpikeMessage3 message3 = new SpikeMessage3(data, 8, bodyLen, 1073, crypto, clientInfo.getFlagB());
        System.arraycopy(message3.getMessage(), 0, data, index, message3.getTotalLength());

        // Re-reading the finished array gives getParser the same view a received response would
        // give.
        parser = new SpikeEnvelope(data);
        debug.exit(STRINGS[1], traceName, STRINGS[0]);
    }

    void parse(byte[] bytes, CryptoHelper crypto, ProtocolSession session) throws KLMException {
    	debug.entry(STRINGS[1], traceName, STRINGS[12]);
    	debug.entry(STRINGS[13], traceName, STRINGS[11] + bytes.length);
    	// The envelope gives the header and the index where the body starts, and the bytes at that
    	// index must be the 0x21 0xFE markers.
    	parser = new SpikeEnvelope(bytes);

		parsedMessage = parser.getPayload();
		int index = parser.getEncodedLength();

		debug.trace(STRINGS[1], traceName, STRINGS[12], STRINGS[10] + index);

		if (bytes[index] == (byte) 0x21 && bytes[index + 1] == (byte) 0xFE) {
			index += 2;
			byte[] messageLength = new byte[2];
			System.arraycopy(bytes, index, messageLength, 0, messageLength.length);
			BigInteger length = new BigInteger(messageLength);
			index += 2;

			// The message is read in place from just after the 2-byte length, and its total length
			// moves the index to the trailer.
			message = new SpikeMessage(bytes, index, true, crypto, session);
	    	index += message.getTotalLength();
		} else {
			// A missing marker pair ends parsing with KLMException code 2, 1.
			debug.trace(STRINGS[1], traceName, STRINGS[12], STRINGS[9] + bytes[index] + "" + bytes[index+1]);
			debug.exit(STRINGS[1], traceName, STRINGS[12]);
			throw new KLMException(2, 1, STRINGS[8], new Object[] { STRINGS[7] });
		}
    	SpikeMessage3 message3 = new SpikeMessage3(bytes, index);
		// Verification covers the envelope's second value in bytes from offset 8, the same region
		// build passes to the trailer, and uses the parsed header's flag. A mismatch throws
		// KLMException 2, 2 with text from SpikeWorker's resource bundle.
		if (!message3.verify(bytes, 8, parser.getSecondValue().intValue(), crypto, parsedMessage.getFlagB())) {
			debug.trace(STRINGS[1], traceName, STRINGS[6], STRINGS[5]);
			debug.exit(STRINGS[1], traceName, STRINGS[4]);
			throw new KLMException(2, 2, SpikeWorker.getResourceBundle().getString(STRINGS[3]));
		}
    	debug.exit(STRINGS[1], traceName, STRINGS[12]);
    }

    SpikeEnvelope getParser() {
    	return parser;
    }

    BigInteger getTotalLength() {
    	return totalLength;
    }

    BigInteger getBodyLength() {
    	return bodyLength;
    }

    SpikeMessage getMessage() {
    	return message;
    }

    byte[] getData() {
    	return data;
    }

	int getHeaderLength() {
		// Needs parsedMessage, so only parsed instances can answer, and the result is that
		// header's length plus 8.
		return parsedMessage.getLength() + 8;
	}

	// A single-character text carries an extra mask on its only character.
	private static char[] unmask(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1b;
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
					key = 75;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 74;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
