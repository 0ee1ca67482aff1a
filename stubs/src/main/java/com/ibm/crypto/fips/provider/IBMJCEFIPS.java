// Stand-in for the maker's "IBMJCEFIPS" provider: the JDK's SUN, SunRsaSign, SunEC and SunJCE
// services under the name IBMJCEFIPS; the SHA2DRBG random generator is the JDK's DRBG.
package com.ibm.crypto.fips.provider;

import com.ibm.crypto.provider.DelegatingProvider;

public final class IBMJCEFIPS extends DelegatingProvider {
	private static final long serialVersionUID = 1L;

	public IBMJCEFIPS() {
		super("IBMJCEFIPS", "IBMJCEFIPS stand-in handing on to the JDK providers",
				new String[] { "SUN", "SunRsaSign", "SunEC", "SunJCE" },
				new String[][] { { "SecureRandom", "SHA2DRBG", "DRBG" } });
	}
}
