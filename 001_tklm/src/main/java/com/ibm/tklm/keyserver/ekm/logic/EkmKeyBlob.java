/*
 * Encodes and decodes a DER SEQUENCE of four elements: two INTEGERs, an OCTET STRING of key bytes,
 * and a last element that is either a UTF8String label or an OCTET STRING of secret data. The
 * parsing constructor reads one slice of a larger buffer, and toDer writes the same layout back.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The DER body of a KeyBlob: variant, version, the key bytes and either a label or secret data.
 */
class EkmKeyBlob {
	private byte[] payload;
	private int variant;
	private int version;
	private String label;
	private byte[] secretData;

	EkmKeyBlob(byte[] payload, int variant, int version, String label, byte[] secretData) {
		this.payload = payload;
		this.variant = variant;
		this.version = version;
		this.label = label;
		this.secretData = secretData;
	}

	EkmKeyBlob(byte[] payload, int variant, int version, String label, String name) {
		this(payload, variant, version, name, (byte[]) null);
	}

	EkmKeyBlob(byte[] buffer, int offset, int length) throws KLMException {
		try {
			// Copying just the slice keeps the parser from reading bytes past the blob. A bad
			// offset or length throws from arraycopy, and the catch below turns that into a
			// KLMException.
			byte[] der = new byte[length];
			System.arraycopy(buffer, offset, der, 0, length);
			ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
			// intValueExact throws if the INTEGER does not fit an int. A sequence with fewer than
			// four elements also fails here or below with a runtime exception, so every malformed
			// input ends as a KLMException.
			variant = ASN1Integer.getInstance(sequence.getObjectAt(0)).intValueExact();
			version = ASN1Integer.getInstance(sequence.getObjectAt(1)).intValueExact();
			payload = ASN1OctetString.getInstance(sequence.getObjectAt(2)).getOctets();
			ASN1Encodable last = sequence.getObjectAt(3);
			// Only a DERUTF8String counts as a label; any other last element must be an octet
			// string. So parsing sets exactly one of label and secretData and leaves the other
			// null.
			if (last instanceof DERUTF8String) {
				label = ((DERUTF8String) last).getString();
			} else {
				secretData = ASN1OctetString.getInstance(last).getOctets();
			}
		} catch (IOException | RuntimeException e) {
			throw new KLMException(e);
		}
	}

	byte[] toDer() throws KLMException {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new ASN1Integer(variant));
		vector.add(new ASN1Integer(version));
		vector.add(new DEROctetString(payload));
		// Secret data wins when it is set; otherwise the label is written, with null written as an
		// empty string. A blob with a null label therefore parses back with label "".
		vector.add(secretData != null ? new DEROctetString(secretData) : new DERUTF8String(label == null ? "" : label));
		try {
			return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new KLMException(e);
		}
	}

	byte[] getPayload() {
		return payload;
	}

	String getLabel() {
		return label;
	}

	byte[] getSecretData() {
		return secretData;
	}

	int getVariant() {
		return variant;
	}
}
