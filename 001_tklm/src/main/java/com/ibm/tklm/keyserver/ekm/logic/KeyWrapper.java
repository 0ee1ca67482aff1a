/*
 * Builds or reads a DER SEQUENCE of six elements: type and version INTEGERs, a UTF8String label,
 * then three OCTET STRINGs for key, iv and protected data. Only the encoded bytes are kept; the
 * fields are not parsed back out.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The wrapping header of a key message, DER encoded: type, version, label, the wrapping key, its
 * iv (or salt) and the protected data it belongs to.
 */
class KeyWrapper {
	private byte[] encoded;

	/**
	 * Each null argument is written as an empty value, so the sequence always has six elements.
	 * Example: a null iv becomes an empty OCTET STRING.
	 */
	KeyWrapper(byte[] key, int type, int version, String label, byte[] iv, byte[] protectedData) throws KLMException {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new ASN1Integer(type));
		vector.add(new ASN1Integer(version));
		vector.add(new DERUTF8String(label == null ? "" : label));
		vector.add(new DEROctetString(key == null ? new byte[0] : key));
		vector.add(new DEROctetString(iv == null ? new byte[0] : iv));
		vector.add(new DEROctetString(protectedData == null ? new byte[0] : protectedData));
		try {
			// Encoding happens once, here; getEncoded returns this same array.
			encoded = new DERSequence(vector).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new KLMException(e);
		}
	}

	KeyWrapper(byte[] buffer, int offset) throws KLMException {
		// Reads only the first ASN.1 object from the offset onward and ignores any bytes after it.
		// Undecodable bytes or an object that is not a sequence end in a KLMException.
		try (ASN1InputStream in = new ASN1InputStream(new java.io.ByteArrayInputStream(buffer, offset, buffer.length - offset))) {
			// The stored bytes are a DER re-encoding, so getLength gives the length of that
			// encoding. It matches the span read only when the input was already DER.
			encoded = ASN1Sequence.getInstance(in.readObject()).getEncoded(ASN1Encoding.DER);
		} catch (IOException | RuntimeException e) {
			throw new KLMException(e);
		}
	}

	byte[] getEncoded() {
		return encoded;
	}

	int getLength() {
		return encoded.length;
	}

	int getSize() {
		return encoded.length;
	}
}
