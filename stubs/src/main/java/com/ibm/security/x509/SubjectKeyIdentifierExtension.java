// Stand-in for the maker's JDK subject key identifier extension; BouncyCastle's
// SubjectKeyIdentifier encodes it.
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class SubjectKeyIdentifierExtension extends Extension implements CertAttrSet {
	private final byte[] keyId;

	public SubjectKeyIdentifierExtension(byte[] keyId) {
		super(PKIXExtensions.SubjectKey_Id, false);
		this.keyId = keyId.clone();
	}

	public Object get(String name) throws IOException {
		if (!name.equalsIgnoreCase("key_id")) {
			throw new IOException("Attribute name not recognized by CertAttrSet:SubjectKeyIdentifierExtension.");
		}
		return new KeyIdentifier(keyId);
	}

	ASN1Encodable value() {
		return new SubjectKeyIdentifier(keyId);
	}

	public String getName() {
		return "SubjectKeyIdentifier";
	}
}
