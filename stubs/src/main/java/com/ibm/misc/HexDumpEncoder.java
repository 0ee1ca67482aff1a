// Stand-in for the maker's hex dump encoder: lines of 16 bytes as "OFFS: XX XX ...  text", the
// offset and bytes in upper-case hex; encode() leaves a last short line without its text part,
// encodeBuffer() always writes it. Formatting by java.lang.String.format.
package com.ibm.misc;

public class HexDumpEncoder {

	public String encode(byte[] data) {
		return dump(data, false);
	}

	public String encodeBuffer(byte[] data) {
		return dump(data, true);
	}

	private static String dump(byte[] data, boolean always) {
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < data.length; off += 16) {
			int n = Math.min(16, data.length - off);
			sb.append(String.format("%04X: ", off & 0xffff));
			for (int i = 0; i < n; i++) {
				sb.append(String.format("%02X ", data[off + i])).append(i == 7 ? "  " : "");
			}
			if (n < 16 && !always) {
				break;
			}
			for (int i = n; i < 16; i++) {
				sb.append(i == 7 ? "     " : "   ");
			}
			sb.append(' ');
			for (int i = 0; i < n; i++) {
				byte c = data[off + i];
				sb.append(c < ' ' || c > 'z' ? '.' : (char) c);
			}
			sb.append(System.lineSeparator());
		}
		return sb.toString();
	}
}
