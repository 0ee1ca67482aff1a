// Stand-in for the maker's Base64 input stream: the JDK's MIME Base64 decoder wrapping the stream.
package com.ibm.security.certclient.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class PkBase64InputStream extends FilterInputStream {
	public PkBase64InputStream(InputStream in) {
		super(Base64.getMimeDecoder().wrap(in));
	}
}
