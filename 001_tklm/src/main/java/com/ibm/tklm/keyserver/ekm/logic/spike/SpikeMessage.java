/*
 * Builds and reads one framed, signed message made of two four-byte offset words, a header
 * (SpikeResponse3), a trailer (SpikeResponse2), a two-byte prefix, a two-byte body length, a
 * SpikeResponse body and a SpikeMessage3 signature. The building constructor lays these parts out
 * in one byte array and signs the bytes between the offset words and the signature. The two
 * reading constructors call parse or parseAlternate, which read the same fields from a received
 * buffer, check declared lengths with checkRange, keep a frame copy in data and verify the
 * signature over it. Log and error texts come from a static table that is filled when the class
 * loads.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;

import java.math.BigInteger;

public class SpikeMessage {

	byte type;
	byte subtype;

	/**
	 * In parsed frames this comes from two big-endian bytes read as a signed value, so leading
	 * bytes 0x80 0x00 give -32768.
	 */
	BigInteger size;
	BigInteger dataOffset;
	BigInteger signatureOffset;

	SpikeResponse3 header;
	SpikeResponse2 trailer;

	/**
	 * The second byte selects the body kind; 0xFE is the only value the constructors and parsers
	 * accept.
	 */
	byte[] prefix = new byte[2];
	BigInteger bodyLength;

	SpikeMessage3 signature;

	/**
	 * Holds a SpikeResponse when prefix[1] is 0xFE, and stays null otherwise.
	 */
	Object body = null;

	/**
	 * A copy of the whole frame, so its indexes count from the frame start rather than from the
	 * caller's buffer.
	 */
	byte[] data;
	BigInteger totalLength;

	private KMSDebug log = KMSDebug.getInstance();

	private static String sourceName;
	byte reserved1;
	byte reserved2;

	boolean valid = false;

	// First step of decoding a string constant: a single character is masked on its own.
	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		int length;
		do {
			length = cs.length;
			// Arrays of two or more characters are returned as they are, so only decode's key
			// applies to them.
			if (length >= 2) {
				return cs;
			}
		} while (length == 0);
		cs[0] ^= 0x27;
		return cs;
	}

	// Second step of decoding a string constant: each character is xored with a five-byte key.
	private static String decode(char[] cs) {
		int length = cs.length;
		int i = 0;
		do {
			int key;
			// The key cycles by index modulo five; for example, index 7 gives 7 % 5 = 2 and so key
			// 80.
			switch (i % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 78;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 39;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
			i++;
		} while (i < length);
		// Interning lets equal decoded texts share one String instance.
		return new String(cs).intern();
	}

	SpikeMessage(SpikeResponse3 sr3, SpikeResponse2 sr2, byte iType,
			byte flag, byte iCategory, byte rasiswitch, byte subsystem, byte iFunction,
			CryptoHelper cryptoHelper) throws KLMException {

		log.entry(strings[0], sourceName, strings[29]);

		boolean iflag = false;
		int dataOffset = 4;

		// Only 0xFE gets past the check further down, so every header built for a finished message
		// has iflag false.
		if (iType == (byte) 0xFE) {
			iflag = false;
		} else {
			iflag = true;
		}

		header = new SpikeResponse3(sr3, flag, iflag);
		dataOffset += header.getLength();

		byte[] trailerData;

		// With no trailer, two zero bytes take its place, and the length arithmetic counts them
		// the same way.
		if (sr2 != null) {
			int trailerlen = sr2.getTotalLength();
			trailerData = new byte[trailerlen];
			System.arraycopy(sr2.getRawBytes(), 0, trailerData, 0,
					trailerData.length);

			new SpikeResponse2(trailerData, 0);
		} else {
			log.trace(strings[0], sourceName, strings[29],
					strings[28]);
			trailerData = new byte[2];
		}

		dataOffset += trailerData.length;
		dataOffset += 4; // prefix and body length

		// This runs after the header is built but before the body is built, so any other type
		// fails here.
		if (iType != ((byte) 0xFE)) {
			log.exit(strings[0], sourceName, strings[29],
					strings[27]);
			throw new KLMException(2, 6, Messages.getBundle()
					.getString(strings[18]));
		}

		SpikeResponse sr = new SpikeResponse(iCategory, rasiswitch,
				subsystem, iFunction);

		dataOffset += sr.getTotalLength();
		body = sr;

		// This local shadows the field: the field keeps the SpikeResponse, and the local holds its
		// serialized bytes.
		byte[] body = sr.getData();

		// Worked example: with a header of 10 bytes, a trailer of 2 bytes and a body of 6 bytes,
		// dataOffset here is 4+10+2+4+6 = 26, so this gives 22; the signature later starts at
		// 8+10+2+4+6 = 30, which is 8 + 22.
		int signatureDataOffset = dataOffset - 4;

		// Reserves signature space using the same 1073 that is passed to SpikeMessage3 below, plus
		// four more bytes.
		dataOffset += SpikeMessage3.getHeaderLength(1073);
		dataOffset += 4;

		data = new byte[(dataOffset)];
		// Both totalLength and size equal the buffer length, and dataOffset becomes that length
		// minus four.
		totalLength = new BigInteger(
				(new StringBuilder()).append(data.length).toString());
		bodyLength = new BigInteger((new StringBuilder()).append(body.length)
				.toString());
		signatureOffset = new BigInteger(
				(new StringBuilder()).append(
						signatureDataOffset).toString());
		this.dataOffset = new BigInteger((new StringBuilder()).append(
				(dataOffset - 4)).toString());
		size = new BigInteger((new StringBuilder()).append(data.length)
				.toString());
		// The built message keeps type 0 and stores the caller's type byte as subtype. This
		// differs from parse, which requires 0x25.
		type = 0x00;

		subtype = iType;
		int position = 0;

		prefix[0] = 0x21;
		prefix[1] = iType;

		// The first word is the buffer length minus four. The second word is the signed-span
		// length traced above.
		System.arraycopy(SpikeLogic.IntToByteArray(dataOffset - 4, 4), 0, data,
				position, 4);
		position += 4;

		System.arraycopy(
				SpikeLogic.IntToByteArray(signatureDataOffset, 4), 0,
				data, position, 4);
		position += 4;

		System.arraycopy(header.getRawData(), 0, data, position,
				header.getLength());
		position += header.getLength();

		System.arraycopy(trailerData, 0, data, position,
				trailerData.length);
		position += trailerData.length;

		// These two bytes repeat what prefix holds, so getPrefix matches the serialized frame.
		data[position++] = 0x21;
		data[position++] = iType;

		System.arraycopy(SpikeLogic.IntToByteArray(body.length, 2), 0,
				data, position, 2);
		position += 2;

		System.arraycopy(body, 0, data, position, body.length);
		position += body.length;

		SpikeMessage3 signature = null;
		// The signed region starts at 8, just after the two offset words, and 8 +
		// signatureDataOffset is where the signature is copied.
		signature = new SpikeMessage3(
				data,
				8,
				signatureDataOffset,
				1073,
				cryptoHelper,
				sr3.getFlagB());

		// If the encoded signature is longer than the reserved space, arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(signature.getEncoded(), 0, data, position,
				signature.getEncodedLength());

		log.exit(strings[0], sourceName, strings[29]);
	}

	SpikeMessage(byte[] message, int offset, CryptoHelper ch,
			ProtocolSession session) throws KLMException {
		log.entry(strings[0], sourceName, strings[25]);
		log.trace(strings[0], sourceName, strings[25],
				String.valueOf(offset));

		parse(message, offset, ch, session);

		log.exit(strings[0], sourceName, strings[25]);
	}

	/**
	 * Selects parseAlternate, which handles frames that begin directly with the two offset words.
	 */
	SpikeMessage(byte[] message, int offset, boolean alt,
			CryptoHelper ch, ProtocolSession session) throws KLMException {
		log.entry(strings[0], sourceName, strings[25]);
		log.trace(strings[0], sourceName, strings[34],
				String.valueOf(offset));

		parseAlternate(message, offset, ch, session);

		log.exit(strings[0], sourceName, strings[25]);
	}

	void parse(byte[] message, int offset, CryptoHelper ch,
			ProtocolSession session) throws KLMException {

		log.entry(strings[0], sourceName, strings[6]);

		int position = offset;

		byte compressBits = (byte) (message[position] >> 7);
		byte compressFlag = (byte) ((message[position] << 1) >> 7);

		// Only the low six bits form the type; the top two bits are read separately into locals.
		type = (byte) (message[position] & 0x3F);
		++position;

		if (type != 0x25) {
			log.exit(strings[0], sourceName, strings[6],
					(new StringBuilder(strings[9]))
					.append(type).toString());
			throw new KLMException(2, 1,
					strings[11], new Object[] { strings[13] });
		}

		subtype = message[position++];

		log.trace(strings[0], sourceName, strings[6],
				(new StringBuilder(strings[15]))
				.append(subtype).toString());

		byte[] sizeArray = new byte[2];
		sizeArray[0] = message[position++];
		sizeArray[1] = message[position++];

		size = new BigInteger(sizeArray);
		log.trace(strings[0], sourceName, strings[6],
				(new StringBuilder(strings[17]))
				.append(size.intValue()).toString());

		totalLength = size.add(new BigInteger("")); //$NON-NLS-1$
		// Bounds the frame inside message before the copy, so a declared length too large or
		// negative raises KLMException, not an array error.
		checkRange(message, offset, totalLength);
		data = new byte[(totalLength.intValue())];
		System.arraycopy(message, offset, data, 0, totalLength.intValue());

		log.trace(strings[0], sourceName, strings[6],
				(new StringBuilder(strings[21]))
				.append(position).toString());
		byte[] dataOffsetArray = new byte[4];
		dataOffsetArray[0] = message[position++];
		dataOffsetArray[1] = message[position++];
		dataOffsetArray[2] = message[position++];
		dataOffsetArray[3] = message[position++];

		dataOffset = new BigInteger(dataOffsetArray);
		log.trace(strings[0], sourceName, strings[6],
				(new StringBuilder(strings[23]))
				.append(dataOffset.intValue()).toString());

		byte[] signatureOffsetArray = new byte[4];
		signatureOffsetArray[0] = message[position++];
		signatureOffsetArray[1] = message[position++];
		signatureOffsetArray[2] = message[position++];
		signatureOffsetArray[3] = message[position++];

		signatureOffset = new BigInteger(signatureOffsetArray);
		log.trace(strings[0], sourceName, strings[6],
				(new StringBuilder(strings[5]))
				.append(signatureOffset.intValue()).toString());

		// The header is read from message at an absolute position, which is offset + 12 after
		// type, subtype, size and the two offset words.
		header = new SpikeResponse3(message, position);
		position += header.getLength();

		trailer = new SpikeResponse2(message, position);
		position += trailer.getTotalLength();

		System.arraycopy(message, position, prefix, 0, 2);
		position += 2;

		byte[] l = new byte[2];
		l[0] = message[(position++)];
		l[1] = message[(position++)];
		bodyLength = new BigInteger(l);

		log.trace(strings[0], sourceName, strings[6],
				(new StringBuilder(strings[8])).append(
						bodyLength.intValue()).toString());

		log.trace(strings[0], sourceName, strings[6],
				(new StringBuilder(strings[10]))
				.append(position).toString());

		switch (prefix[1]) {
		case (byte) 0xFE:
			// The position advances by the declared bodyLength, not by the parsed response's own
			// length.
			body = new SpikeResponse(message, position);
			log.trace(strings[0], sourceName, strings[6],
					(new StringBuilder(strings[12])).append(
							((SpikeResponse) body).getTotalLength())
							.toString());

			checkRange(message, position, bodyLength);
			position += bodyLength.intValue();
			log.trace(strings[0], sourceName, strings[6],
					(new StringBuilder(strings[19])).append(
							position).toString());

			signature = new SpikeMessage3(message, position);

			checkRange(data, 0, signatureOffset);
			// Verification starts at 12, the frame-relative start of the header in this layout,
			// and covers signatureOffset bytes of data.
			if (!signature.verify(data, 12, signatureOffset.intValue(),
					ch, header.getFlagB())) {
				log.exit(strings[0], sourceName, strings[6],
						strings[20]);

				throw new KLMException(2, 2,
						sourceName + strings[22]
								+ Messages.getBundle().getString(strings[4]));
			}

			break;

		default:
			log.exit(strings[0], sourceName, strings[14],
					(new StringBuilder(strings[16])).append(
							prefix[1]).toString());
			throw new KLMException(2, 6, Messages.getBundle()
					.getString(strings[18]));
		}

		log.exit(strings[0], sourceName, strings[7]);
	}

	void parseAlternate(byte[] message, int offset, CryptoHelper ch,
			ProtocolSession session) throws KLMException {
		log.entry(strings[0], sourceName, strings[14]);

		int position = offset;

		byte[] dataOffsetArray = new byte[4];
		dataOffsetArray[0] = message[position++];
		dataOffsetArray[1] = message[position++];
		dataOffsetArray[2] = message[position++];
		dataOffsetArray[3] = message[position++];

		// Unlike parse, there are no type, subtype or size bytes here, so the header begins at
		// offset + 8.
		this.dataOffset = new BigInteger(dataOffsetArray);
		log.exit(strings[0], sourceName,
				(new StringBuilder(strings[33])).append(
						this.dataOffset.intValue()).toString());

		byte[] signatureOffsetArray = new byte[4];
		signatureOffsetArray[0] = message[position++];
		signatureOffsetArray[1] = message[position++];
		signatureOffsetArray[2] = message[position++];
		signatureOffsetArray[3] = message[position++];

		signatureOffset = new BigInteger(signatureOffsetArray);
		log.exit(strings[0], sourceName,
				(new StringBuilder(strings[32])).append(
						signatureOffset.intValue()).toString());

		totalLength = this.dataOffset.add(new BigInteger("")); //$NON-NLS-1$
		checkRange(message, offset, totalLength);
		data = new byte[totalLength.intValue()];
		System.arraycopy(message, offset, data, 0, totalLength.intValue());

		header = new SpikeResponse3(message, position);
		position += header.getLength();

		trailer = new SpikeResponse2(message, position);
		position += trailer.getTotalLength();

		System.arraycopy(message, position, prefix, 0, 2);
		position += 2;

		byte[] l = new byte[2];
		l[0] = message[(position++)];
		l[1] = message[(position++)];
		bodyLength = new BigInteger(l);

		switch (prefix[1]) {
		case (byte) 0xFE:
			body = new SpikeResponse(message, position);

			checkRange(message, position, bodyLength);
			position += bodyLength.intValue();
			log.exit(strings[0], sourceName, strings[14],
					(new StringBuilder(strings[30])).append(
							bodyLength.intValue()).toString());

			signature = new SpikeMessage3(message, position);

			checkRange(data, 0, signatureOffset);
			// Starts at 8 because in this layout the header follows the two offset words directly.
			if (!signature.verify(data, 8, signatureOffset.intValue(),
					ch, header.getFlagB())) {
				log.exit(strings[0], sourceName, strings[14],
						strings[20]);
				throw new KLMException(2, 2, Messages.getBundle()
						.getString(strings[4]));
			}
			break;

		default:
			log.exit(strings[0], sourceName, strings[14],
					(new StringBuilder(strings[16]))
					.append(prefix[1]).toString());
			throw new KLMException(2, 6, strings[31]);
		}

		log.exit(strings[0], sourceName, strings[14]);
	}

	/**
	 * Throws unless 0 <= start <= buffer.length and 0 <= length <= buffer.length - start. For
	 * example, a 100-byte buffer with start 90 and length 11 fails because 11 > 10. The comparison
	 * uses BigInteger, so large declared lengths cannot overflow.
	 */
	private static void checkRange(byte[] buffer, int start, BigInteger length)
			throws KLMException {
		if (start < 0 || start > buffer.length || length.signum() < 0
				|| length.compareTo(BigInteger.valueOf(buffer.length - start)) > 0) {
			throw new KLMException(2, 1,
					strings[11], new Object[] { strings[13] });
		}
	}

	byte getType() {
		return type;
	}

	byte getTypeCode() {
		return type;
	}

	/**
	 * intValue keeps only the low 32 bits, but the values parsed from two- and four-byte fields
	 * always fit.
	 */
	int getSize() {
		log.entry(strings[0], sourceName, strings[26]);
		log.exit(strings[0], sourceName, strings[26]);
		return size.intValue();
	}

	int getDataOffset() {
		log.entry(strings[0], sourceName, strings[2]);
		log.exit(strings[0], sourceName, strings[2]);
		return dataOffset.intValue();
	}

	int getSignatureOffset() {
		log.entry(strings[0], sourceName, strings[24]);
		log.exit(strings[0], sourceName, strings[24]);
		return signatureOffset.intValue();
	}

	SpikeResponse3 getHeader() {
		return header;
	}

	SpikeResponse2 getTrailer() {
		return trailer;
	}

	/**
	 * Returns the field itself, so a caller's changes show up in this message.
	 */
	byte[] getPrefix() {
		return prefix;
	}

	Object getBody() {
		return body;
	}

	int getBodyLength() {
		log.entry(strings[0], sourceName, strings[3]);
		log.exit(strings[0], sourceName, strings[3]);
		return bodyLength.intValue();
	}

	int getTotalLength() {
		log.entry(strings[0], sourceName, strings[1]);
		log.exit(strings[0], sourceName, strings[1]);
		return totalLength.intValue();
	}

	/**
	 * Returns the internal frame buffer, which is the same array that was signed or verified.
	 */
	byte[] getData() {
		return data;
	}

	private static final String strings[] = new String[35];

	/**
	 * Runs prepare first, so a one-character text gets its extra mask before the cycling key is
	 * applied.
	 */
	private static String decrypt(String enc) {
		return decode(prepare(enc));
	}

	static {
		// Runs once at class load, before any constructor or method indexes the table.
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decrypt("");
		}
		sourceName = decrypt("");
	}

}
