// Stand-in for the maker's PKCS#8 encrypted private key info: the key is encrypted with the
// PKCS#12 password-based scheme named by digest and cipher (SHA with 128BitRC4 or 3KeyTripleDES) by BouncyCastle's
// PKCS8EncryptedPrivateKeyInfoBuilder.
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class EncryptedPrivateKeyInfo {
	private final PKCS8EncryptedPrivateKeyInfo encrypted;

	public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo info, String digest, String cipher,
			String provider) throws NoSuchAlgorithmException, OperatorCreationException {
		boolean tripleDes = "3KeyTripleDES".equalsIgnoreCase(cipher);
		if (!"SHA".equalsIgnoreCase(digest) || !(tripleDes || "128BitRC4".equalsIgnoreCase(cipher))) {
			throw new NoSuchAlgorithmException(digest + "/" + cipher);
		}
		encrypted = new PKCS8EncryptedPrivateKeyInfoBuilder(info.info)
				.build(new JcePKCSPBEOutputEncryptorBuilder(tripleDes ? PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC
						: PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4)
						.setProvider(new BouncyCastleProvider()).build(password));
	}

	public byte[] encode() throws IOException {
		return encrypted.getEncoded();
	}
}
