// Stand-in for the maker's PKCS attribute: an OID and one value, encoded as a BouncyCastle
// PKCS attribute (byte[] as OCTET STRING, String as BMPString, certificate extensions as
// Extensions).
package com.ibm.security.pkcsutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.Extensions;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.CertificateExtensions;

public class PKCSAttribute {
	private final ObjectIdentifier id;
	private final Object value;
	private final Attribute attribute;

	public PKCSAttribute(ObjectIdentifier id, Object value) throws PKCSException {
		this.id = id;
		this.value = value;
		try {
			ASN1Encodable v;
			if (value instanceof byte[]) {
				v = new DEROctetString((byte[]) value);
			} else if (value instanceof String) {
				v = new DERBMPString((String) value);
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				((CertificateExtensions) value).encode(out, true);
				v = Extensions.getInstance(out.toByteArray());
			}
			attribute = new Attribute(new ASN1ObjectIdentifier(id.toString()), new DERSet(v));
		} catch (Exception e) {
			throw new PKCSException("cannot encode attribute " + id, e);
		}
	}

	public ObjectIdentifier getAttributeId() {
		return id;
	}

	public Object getAttributeValue() {
		return value;
	}

	public byte[] encode() throws IOException {
		return attribute.getEncoded("DER");
	}
}
