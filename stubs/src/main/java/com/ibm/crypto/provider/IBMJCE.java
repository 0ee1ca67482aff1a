// Stand-in for the maker's "IBMJCE" provider: the JDK's SUN, SunRsaSign, SunEC and SunJCE
// services under the name IBMJCE (see DelegatingProvider), and BouncyCastle's AES SecretKeyFactory.
package com.ibm.crypto.provider;

public final class IBMJCE extends DelegatingProvider {
	private static final long serialVersionUID = 1L;

	public IBMJCE() {
		super("IBMJCE", "IBMJCE stand-in handing on to the JDK providers",
				new String[] { "SUN", "SunRsaSign", "SunEC", "SunJCE" },
				new String[][] { { "KeyPairGenerator", "ECDSA", "EC" } });
		// the maker's provider has an AES secret key factory (secret key import), the JDK none: BouncyCastle's
		putService(new Service(this, "SecretKeyFactory", "AES", "org.bouncycastle.jcajce.provider.symmetric.AES$KeyFactory", null, null));
	}
}
