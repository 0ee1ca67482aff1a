// Stand-in for the maker's SKI definition factory: the X.509 extension definition reads the
// certificate's subject key identifier extension, the SHA-1 definition hashes the public key bits
// (RFC 5280 method 1); both through BouncyCastle's JcaX509ExtensionUtils.
package com.ibm.security.keystoreski;

import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class SKIDefinitionFactory {
	public static SKIDefinition newX509ExtensionSKIDefinition() {
		return cert -> {
			byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
			return ext == null ? null
					: hex(SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier());
		};
	}

	public static SKIDefinition newSHA1PublicKeySKIDefinition() {
		return cert -> {
			try {
				return hex(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(cert.getPublicKey()).getKeyIdentifier());
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		};
	}

	private static String hex(byte[] b) {
		return HexFormat.of().withUpperCase().formatHex(b);
	}
}
