// Stand-in for the maker's "IBMJSSE2" provider: the JDK's SunJSSE services under the name
// IBMJSSE2; the protocol names SSL_TLS and SSL_TLSv2 are the JDK's TLS context.
package com.ibm.jsse2;

import com.ibm.crypto.provider.DelegatingProvider;

public final class IBMJSSEProvider2 extends DelegatingProvider {
	private static final long serialVersionUID = 1L;

	public IBMJSSEProvider2() {
		super("IBMJSSE2", "IBMJSSE2 stand-in handing on to SunJSSE", new String[] { "SunJSSE" },
				new String[][] { { "SSLContext", "SSL_TLS", "TLS" }, { "SSLContext", "SSL_TLSv2", "TLS" } });
	}
}
