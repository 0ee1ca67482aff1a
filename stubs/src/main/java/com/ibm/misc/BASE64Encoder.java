// Stand-in for the maker's Base64 encoder: the JDK's MIME Base64 encoder, 76 columns, lines
// ending in \n.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {
	private static final Base64.Encoder MIME = Base64.getMimeEncoder(76, new byte[] { '\n' });

	public String encode(byte[] data) {
		return MIME.encodeToString(data);
	}

	public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
		out.write((encode(data) + "\n").getBytes(StandardCharsets.ISO_8859_1));
	}
}
