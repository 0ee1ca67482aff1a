package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;

import java.math.BigInteger;

class DeviceRecord {

	/**
	 * Fixed-size buffers that parse overwrites in place, filled from offsets 4, 12 and 24. Getters
	 * hand out these same arrays, so a caller's edits change this record.
	 */
	byte[] block8 = new byte[8];
	byte[] block12 = new byte[12];
	byte[] block4 = new byte[4];

	/**
	 * Copy of the record bytes, bigLength bytes long. The copy constructor edits this array and
	 * re-parses it.
	 */
	byte[] data;

	/**
	 * Record length read from header bytes 2 and 3. getLength narrows it with intValue.
	 */
	BigInteger bigLength;

	private KMSDebug debug = KMSDebug.getInstance();
	private static String className = decipher(toCipherChars(""));
	private static final String[] strings = new String[] {
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")) };
	boolean known = false;
	String deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN
			.getDeviceTypeName();
	int deviceTypeCode = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();

	public final static String unknownName = decipher(toCipherChars(""));

	/**
	 * Builds an updated copy of newRecord in a new array, so newRecord is left unchanged. parse
	 * then reads that copy, so the bumped counter shows up in block4 and the new state in byteD.
	 * The copy needs at least 29 bytes for these writes and 34 for parse.
	 */
	DeviceRecord(DeviceRecord newRecord, byte state, boolean bump)
			throws KLMException {
		debug.entry(strings[1], className, strings[13]);
		bigLength = newRecord.getBigLength();
		data = new byte[newRecord.getLength()];
		System.arraycopy(newRecord.getData(), 0, data, 0, newRecord.getLength());
		if (bump) {
			// increment the 4-byte counter at offset 24
			byte[] tmpCount = new byte[4];
			// Offset 24 is block4 (4 header bytes + 8 + 12). BigInteger reads the bytes as a
			// signed big-endian int, so 0x00 0x00 0x00 0xFF is 255 and goes back through
			// intToPaddedBytes as 256.
			System.arraycopy(data, 24, tmpCount, 0, tmpCount.length);
			BigInteger values = new BigInteger(tmpCount);
			tmpCount = RequestHandler.intToPaddedBytes(
					values.add(BigInteger.ONE).intValue(), 4);
			System.arraycopy(tmpCount, 0, data, 24, 4);
		}
		// Offset 28 is byteD, so the state replaces byteD in the parsed result.
		data[28] = state;
		parse(data, 0);
		debug.exit(strings[1], className, strings[13]);
	}

	/**
	 * A negative offset, fewer than 4 remaining bytes, or a header not starting with 2, 0 is
	 * rejected with KLMException(2, 1).
	 */
	DeviceRecord(byte[] buffer, int offset) throws KLMException {
		debug.entry(strings[1], className, strings[17]);

		if (offset < 0 || buffer.length - offset < 4 || buffer[offset] != 2
				|| buffer[offset + 1] != 0) {
			debug.exit(strings[1], className, strings[16], strings[15]);
			throw new KLMException(2, 1, strings[14]);
		}

		// big endian
		byte[] b = new byte[2];
		b[0] = buffer[offset + 2];
		b[1] = buffer[offset + 3];
		// BigInteger reads the two bytes as a signed big-endian value: 0x00 0x22 gives 34 and 0x80
		// 0x00 gives -32768. The next line adjusts it before the range check.
		bigLength = new BigInteger(b);
		bigLength = bigLength.add(new BigInteger(""));

		// A negative length, or one longer than the bytes left after offset, is rejected, which
		// keeps the copy below inside buffer.
		if (bigLength.signum() < 0
				|| bigLength.compareTo(BigInteger.valueOf(buffer.length - offset)) > 0) {
			debug.exit(strings[1], className, strings[16], strings[15]);
			throw new KLMException(2, 1, strings[14]);
		}

		data = new byte[bigLength.intValue()];
		System.arraycopy(buffer, offset, data, 0, bigLength.intValue());

		// parse reads from buffer at offset, not from data, so buffer needs 34 bytes from offset
		// even when bigLength is smaller.
		parse(buffer, offset);

		debug.exit(strings[1], className, strings[17]);
	}

	/*
	 * Device related information is taken from the input data as is; this
	 * method does not check its correctness.
	 */
	void parse(byte[] buffer, int offset) throws KLMException {
		debug.entry(strings[1], className, strings[5]);

		if (offset < 0 || buffer.length - offset < 34) {
			debug.exit(strings[1], className, strings[5], strings[15]);
			throw new KLMException(2, 1, strings[14]);
		}

		int iterator = offset + 4;

		System.arraycopy(buffer, iterator, block8, 0, 8);
		iterator += 8;
		System.arraycopy(buffer, iterator, block12, 0, 12);
		iterator += 12;
		System.arraycopy(buffer, iterator, block4, 0, 4);
		iterator += 4;
		byteD = buffer[iterator];
		iterator++;
		byteE = buffer[iterator];
		iterator++;
		byteF = buffer[iterator];
		iterator++;
		byteG = buffer[iterator];
		iterator++;
		byteH = buffer[iterator];
		iterator++;
		byteI = buffer[iterator];
		// the last two bytes identify the device type
		resolveDeviceType();
		debug.exit(strings[1], className, strings[5], strings[4]
				+ deviceTypeName);
	}

	byte byteD;
	byte byteE;
	byte byteF;
	byte byteG;
	// Byte H and byte I together identify the device type
	byte byteH;
	byte byteI;

	int getLength() {
		debug.entry(strings[1], className, strings[0]);
		debug.exit(strings[1], className, strings[0]);
		return bigLength.intValue();
	}

	BigInteger getBigLength() {
		debug.entry(strings[1], className, strings[11]);
		debug.exit(strings[1], className, strings[11]);
		return bigLength;
	}

	byte[] getBlock8() {
		debug.entry(strings[1], className, strings[6]);
		debug.exit(strings[1], className, strings[6]);
		return block8;
	}

	byte[] getBlock12() {
		debug.entry(strings[1], className, strings[3]);
		debug.exit(strings[1], className, strings[3]);
		return block12;
	}

	byte[] getBlock4() {
		debug.entry(strings[1], className, strings[8]);
		debug.exit(strings[1], className, strings[8]);
		return block4;
	}

	byte getByteD() {
		debug.entry(strings[1], className, strings[12]);
		debug.exit(strings[1], className, strings[12]);
		return byteD;
	}

	byte getByteE() {
		debug.entry(strings[1], className, strings[7]);
		debug.exit(strings[1], className, strings[7]);
		return byteE;
	}

	byte getByteF() {
		debug.entry(strings[1], className, strings[9]);
		debug.exit(strings[1], className, strings[9]);
		return byteF;
	}

	byte getByteG() {
		debug.entry(strings[1], className, strings[10]);
		debug.exit(strings[1], className, strings[10]);
		return byteG;
	}

	byte[] getData() {
		debug.entry(strings[1], className, strings[2]);
		debug.exit(strings[1], className, strings[2]);
		return data;
	}

	/**
	 * Raw byte H and byte I. The methods below only rename these two values and the resolved type
	 * name.
	 */
	public byte getDeviceCode() {
		return byteH;
	}

	public byte getDeviceModel() {
		return byteI;
	}

	// byte H: the device family (partition), byte I: the model (variant)
	public byte getFamilyCode() {
		return getDeviceCode();
	}

	public byte getModelCode() {
		return getDeviceModel();
	}

	public byte getPartition() {
		return getDeviceCode();
	}

	public byte getVariant() {
		return getDeviceModel();
	}

	public String getIdentifier() {
		return getDeviceTypeName();
	}

	/**
	 * Hex text of the whole data array, header included, built by TKLMUtil.byteArrayToHexString.
	 */
	String getSummary() {
		return com.ibm.tklm.common.util.TKLMUtil.byteArrayToHexString(getData());
	}

	/**
	 * Resets the name to unknownName and known to false, then sets both from byteH and byteI.
	 * deviceTypeCode is not reset, so when nothing matches it keeps its previous value, which
	 * starts as UNKNOWN's ordinal. Example: H 0x20 with I 0x10 gives DS8K, while H 0x21 with I
	 * 0x20 matches nothing.
	 */
	public void resolveDeviceType() {
		deviceTypeName = unknownName;
		known = false;
		switch (byteH) {
		case 0x00:
			switch (byteI) {
			case 0x00:
				deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN
						.getDeviceTypeName();
				deviceTypeCode = KLMDeviceType.DefaultDeviceType.UNKNOWN
						.ordinal();
				known = true;
				break;
			default:
				break;
			}
			break;
		case 0x11:
			known = true;
			deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO
					.getDeviceTypeName();
			deviceTypeCode = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
			break;
		// With H 0x10, I 0x00 gives a known UNKNOWN type, 0x10 or 0x11 gives TS3592, and 0x20 or
		// 0x21 gives LTO.
		case 0x10:
			switch (byteI) {
			case 0x00:
				known = true;
				deviceTypeName = KLMDeviceType.DefaultDeviceType.UNKNOWN
						.getDeviceTypeName();
				deviceTypeCode = KLMDeviceType.DefaultDeviceType.UNKNOWN
						.ordinal();
				break;
			case 0x10:
			case 0x11:
				known = true;
				deviceTypeName = KLMDeviceType.DefaultDeviceType.TS3592
						.getDeviceTypeName();
				deviceTypeCode = KLMDeviceType.DefaultDeviceType.TS3592
						.ordinal();

				break;
			case 0x20:
			case 0x21:
				known = true;
				deviceTypeName = KLMDeviceType.DefaultDeviceType.LTO
						.getDeviceTypeName();
				deviceTypeCode = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
				break;
			default:
				break;
			} 
			break;
		case 0x21:
			switch (byteI) {
			case 0x21:
				known = true;
				deviceTypeName = KLMDeviceType.DefaultDeviceType.DS5K
						.getDeviceTypeName();
				deviceTypeCode = KLMDeviceType.DefaultDeviceType.DS5K.ordinal();

				break;
			default:
				break;
			}
			break;
		// With H 0x20, I 0x00 or 0x10 gives DS8K and 0x20 gives DS5K. H 0x21 gives DS5K only for I
		// 0x21.
		case 0x20:
			switch (byteI) {
			case 0x00:
			case 0x10:
				known = true;
				deviceTypeName = KLMDeviceType.DefaultDeviceType.DS8K
						.getDeviceTypeName();
				deviceTypeCode = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();

				break;
			case 0x20:
				known = true;
				deviceTypeName = KLMDeviceType.DefaultDeviceType.DS5K
						.getDeviceTypeName();
				deviceTypeCode = KLMDeviceType.DefaultDeviceType.DS5K.ordinal();

				break;
			default:
				break;
			} 
			break;
		default:
			break;
		}
	}

	public boolean isKnown() {
		return known;
	}

	/**
	 * Overrides the flag set by resolveDeviceType until the next parse.
	 */
	public void setKnown(boolean known) {
		this.known = known;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public int getDeviceTypeCode() {
		return deviceTypeCode;
	}

	/**
	 * Overrides the resolved name until the next parse; deviceTypeCode stays as it was.
	 */
	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	// first stage of the string table cipher: single characters get an extra mask
	private static char[] toCipherChars(String text) {
		char[] chars = text.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		// Reached for one-char text, whose char gets an extra 0x7e mask; text of two or more chars
		// was returned unchanged above.
		chars[0] ^= 0x7e;
		return chars;
	}

	// second stage of the string table cipher: rotating five-value XOR mask
	private static String decipher(char[] chars) {
		// Each char is XORed with a key picked by its index mod 5 (74, 42, 109, 78, 126), so index
		// 7 uses 109. intern returns the pooled instance of the result.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 74;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 126;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
