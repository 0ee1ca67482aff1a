// Stand-in for the maker's JDK table of PKIX extension and extended-key-usage OIDs.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class PKIXExtensions {
	/**
	 * These five extension OIDs are package-private in this stub, unlike the library class, where
	 * they are public.
	 */
	static final ObjectIdentifier SubjectKey_Id = AlgorithmId.oid("2.5.29.14");
	static final ObjectIdentifier KeyUsage_Id = AlgorithmId.oid("2.5.29.15");
	static final ObjectIdentifier SubjectAlternativeName_Id = AlgorithmId.oid("2.5.29.17");
	static final ObjectIdentifier BasicConstraints_Id = AlgorithmId.oid("2.5.29.19");
	static final ObjectIdentifier ExtendedKeyUsage_Id = AlgorithmId.oid("2.5.29.37");
	public static final ObjectIdentifier ServerAuth_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.1");
	public static final ObjectIdentifier ClientAuth_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.2");
	public static final ObjectIdentifier CodeSigning_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.3");
	public static final ObjectIdentifier EmailProtection_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.4");
	public static final ObjectIdentifier IPSecEndSystem_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.5");
	public static final ObjectIdentifier IPSecTunnel_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.6");
	public static final ObjectIdentifier IPSecUser_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.7");
	public static final ObjectIdentifier TimeStamping_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.8");
}
