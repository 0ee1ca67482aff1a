// Stand-in for the maker's JDK extended key usage extension: a list of purpose OIDs that
// BouncyCastle's ASN.1 sequence encodes.
package com.ibm.security.x509;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

import com.ibm.security.util.ObjectIdentifier;

public class ExtKeyUsageExtension extends Extension implements CertAttrSet {
	private final Vector<ObjectIdentifier> usages;

	public ExtKeyUsageExtension(Vector<ObjectIdentifier> usages) {
		super(PKIXExtensions.ExtendedKeyUsage_Id, false);
		this.usages = new Vector<ObjectIdentifier>(usages);
	}

	ASN1Encodable value() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (ObjectIdentifier oid : usages) {
			v.add(new ASN1ObjectIdentifier(oid.toString()));
		}
		return new DERSequence(v);
	}

	public String getName() {
		return "ExtKeyUsage";
	}
}
