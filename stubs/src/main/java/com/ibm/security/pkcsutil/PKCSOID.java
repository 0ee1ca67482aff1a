// Stand-in for the maker's table of PKCS#9 attribute OIDs.
package com.ibm.security.pkcsutil;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

public class PKCSOID {
	public static final ObjectIdentifier FRIENDLY_NAME_OID = oid("1.2.840.113549.1.9.20");
	public static final ObjectIdentifier LOCAL_KEY_ID_OID = oid("1.2.840.113549.1.9.21");
	public static final ObjectIdentifier EXTENSION_REQUEST_OID = oid("1.2.840.113549.1.9.14");

	private static ObjectIdentifier oid(String dotted) {
		try {
			return new ObjectIdentifier(dotted);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
