// Stand-in for the maker's subject key identifier definition: how the SKI text of a certificate
// is made (upper-case hex of the identifier bytes), or null when it has none.
package com.ibm.security.keystoreski;

import java.security.cert.X509Certificate;

public interface SKIDefinition {
	String getSubjectKeyIdentifier(X509Certificate cert);
}
