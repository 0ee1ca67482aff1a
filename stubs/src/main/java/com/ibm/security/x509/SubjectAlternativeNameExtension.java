// Stand-in for the maker's JDK subject alternative name extension; BouncyCastle's GeneralNames
// encodes the names.
package com.ibm.security.x509;

import org.bouncycastle.asn1.ASN1Encodable;

public class SubjectAlternativeNameExtension extends Extension implements CertAttrSet {
	private final GeneralNames names;

	public SubjectAlternativeNameExtension(GeneralNames names) {
		super(PKIXExtensions.SubjectAlternativeName_Id, false);
		this.names = names;
	}

	ASN1Encodable value() {
		return names.toBC();
	}

	public String getName() {
		return "SubjectAlternativeName";
	}
}
