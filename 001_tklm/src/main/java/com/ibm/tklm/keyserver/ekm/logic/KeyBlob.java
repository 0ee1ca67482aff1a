/*
 * Builds and parses a key packet made of a tag byte 0x10, a sub-tag byte, a 2-byte body length and
 * a body. The building constructor uses sub-tag 0x01 and fills the body with the DER form of an
 * EkmKeyBlob. That EkmKeyBlob is made from the key data, the type, and either a secret label or
 * extra EKM data. The parsing constructor calls parse, which checks the header and lengths and
 * keeps a copy of the packet. parse then reads the body through EkmKeyBlob for sub-tag 0x01, or as
 * a raw AES key turned into a SecretKey for sub-tag 0x20.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public class KeyBlob {

	/**
	 * Body length from bytes 2 and 3 of a parsed packet; the building constructor never sets it.
	 */
	BigInteger bodyLength;
	/**
	 * Tag and sub-tag; parse overwrites both from the input.
	 */
	byte[] header = new byte[2];
	/**
	 * Set only when parse meets sub-tag 0x20 with a non-empty body, and null otherwise.
	 */
	SecretKey secretKey;

	byte[] keyData;
	int type;
	String name;
	byte[] auxData;
	/**
	 * When built, the whole packet length including the 4 header bytes. When parsed, it is derived
	 * from bodyLength.
	 */
	BigInteger totalLength;
	byte[] packet;
	private KMSDebug debug = KMSDebug.getInstance();
	private static final String[] strings = new String[] {
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")),
			decipher(toCipherChars("")), decipher(toCipherChars("")) };
	private static String className = decipher(toCipherChars(""));

	KeyBlob(String secret, byte[] ekmData, byte[] keyData, int type)
			throws KLMException {
		debug.entry(strings[3], className, strings[7]);

		header[0] = 0x10;// Tag
		header[1] = 0x01;// Sub-tag
		this.keyData = keyData;
		this.type = type;

		// Exactly one of name and auxData is set: name from secret when ekmData is null, auxData
		// otherwise. The same choice picks which EkmKeyBlob constructor builds the body.
		if (ekmData == null) {
			this.name = secret;
		} else {
			this.auxData = ekmData;
		}

		byte[] b;
		if (ekmData != null) {
			EkmKeyBlob ekmKeyBlob = new EkmKeyBlob(keyData, type, 0, null,
					ekmData);
			b = ekmKeyBlob.toDer();
		} else {
			EkmKeyBlob ekmKeyBlob = new EkmKeyBlob(keyData, type, 0, null,
					secret);
			b = ekmKeyBlob.toDer();
		}
		// The packet is the body plus 2 header bytes plus 2 length bytes. A 200-byte DER body
		// gives a 204-byte packet whose bytes 2 and 3 carry 200 from intToPaddedBytes.
		packet = new byte[b.length + header.length + 2];
		totalLength = new BigInteger("" + packet.length);
		System.arraycopy(header, 0, packet, 0, header.length);
		byte[] a = RequestHandler.intToPaddedBytes(b.length, 2);
		System.arraycopy(a, 0, packet, 2, 2);
		System.arraycopy(b, 0, packet, 4, b.length);
		debug.exit(strings[3], className, strings[7]);
	}

	/**
	 * Builds a blob from a packet already in buffer at offset; every field comes from parse.
	 */
	KeyBlob(byte[] buffer, int offset) throws KLMException {
		debug.entry(strings[3], className, strings[5]);
		parse(buffer, offset);
		debug.exit(strings[3], className, strings[5]);
	}

	void parse(byte[] buffer, int Offset) throws KLMException {
		int iterator = Offset;
		debug.entry(strings[3], className, strings[4]);
		// Needs the 4 header and length bytes and tag 0x10; any sub-tag passes this check.
		if (Offset < 0 || buffer.length - Offset < header.length + 2) {
			debug.exit(strings[3], className, strings[4], strings[2]);
			throw new KLMException(2, 1, strings[2]);
		}
		System.arraycopy(buffer, iterator, header, 0, header.length);
		if (header[0] != 0x10) {
			debug.exit(strings[3], className, strings[4], strings[2]);
			throw new KLMException(2, 1, strings[2]);
		}
		iterator += header.length;

		// big endian
		byte[] b = new byte[2];
		b[0] = buffer[iterator];
		iterator++;
		b[1] = buffer[iterator];
		iterator++;
		// The two bytes are signed big-endian, so 0x80 0x00 yields -32768, which is rejected
		// below. totalLength is derived from it on the next line.
		bodyLength = new BigInteger(b);
		totalLength = bodyLength.add(new BigInteger(""));
		// Rejects negative lengths, a packet longer than the bytes from Offset, and a body longer
		// than the bytes after the header, which keeps both copies inside buffer.
		if (bodyLength.signum() < 0 || totalLength.signum() < 0
				|| totalLength.compareTo(BigInteger.valueOf(buffer.length - Offset)) > 0
				|| bodyLength.compareTo(BigInteger.valueOf(buffer.length - iterator)) > 0) {
			debug.exit(strings[3], className, strings[4], strings[2]);
			throw new KLMException(2, 1, strings[2]);
		}
		packet = new byte[totalLength.intValue()];

		System.arraycopy(buffer, Offset, packet, 0, totalLength.intValue());

		// An empty body, or a sub-tag other than 0x01 or 0x20, leaves the key fields unset; only
		// header, lengths and packet are filled.
		if (bodyLength.intValue() > 0) {
			if (header[1] == 0x01) {
				// EkmKeyBlob parses the body in place and supplies the key data, label, secret
				// data and variant.
				EkmKeyBlob ekmKeyBlob = new EkmKeyBlob(buffer, iterator,
						bodyLength.intValue());
				keyData = ekmKeyBlob.getPayload();
				this.name = ekmKeyBlob.getLabel();
				auxData = ekmKeyBlob.getSecretData();
				type = ekmKeyBlob.getVariant();
			} else {
				if (header[1] == 0x20 && bodyLength.intValue() != 0) {
					// The whole body is taken as raw AES key bytes and turned into a SecretKey by
					// SecretKeyFactory with Crypto's provider. type is then fixed at 2.
					byte[] rawKey = new byte[bodyLength.intValue()];
					System.arraycopy(buffer, iterator, rawKey, 0, rawKey.length);

					AESKeySpec keySpec = null;
					try {
						keySpec = new AESKeySpec(rawKey);
						SecretKeyFactory keyFactory = SecretKeyFactory
								.getInstance(strings[1],
										Crypto.getStaticProviderName());
						secretKey = keyFactory.generateSecret(keySpec);
						type = 2;
					} catch (NoSuchAlgorithmException e) {
						debug.exit(strings[3], className, strings[4], strings[0]
								+ e.getMessage());
						throw new KLMException(2, 5, e.getMessage());
					} catch (InvalidKeyException e) {
						debug.exit(strings[3], className, strings[4], strings[0]
								+ e.getMessage());
						throw new KLMException(2, 5, e.getMessage());
					} catch (InvalidKeySpecException e) {
						debug.exit(strings[3], className, strings[4], strings[0]
								+ e.getMessage());
						throw new KLMException(2, 5, e.getMessage());
					} catch (NoSuchProviderException e) {
						debug.exit(strings[3], className, strings[4], strings[0]
								+ e.getMessage());
						throw new KLMException(2, 5, e.getMessage());
					}
				}
			}
		}
		debug.exit(strings[3], className, strings[4]);
	}

	SecretKey getSecretKey() {
		debug.entry(strings[3], className, strings[11]);
		debug.exit(strings[3], className, strings[11]);
		return secretKey;
	}

	byte[] getKeyData() {
		debug.entry(strings[3], className, strings[6]);
		debug.exit(strings[3], className, strings[6]);
		return keyData;
	}

	String getName() {
		debug.entry(strings[3], className, strings[8]);
		debug.exit(strings[3], className, strings[8]);
		return name;
	}

	byte[] getAuxData() {
		debug.entry(strings[3], className, strings[10]);
		debug.exit(strings[3], className, strings[10]);
		return auxData;
	}

	int getType() {
		debug.entry(strings[3], className, strings[12]);
		debug.exit(strings[3], className, strings[12]);
		return type;
	}

	int getTotalLength() {
		debug.entry(strings[3], className, strings[13]);
		debug.exit(strings[3], className, strings[13]);
		return totalLength.intValue();
	}

	byte[] getPacket() {
		debug.entry(strings[3], className, strings[9]);
		debug.exit(strings[3], className, strings[9]);
		return packet;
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
		// One-char text gets an extra 0x20 mask; longer text was returned as is.
		chars[0] ^= 0x20;
		return chars;
	}

	// second stage of the string table cipher: rotating five-value XOR mask
	private static String decipher(char[] chars) {
		// Keys rotate by index mod 5 through 6, 50, 42, 40 and 32, so index 3 uses 40. The result
		// is interned.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 42;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 32;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Aliases: getLength is the total packet length, getBytes the packet, getLabel the auxData
	 * bytes (not name), getWrappedKey the keyData, and getKeyVersion the type.
	 */
	int getLength() {
		return getTotalLength();
	}

	byte[] getBytes() {
		return getPacket();
	}

	byte[] getLabel() {
		return getAuxData();
	}

	byte[] getWrappedKey() {
		return getKeyData();
	}

	int getKeyVersion() {
		return getType();
	}
}
