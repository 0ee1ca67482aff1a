// Stand-in for the maker's CMP message (RFC 4210): header, body type and body. Password-based
// protection is not provided by this stand-in (its only user, JPKI.getConfMessage, has no caller);
// protect() says so.
package com.ibm.security.cmp;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class PKIMessage {
	private final PKIHeader header;
	private final int bodyType;
	private final Object body;

	public PKIMessage(PKIHeader header, int bodyType, Object body, byte[] protection, X509Certificate[] extraCerts) {
		this.header = header;
		this.bodyType = bodyType;
		this.body = body;
	}

	public PKIMessage protect(byte[] password) throws IOException {
		throw new IOException("CMP password-based message protection is not available");
	}
}
