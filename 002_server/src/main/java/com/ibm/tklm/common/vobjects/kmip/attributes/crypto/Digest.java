/*
 * Holds the KMIP Digest attribute. Each DigestValue keeps a HashAlgorithmType position, the digest
 * bytes and a key format number. Static helpers convert between bytes and upper-case hex text,
 * which toString uses.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;

public class Digest extends MultiValuedAttribute {

	public Digest() {
		super(Types.DIGEST);
	}

	public DigestValue getValueAt(int index) {
		return (DigestValue) super.getValueAt(index);
	}

	public Digest(DigestValue value) {
		super(Types.DIGEST, value);
	}

	/** A digest made with the HashAlgorithmType of this name, of a key in this KeyFormat (ordinal). */
	public Digest(String algorithm, byte[] digest, int format) {
		// The algorithm name must match a HashAlgorithmType constant exactly, or valueOf throws
		// IllegalArgumentException.
		this(new DigestValue(HashAlgorithmType.valueOf(algorithm).ordinal(), digest, format));
	}

	/**
	 * Each byte is masked to 0..255 and written as two upper-case hex digits, so {0x0A, (byte)
	 * 0xFF} gives "0AFF".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (byte b : bytes) {
			buffer.append(String.format("%02X", b & 0xff));
		}
		return buffer.toString();
	}

	public static String byteArrayToHexString(byte[] bytes) {
		return toHexString(bytes);
	}

	/**
	 * Reads two characters per byte, so "0AFF" gives {10, -1}. An odd trailing character is
	 * dropped, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] toHexBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static class DigestValue implements AVI {
		private int value;
		private byte[] digest;
		private int format;

		public DigestValue(int value, byte[] digest, int format) {
			this.value = value;
			this.digest = digest;
			this.format = format;
		}

		public int getValue() {
			return value;
		}

		public byte[] getDigest() {
			return digest;
		}

		public int getFormat() {
			return format;
		}

		/**
		 * Gives the algorithm position, the hex digest and the format, separated by spaces.
		 */
		public String toString() {
			return value + " " + toHexString(digest) + " " + format;
		}
	}
}
