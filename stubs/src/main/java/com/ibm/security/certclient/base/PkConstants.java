// Stand-in for the maker's certificate-client constants.
package com.ibm.security.certclient.base;

import java.math.BigInteger;

public interface PkConstants {
	Integer CERT_VERSION_3 = Integer.valueOf(2);
	BigInteger BIG_ONE = BigInteger.ONE;
}
