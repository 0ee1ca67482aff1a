// Stand-in for the maker's JDK basic constraints extension; BouncyCastle's BasicConstraints
// encodes it.
package com.ibm.security.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.BasicConstraints;

public class BasicConstraintsExtension extends Extension implements CertAttrSet {
	private final boolean ca;
	private final int pathLen;

	public BasicConstraintsExtension(boolean ca, int pathLen) {
		super(PKIXExtensions.BasicConstraints_Id, ca);
		this.ca = ca;
		this.pathLen = pathLen;
	}

	ASN1Encodable value() {
		return ca && pathLen >= 0 ? new BasicConstraints(pathLen) : new BasicConstraints(ca);
	}

	public String getName() {
		return "BasicConstraints";
	}
}
