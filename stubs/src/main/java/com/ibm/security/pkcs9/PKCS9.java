// Stand-in for the maker's PKCS#9 attribute table: the name of a PKCS#9 attribute OID (RFC 2985).
package com.ibm.security.pkcs9;

import java.util.Map;

import com.ibm.security.util.ObjectIdentifier;

public class PKCS9 {
	private static final Map<String, String> NAMES = Map.of("1.2.840.113549.1.9.1", "EmailAddress",
			"1.2.840.113549.1.9.2", "UnstructuredName", "1.2.840.113549.1.9.3", "ContentType",
			"1.2.840.113549.1.9.4", "MessageDigest", "1.2.840.113549.1.9.5", "SigningTime",
			"1.2.840.113549.1.9.6", "Countersignature", "1.2.840.113549.1.9.7", "ChallengePassword",
			"1.2.840.113549.1.9.8", "UnstructuredAddress", "1.2.840.113549.1.9.14", "ExtensionRequest");

	public static String getName(ObjectIdentifier oid) {
		return NAMES.get(oid.toString());
	}
}
