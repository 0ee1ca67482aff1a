// Stand-in for the maker's JDK general-name type: the kinds of name a GeneralName holds; the
// encoding is BouncyCastle's GeneralName (see GeneralNames).
package com.ibm.security.x509;

public interface GeneralNameInterface {
	int getType();
}
