package com.ibm.tklm.keyserver.ekm.logic;

import java.math.BigInteger;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * The opening block of a message: an 8-byte header (2 tag bytes, the length that follows the
 * first 4 bytes, the length of the signed data that starts at byte 8) and the key record. Read
 * from a message, or written for a reply from a record and the two lengths.
 */
public class ByteReader {
	KeyRecord keyRecord;
	private byte[] encoded;
	private int totalLength;
	private BigInteger dataLength;

	public ByteReader(byte[] data) throws KLMException {
		encoded = data;
		readHeader();
		keyRecord = new KeyRecord(data, 8);
	}

	public ByteReader(KeyRecord record, int totalLength, int dataLength) throws KLMException {
		keyRecord = record;
		this.totalLength = totalLength;
		this.dataLength = BigInteger.valueOf(dataLength);
		encoded = new byte[8 + record.getLength()];
		System.arraycopy(RequestHandler.intToPaddedBytes(totalLength, 2), 0, encoded, 2, 2);
		System.arraycopy(RequestHandler.intToPaddedBytes(dataLength, 4), 0, encoded, 4, 4);
		System.arraycopy(record.getData(), 0, encoded, 8, record.getLength());
	}

	/** Reads the two lengths of the header. */
	void readHeader() throws KLMException {
		if (encoded == null || encoded.length < 12) {
			throw new KLMException(2, 1, "");
		}
		totalLength = ((encoded[2] & 0xFF) << 8) | (encoded[3] & 0xFF);
		dataLength = new BigInteger(1, new byte[] { encoded[4], encoded[5], encoded[6], encoded[7] });
	}

	KeyRecord readKeyRecord() {
		return keyRecord;
	}

	KeyRecord getRecord() {
		return keyRecord;
	}

	KeyRecord getWorker() {
		return keyRecord;
	}

	/** Offset of the field after the key record. */
	int getOffset() {
		return 8 + keyRecord.getLength();
	}

	int getPosition() {
		return getOffset();
	}

	int getEncodedLength() {
		return getOffset();
	}

	byte[] getEncoded() {
		return encoded;
	}

	byte[] getBytes() {
		return encoded;
	}

	BigInteger getDataLength() {
		return dataLength;
	}

	BigInteger getLength() {
		return dataLength;
	}

	String getSummary() {
		return totalLength + " " + dataLength + " " + TKLMUtil.byteArrayToHexString(keyRecord.getData());
	}
}
