/*
 * Builds and reads a framed binary message: an optional four-byte prefix (marker byte, type,
 * two-byte total length), then four-byte body and data lengths, a DeviceRecord, a ResponseRecord,
 * a two-byte tag with a two-byte body size, a body chosen by the tag's type byte, and a trailing
 * KeyBlob2. The long constructor sums the part sizes, fills encoded, then builds the KeyBlob2 over
 * the data span and appends it. The byte-array constructors call parse, which expects the prefix,
 * or parseUnwrapped, which does not. Both copy the frame into encoded and check the trailing
 * KeyBlob2 with verify, throwing KLMException on any failure.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.math.BigInteger;

public class ParsedMessage {

	/**
	 * Low six bits of the first frame byte; parse accepts only 0x25 there, and the builder writes
	 * that byte as 0x65, with bit 6 also set.
	 */
	byte marker;
	byte messageType;
	/**
	 * Two-byte signed field; set by the building constructor (bodyLen + 4) and by parse, while
	 * parseUnwrapped leaves it unset.
	 */
	BigInteger totalLength;
	BigInteger bodyLength;
	/**
	 * Byte count of the span the trailing KeyBlob2 covers, starting at offset 12 with the prefix
	 * or 8 without it.
	 */
	BigInteger dataLength;
	DeviceRecord header;
	ResponseRecord descriptor;
	/**
	 * Two bytes found just before the body size; index 1 holds the message type, which picks the
	 * body class when parsing.
	 */
	byte tagBytes[] = new byte[2];
	BigInteger bodySize;
	/**
	 * Trailing KeyBlob2 read by the parsing paths; the building constructor keeps its KeyBlob2 in
	 * a local and leaves this null.
	 */
	KeyBlob2 seal;
	Object body = null;
	
	/**
	 * Whole frame: built in place by the long constructor, or copied out of the input buffer by
	 * the parsers so verify runs over this copy.
	 */
	byte[] encoded;
	BigInteger encodedLength;
	private KMSDebug logger = KMSDebug.getInstance();
	/**
	 * Class label set once by the static block and passed to every logger call.
	 */
	private static String source;
	
	byte reserved1;
	byte reserved2;
	
	boolean flag = false;

	/**
	 * Labels for logger entry and exit calls and KLMException messages, filled once by the static
	 * block and used by position.
	 */
	private static final String[] strings;

	static {
		String[] encodedStrings = {
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", ""
		};
		String[] decoded = new String[encodedStrings.length];
		for (int i = 0; i < encodedStrings.length; i++) {
			decoded[i] = decodeString(xorChars(encodedStrings[i]));
		}
		strings = decoded;
		source = decodeString(xorChars(""));
	}
	
	ParsedMessage(DeviceRecord header, ResponseRecord descriptor, byte mtype, String[] path, byte[][] a_form_a_kc1_record, byte[][] b_form_a_kc2_record, KeyBlock mtkb, byte operation, byte kauri[], int epoch_id, byte[] snmac, byte[] mac, byte restriction_flag, byte id1, byte id2, byte id3, byte id4, CryptoHelper crypto) throws KLMException {
		logger.entry(strings[0], source, strings[24]);
		int offset = 4;
		boolean pad_flag = true;
		// Type 0xFE asks DeviceRecord for no padding and, further down, leaves out the four-byte
		// prefix.
		if(mtype == (byte)0xFE){	//message header v3
			pad_flag = false;
		}
		
		// Add the device record
		this.header = new DeviceRecord(header, restriction_flag, pad_flag);
		offset += this.header.getLength();
		
		// Add the processing context
		byte[] desbuf = new byte[descriptor.getTotalLength()];
		// Only these copied bytes are written into the frame; this.descriptor is not assigned on
		// this path.
		System.arraycopy(descriptor.getRaw(), 0, desbuf, 0, desbuf.length);
		// The extra 4 covers the two tag bytes and the two-byte body size written right after the
		// response record.
		offset += new ResponseRecord(desbuf, 0).getTotalLength() +4;
		
		// Add the body
		byte[] bodybuf;
		// Each accepted type builds its body object, adds that object's size to offset and keeps
		// its bytes for the copy below; any other type throws before anything is written.
		if(mtype == (byte)0xE0){
			MessageParser mp = new MessageParser(path, a_form_a_kc1_record, b_form_a_kc2_record, kauri, epoch_id, snmac, mac);
			offset += mp.getLength();			
			this.body = mp;
			bodybuf = mp.getEncoded();
		} 
		
		else if (mtype == (byte)0xFE) {
			MessageHeader3 mf = new MessageHeader3(id1, id2, id3, id4);
			offset += mf.getTotalSize();
			body = mf;
			bodybuf = mf.getBuffer();
		}
		
		else if(mtype == (byte)0xE1) {
			MessageEnvelope me = new MessageEnvelope(path, a_form_a_kc1_record, b_form_a_kc2_record, mtkb, operation, epoch_id, snmac, mac);
			offset += me.getTotalSize();
			this.body = me;
			bodybuf = me.getData();
		} 
		
		else {			
			// Mesage type not recognized
			logger.exit(strings[0], source, strings[24], strings[23]);
			throw new KLMException(2, 6, strings[22]);
		}
		
		// Size the trailing key blob
		int dataLen = offset - 4;
		// Example with a 20-byte device record, 30-byte response record and 50-byte body: offset
		// ends at 4+20+34+50=108, dataLen=104, bodyLen=108+H where H is KeyBlob2.headerLength,
		// totalLen=112+H, and encoded gets bodyLen+8 bytes, or bodyLen+4 for 0xFE.
		int bodyLen;
		// A CryptoHelper selects the 1024 sizing, both here and when the KeyBlob2 is built below;
		// without one both use 0.
		if (crypto == null) {
			bodyLen = offset + KeyBlob2.headerLength(0);
		} else {
			bodyLen = offset + KeyBlob2.headerLength(1024);
		}
		int totalLen = bodyLen + 4;
		
		// The 0xFE frame is four bytes shorter because it has no prefix.
		if (mtype == (byte)0xFE) {
			//no header 2 for header 3
			this.encoded = new byte[bodyLen + 4];
		}
		else {	
			this.encoded = new byte[totalLen + 4];
		}
		
		this.encodedLength = new BigInteger("" + this.encoded.length);
		this.bodySize = new BigInteger(""+bodybuf.length);
		this.dataLength = new BigInteger("" + dataLen);
		this.bodyLength = new BigInteger("" + bodyLen);
		this.totalLength = new BigInteger("" + totalLen);
		
		// 0x25 is the low six bits of the 0x65 byte written at position 0, the same value parse
		// extracts.
		this.marker = 0x25;	//0b00100101
		this.messageType = mtype;
		// These are the same two bytes written before the body size, where parse reads them back
		// into tagBytes.
		this.tagBytes[0] = 33;
		this.tagBytes[1] = mtype;
		
		// Write out the whole message
		int idx = 0;
		// Prefix is 0x65, type and two-byte totalLen; after it idx is 4, so the device record
		// lands at 12 here, or at 8 for 0xFE.
		if (mtype != (byte)0xFE){
			// Additional serialization for message header 2, not present for header 3
			this.encoded[idx] = 0x65;
			this.encoded[++idx] = this.messageType;				// Message type 
			System.arraycopy(RequestHandler.intToPaddedBytes(totalLen, 2), 0, encoded, ++idx, 2); //padded totallength 
			idx += 2;
		}
		
		// common header fields  -- Bodylength and datalength
		System.arraycopy(RequestHandler.intToPaddedBytes(bodyLen, 4), 0, this.encoded, idx, 4);
		idx += 4;
		System.arraycopy(RequestHandler.intToPaddedBytes(dataLen, 4), 0, this.encoded, idx, 4);
		idx += 4;		

		// Write header, descriptor, and then the body
		System.arraycopy(this.header.getData(), 0, this.encoded, idx, this.header.getLength());
		idx += this.header.getLength();
		System.arraycopy(desbuf, 0, this.encoded, idx, desbuf.length);
		// Tag and body size sit directly after the response record, then the body; idx ends where
		// the KeyBlob2 is appended.
		this.encoded[idx+desbuf.length] = 33;
		this.encoded[idx+desbuf.length+1] = mtype;
		System.arraycopy(RequestHandler.intToPaddedBytes(bodybuf.length, 2), 0, this.encoded, idx+desbuf.length+2, 2);
		System.arraycopy(bodybuf, 0, this.encoded, idx+desbuf.length+4, bodybuf.length);
		idx += desbuf.length +4;
		idx += bodybuf.length;
		
		// Add kbh2
		KeyBlob2 kbh2 = null;
		// The KeyBlob2 is computed over dataLen bytes starting just after the length words (12
		// with the prefix, 8 without), that is the device record through the body, so it has to
		// come after those bytes are written.
		if(mtype != (byte)0xFE){
			if(crypto == null ){
				kbh2 = new KeyBlob2(this.encoded, 12, dataLen, 0, crypto);
			} else {
				kbh2 = new KeyBlob2(this.encoded, 12, dataLen, 1024, crypto);
			}
		} else {
			if(crypto == null ){
				kbh2 = new KeyBlob2(this.encoded, 8, dataLen, 0, crypto);
			} else {
				kbh2 = new KeyBlob2(this.encoded, 8, dataLen, 1024, crypto);
			}
		}

		System.arraycopy(kbh2.getEncoded(), 0, this.encoded, idx, kbh2.getTotalLength());
		
		logger.exit(strings[0], source, strings[24]);
	}
	
	// Constructor for incoming byte array
	ParsedMessage(byte[] buf, int idx, CryptoHelper crypto) throws KLMException {
		logger.entry(strings[0], source, strings[2]);
		parse(buf, idx, crypto);
		logger.exit(strings[0], source, strings[2]);
	}
	
	// Incoming byte array with no header 2.0
	ParsedMessage(byte[] buf, int idx, boolean noheader, CryptoHelper crypto) throws KLMException {
		logger.entry(strings[0], source, strings[2]);
		parseUnwrapped(buf, idx, crypto);
		logger.exit(strings[0], source, strings[2]);
	}

	// Parse incoming byte array
	void parse(byte[] buf, int idx, CryptoHelper crypto) throws KLMException {
		logger.entry(strings[0], source, strings[12]);
		int start = idx;
		byte oflag, lsb;
		// For 0x65, bit 7 gives oflag 0, bit 6 gives lsb 1 and the low six bits give 0x25, the
		// only combination accepted.
		oflag = (byte)(buf[idx] >> 7);
		lsb = (byte)(buf[idx] << 1 >> 7);
		this.marker = (byte)(buf[idx] & 0x3F);
		++idx;
		if ((oflag != 0) || (lsb != 1) || (marker != 0x25)) {
			logger.exit(strings[0], source, strings[12], strings[10]);
            throw new KLMException(2, 1, strings[8]);
		}

		this.messageType = buf[idx];
		++idx;
		byte[] totalLen = new byte[2];
		totalLen[0] = buf[idx];
		++idx;
		totalLen[1] = buf[idx];
		++idx;
		// BigInteger reads the two bytes as signed, so 0x8000 or more turns negative and
		// checkBounds rejects it.
		this.totalLength = new BigInteger(totalLen);
		this.encodedLength = totalLength.add(new BigInteger(""));
		checkBounds(start, encodedLength, buf.length, strings[12]);
		this.encoded = new byte[encodedLength.intValue()];
		System.arraycopy(buf, start, encoded, 0, encodedLength.intValue());
		
		byte[] buf4 = new byte[4]; 
		buf4[0] = buf[idx];
		++idx;
		buf4[1] = buf[idx];
		++idx;
		buf4[2] = buf[idx];
		++idx;
		buf4[3] = buf[idx];
		++idx;
		// Both four-byte lengths are read as signed big-endian values.
		this.bodyLength = new BigInteger(buf4);
		
		buf4[0] = buf[idx];
		++idx;
		buf4[1] = buf[idx];
		++idx;
		buf4[2] = buf[idx];
		++idx;
		buf4[3] = buf[idx];
		++idx;
		this.dataLength = new BigInteger(buf4);
		this.header = new DeviceRecord(buf, idx);
		idx += header.getLength();
		this.descriptor = new ResponseRecord(buf, idx);
		idx += descriptor.getTotalLength();
		System.arraycopy(buf, idx, this.tagBytes, 0, 2);
		idx += 2;
		byte[] bodyLen = new byte[2];
		bodyLen[0] = buf[idx];
		++idx;
		bodyLen[1] = buf[idx];
		++idx;
		this.bodySize = new BigInteger(bodyLen);
		// The body must fit in the buffer after its size field before a body class reads it.
		checkBounds(idx, bodySize, buf.length, strings[12]);
		// The type byte picks one of six body classes; afterwards idx moves by bodySize, however
		// many bytes the body class itself read.
		switch(tagBytes[1]) {
		case (byte)0xD6:
			this.body = new LengthPrefixedBlock(buf, idx);
			break;
		case (byte)0xDF:
			this.body = new KeyBlock2(buf, idx);
			break;
		case (byte)0xE3:
			this.body = new KeyHeader(buf, idx);
			break;
		case (byte)0xEE:
			this.body = new KeyBlobHeader(buf, idx);
			break;
		case (byte)0xEF:
			this.body = new KeyBlob3(buf,idx);
			break;
		case (byte)0xFE:
			this.body = new MessageHeader3(buf,idx);
			break;
		default:
			logger.exit(strings[0], source, strings[12], strings[13]);
			throw new KLMException(2, 6, strings[13]);
		}
		idx += bodySize.intValue();
		// The KeyBlob2 begins right after the body.
		this.seal = new KeyBlob2(buf, idx);
		
		// Validate the MAC
		checkBounds(12, dataLength, this.encoded.length, strings[12]);
		if (!this.seal.verify(this.encoded, 12, dataLength.intValue(), crypto)) {
			logger.exit(strings[0], source, strings[12], strings[11]);
			throw new KLMException(2, 2, strings[9]);
		}
		logger.exit(strings[0], source, strings[7]);
	}
	
	/**
	 * Reads like parse but for a frame that starts with the two length words; bodyLength gives its
	 * size from start, and only type 0xFE is accepted.
	 */
	void parseUnwrapped(byte[] buf, int idx, CryptoHelper crypto) throws KLMException {
		logger.entry(strings[0], source, strings[18]);
		int start = idx;
		
		byte[] buf4 = new byte[4]; 
		buf4[0] = buf[idx];
		++idx;
		buf4[1] = buf[idx];
		++idx;
		buf4[2] = buf[idx];
		++idx;
		buf4[3] = buf[idx];
		++idx;
		this.bodyLength = new BigInteger(buf4);
		
		buf4[0] = buf[idx];
		++idx;
		buf4[1] = buf[idx];
		++idx;
		buf4[2] = buf[idx];
		++idx;
		buf4[3] = buf[idx];
		++idx;
		this.dataLength = new BigInteger(buf4);
		this.encodedLength = bodyLength.add(new BigInteger(""));
		checkBounds(start, encodedLength, buf.length, strings[18]);
		this.encoded = new byte[encodedLength.intValue()];
		System.arraycopy(buf, start, encoded, 0, encodedLength.intValue());
		this.header = new DeviceRecord(buf, idx);
		idx += header.getLength();
		this.descriptor = new ResponseRecord(buf, idx);
		idx += descriptor.getTotalLength();
		System.arraycopy(buf, idx, this.tagBytes, 0, 2);
		idx += 2;
		byte[] bodyLen = new byte[2];
		bodyLen[0] = buf[idx];
		++idx;
		bodyLen[1] = buf[idx];
		++idx;
		this.bodySize = new BigInteger(bodyLen);
		checkBounds(idx, bodySize, buf.length, strings[18]);
		switch(tagBytes[1]) {
		case (byte)0xFE:
			this.body = new MessageHeader3(buf,idx);
			break;
		default:
			logger.exit(strings[0], source, strings[18], strings[13]);
			throw new KLMException(2, 6, strings[9]);
		}
		idx += bodySize.intValue();
		this.seal = new KeyBlob2(buf, idx);
		
		// Validate the MAC
		checkBounds(8, dataLength, this.encoded.length, strings[18]);
		if (!this.seal.verify(this.encoded, 8, dataLength.intValue(), crypto)) {
			logger.exit(strings[0], source, strings[18], strings[11]);
			throw new KLMException(2, 2, strings[9]);
		}
		logger.exit(strings[0], source, strings[18]);
	}
	
	/**
	 * Rejects an offset outside 0..limit, a negative length, or a length past limit - offset; the
	 * subtraction is done in long so it cannot overflow. With offset 10 and limit 100, length 90
	 * passes and 91 throws.
	 */
	private void checkBounds(int offset, BigInteger length, int limit, String method) throws KLMException {
		if (offset < 0 || offset > limit || length.signum() < 0
				|| length.compareTo(BigInteger.valueOf((long) limit - offset)) > 0) {
			logger.exit(strings[0], source, method, strings[10]);
			throw new KLMException(2, 1, strings[8]);
		}
	}
	
	byte getMarker(){
		logger.entry(strings[0], source, strings[19]);
		logger.exit(strings[0], source, strings[19]);
		return marker;
	}
	
	byte getMessageType(){
		logger.entry(strings[0], source, strings[4]);
		logger.exit(strings[0], source, strings[4]);
		return messageType;
	}
	
	/**
	 * Meaningful after the building constructor or parse; parseUnwrapped never sets totalLength.
	 */
	int getTotalLength(){
		logger.entry(strings[0], source, strings[16]);
		logger.exit(strings[0], source, strings[16]);
		return totalLength.intValue();
	}
	
	int getBodyLength(){
		logger.entry(strings[0], source, strings[3]);
		logger.exit(strings[0], source, strings[3]);
		return bodyLength.intValue();
	}
	
	int getDataLength(){
		logger.entry(strings[0], source, strings[6]);
		logger.exit(strings[0], source, strings[6]);
		return dataLength.intValue();
	}
	
	DeviceRecord getHeader(){
		logger.entry(strings[0], source, strings[5]);
		logger.exit(strings[0], source, strings[5]);
		return header;
	}
	
	/**
	 * Set only by the parsing paths; a message from the building constructor returns null here.
	 */
	ResponseRecord getDescriptor(){
		logger.entry(strings[0], source, strings[1]);
		logger.exit(strings[0], source, strings[1]);
		return descriptor;
	}
	
	/**
	 * Returns the live array, so a caller's changes alter this message.
	 */
	byte[] getTagBytes(){
		logger.entry(strings[0], source, strings[21]);
		logger.exit(strings[0], source, strings[21]);
		return tagBytes;
	}
	
	/**
	 * The concrete class follows the type byte: one of the builder's three or the parser's six.
	 */
	Object getBody(){
		logger.entry(strings[0], source, strings[15]);
		logger.exit(strings[0], source, strings[15]);
		return body;
	}
	
	int getBodySize(){
		logger.entry(strings[0], source, strings[14]);
		logger.exit(strings[0], source, strings[14]);
		return bodySize.intValue();
	}
	
	int getEncodedLength(){
		logger.entry(strings[0], source, strings[20]);
		logger.exit(strings[0], source, strings[20]);
		return encodedLength.intValue();
	}
	
	/**
	 * Returns the live frame array, not a copy.
	 */
	byte[] getEncoded(){
		logger.entry(strings[0], source, strings[17]);	
		logger.exit(strings[0], source, strings[17]);
		return encoded;
	}

	// Masks the first character of strings shorter than two characters; an empty string never leaves the loop
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0xb;
		return chars;
	}

	/**
	 * decodeString passes i mod 5, so the key repeats every five characters.
	 */
	private static char keyAt(int i) {
		switch(i) {
		case 0: return '.';
		case 1: return '?';
		case 2: return 8;
		case 3: return 'y';
		default: return 11;
		}
	}

	/**
	 * XORs each char of the given array in place with the repeating key, then interns the
	 * resulting String.
	 */
	private static String decodeString(char[] array) {
		int i = 0;
		do {
			array[i] ^= keyAt(i % 5);
			i++;
		} while (i < array.length);
		return new String(array).intern();
	}


	// the device record, the processing context and the body under the names the session uses
	DeviceRecord getFirstBlock() {
		return getHeader();
	}

	DeviceRecord getDeviceInfo() {
		return getHeader();
	}

	ResponseRecord getContext() {
		return getDescriptor();
	}

	Object getMessage() {
		return getBody();
	}

	/**
	 * Same live two-byte tag array as getTagBytes.
	 */
	byte[] getVersion() {
		return getTagBytes();
	}
}
