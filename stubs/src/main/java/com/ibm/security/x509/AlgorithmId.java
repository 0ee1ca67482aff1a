// Stand-in for the maker's JDK algorithm identifier: an OID (and parameters); names are mapped to
// OIDs and back by BouncyCastle's algorithm finders.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import com.ibm.security.util.ObjectIdentifier;

public class AlgorithmId {
	public static final ObjectIdentifier md2WithRSAEncryption_oid = oid("1.2.840.113549.1.1.2");
	public static final ObjectIdentifier md5WithRSAEncryption_oid = oid("1.2.840.113549.1.1.4");
	public static final ObjectIdentifier sha1WithRSAEncryption_oid = oid("1.2.840.113549.1.1.5");
	public static final ObjectIdentifier sha1WithRSAEncryption_OIW_oid = oid("1.3.14.3.2.29");
	public static final ObjectIdentifier sha256WithRSAEncryption_oid = oid("1.2.840.113549.1.1.11");
	public static final ObjectIdentifier sha384WithRSAEncryption_oid = oid("1.2.840.113549.1.1.12");
	public static final ObjectIdentifier sha512WithRSAEncryption_oid = oid("1.2.840.113549.1.1.13");
	public static final ObjectIdentifier sha1WithDSA_oid = oid("1.2.840.10040.4.3");
	public static final ObjectIdentifier sha1WithDSA_OIW_oid = oid("1.3.14.3.2.27");
	public static final ObjectIdentifier shaWithDSA_OIW_oid = oid("1.3.14.3.2.13");
	public static final ObjectIdentifier sha1WithECDSA_oid = oid("1.2.840.10045.4.1");
	public static final ObjectIdentifier sha224WithECDSA_oid = oid("1.2.840.10045.4.3.1");
	public static final ObjectIdentifier sha256WithECDSA_oid = oid("1.2.840.10045.4.3.2");
	public static final ObjectIdentifier sha384WithECDSA_oid = oid("1.2.840.10045.4.3.3");
	public static final ObjectIdentifier sha512WithECDSA_oid = oid("1.2.840.10045.4.3.4");
	public static final ObjectIdentifier SHA_oid = oid("1.3.14.3.2.26");
	public static final ObjectIdentifier HmacSHA1_oid = oid("1.2.840.113549.2.7");
	public static final ObjectIdentifier PasswordBasedMac_oid = oid("1.2.840.113533.7.66.13");

	private final ObjectIdentifier algid;
	private final byte[] params;

	public AlgorithmId(ObjectIdentifier algid) {
		this(algid, null);
	}

	public AlgorithmId(ObjectIdentifier algid, byte[] params) {
		this.algid = algid;
		this.params = params;
	}

	static ObjectIdentifier oid(String dotted) {
		try {
			return new ObjectIdentifier(dotted);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Only signature algorithm names resolve here, through BouncyCastle's finder; a digest name
	 * such as SHA-1 throws NoSuchAlgorithmException, while the public class also maps such names
	 * to OIDs.
	 */
	public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
		try {
			return new AlgorithmId(oid(new DefaultSignatureAlgorithmIdentifierFinder().find(name).getAlgorithm().getId()));
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(name, e);
		}
	}

	public static AlgorithmId get(String name, String provider) throws NoSuchAlgorithmException {
		return get(name);
	}

	public ObjectIdentifier getOID() {
		return algid;
	}

	/**
	 * BouncyCastle's name finder gives names such as SHA256WITHRSA, where the public class gives
	 * SHA256withRSA.
	 */
	public String getName() {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(algid.toString()));
	}
}
