// Stand-in for the maker's JDK object identifier: wraps BouncyCastle's ASN1ObjectIdentifier.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {
	final ASN1ObjectIdentifier oid;

	public ObjectIdentifier(String oid) throws IOException {
		try {
			this.oid = new ASN1ObjectIdentifier(oid);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public ObjectIdentifier(int[] arcs) throws IOException {
		this(join(arcs));
	}

	public ObjectIdentifier(DerInputStream in) throws IOException {
		try {
			this.oid = ASN1ObjectIdentifier.getInstance(in.next());
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String join(int[] arcs) {
		StringBuilder sb = new StringBuilder();
		for (int a : arcs) {
			sb.append(sb.length() == 0 ? "" : ".").append(a);
		}
		return sb.toString();
	}

	public boolean equals(Object o) {
		return o instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) o).oid);
	}

	public int hashCode() {
		return oid.hashCode();
	}

	public String toString() {
		return oid.getId();
	}
}
