// Stand-in for the maker's PKCS#12 safe bag: a shrouded key or certificate bag with its
// attributes, as BouncyCastle's ASN.1 SafeBag.
package com.ibm.security.pkcs12;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;

public class SafeBag {
	final PKCS12SafeBag bag;

	public SafeBag(ShroudedKeyBag key, PKCSAttributes attributes) throws IOException {
		bag = bag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, EncryptedPrivateKeyInfo.getInstance(key.key.encode()),
				attributes);
	}

	public SafeBag(CertBag cert, PKCSAttributes attributes) throws IOException, CertificateEncodingException {
		bag = bag(PKCSObjectIdentifiers.certBag, new org.bouncycastle.asn1.pkcs.CertBag(
				PKCSObjectIdentifiers.x509Certificate, new DEROctetString(cert.cert.getEncoded())), attributes);
	}

	private static PKCS12SafeBag bag(ASN1ObjectIdentifier type, ASN1Encodable value, PKCSAttributes attributes)
			throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (PKCSAttribute a : attributes.getAttributes()) {
			v.add(Attribute.getInstance(ASN1Primitive.fromByteArray(a.encode())));
		}
		return new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(type, value, new DERSet(v)));
	}
}
