// Stand-in for the maker's PKCS#12 PFX: safe contents, password privacy (SHA with 128BitRC4) and
// the integrity MAC are built by BouncyCastle's PKCS12PfxPduBuilder; the result is a PKCS#12 file
// the JDK's KeyStore reads.
package com.ibm.security.pkcs12;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PKCS12PFX {
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private final PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
	private char[] macPassword;

	private static PKCS12SafeBag[] bags(SafeBag[] safeBags) {
		PKCS12SafeBag[] out = new PKCS12SafeBag[safeBags.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = safeBags[i].bag;
		}
		return out;
	}

	public void addSafeBags(SafeBag[] safeBags) throws IOException {
		for (SafeBag b : safeBags) {
			builder.addData(b.bag);
		}
	}

	public void addSafeBagsWithPasswordPrivacy(SafeBag[] safeBags, String cipher, char[] password)
			throws IOException, NoSuchAlgorithmException, OperatorCreationException {
		// This stub accepts only the cipher name 128BitRC4, in any case, for password privacy. Any
		// other cipher name throws NoSuchAlgorithmException.
		if (!"128BitRC4".equalsIgnoreCase(cipher)) {
			throw new NoSuchAlgorithmException(cipher);
		}
		builder.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4)
				.setProvider(BC).build(password), bags(safeBags));
	}

	public void applyMac(char[] password) {
		// This stub does not compute the MAC here. It keeps a copy of the password, and encode
		// uses that copy, so applyMac has to be called before encode.
		macPassword = password.clone();
	}

	public byte[] encode() throws IOException, PKCSException {
		return builder.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC), macPassword).getEncoded();
	}
}
