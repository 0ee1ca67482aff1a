// Stand-in for the maker's JDK certificate extension: an OID, a critical flag and a value that
// BouncyCastle ASN.1 encodes; subclasses build the value, a parsed extension keeps it as read.
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import com.ibm.security.util.ObjectIdentifier;

public class Extension {
	final ObjectIdentifier extensionId;
	final boolean critical;
	private final ASN1Encodable parsed;

	Extension(ObjectIdentifier extensionId, boolean critical) {
		this(extensionId, critical, null);
	}

	Extension(ObjectIdentifier extensionId, boolean critical, ASN1Encodable parsed) {
		this.extensionId = extensionId;
		this.critical = critical;
		this.parsed = parsed;
	}

	ASN1Encodable value() {
		return parsed;
	}

	org.bouncycastle.asn1.x509.Extension toBC() throws IOException {
		return new org.bouncycastle.asn1.x509.Extension(new ASN1ObjectIdentifier(extensionId.toString()), critical,
				value().toASN1Primitive().getEncoded("DER"));
	}

	public ObjectIdentifier getExtensionId() {
		return extensionId;
	}

	public boolean isCritical() {
		return critical;
	}
}
