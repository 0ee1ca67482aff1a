// Stand-in for the maker's JDK GeneralNames: a list of names that BouncyCastle's GeneralNames
// encodes.
package com.ibm.security.x509;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;

public class GeneralNames {
	final List<GeneralNameInterface> names = new ArrayList<GeneralNameInterface>();

	public void addElement(GeneralNameInterface name) {
		names.add(name);
	}

	static org.bouncycastle.asn1.x509.GeneralName toBC(GeneralNameInterface n) {
		if (n instanceof IPAddressName) {
			return new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.iPAddress,
					new DEROctetString(((IPAddressName) n).address));
		}
		if (n instanceof com.ibm.security.x509.X500Name) {
			return new org.bouncycastle.asn1.x509.GeneralName(X500Name.getInstance(
					((com.ibm.security.x509.X500Name) n).asX500Principal().getEncoded()));
		}
		return new org.bouncycastle.asn1.x509.GeneralName(n.getType(), n.toString());
	}

	org.bouncycastle.asn1.x509.GeneralNames toBC() {
		org.bouncycastle.asn1.x509.GeneralName[] out = new org.bouncycastle.asn1.x509.GeneralName[names.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = toBC(names.get(i));
		}
		return new org.bouncycastle.asn1.x509.GeneralNames(out);
	}
}
