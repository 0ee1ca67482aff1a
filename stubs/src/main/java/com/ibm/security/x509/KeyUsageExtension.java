// Stand-in for the maker's JDK key usage extension: named bits (X.509 order) that BouncyCastle's
// KeyUsage encodes.
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.KeyUsage;

public class KeyUsageExtension extends Extension implements CertAttrSet {
	public static final String DIGITAL_SIGNATURE = "digital_signature";
	public static final String NON_REPUDIATION = "non_repudiation";
	public static final String KEY_ENCIPHERMENT = "key_encipherment";
	public static final String DATA_ENCIPHERMENT = "data_encipherment";
	public static final String KEY_AGREEMENT = "key_agreement";
	public static final String KEY_CERTSIGN = "key_certsign";
	public static final String CRL_SIGN = "crl_sign";
	public static final String ENCIPHER_ONLY = "encipher_only";
	public static final String DECIPHER_ONLY = "decipher_only";
	private static final List<String> NAMES = Arrays.asList(DIGITAL_SIGNATURE, NON_REPUDIATION, KEY_ENCIPHERMENT,
			DATA_ENCIPHERMENT, KEY_AGREEMENT, KEY_CERTSIGN, CRL_SIGN, ENCIPHER_ONLY, DECIPHER_ONLY);

	private boolean[] bits = new boolean[0];

	public KeyUsageExtension() {
		super(PKIXExtensions.KeyUsage_Id, true);
	}

	public KeyUsageExtension(boolean[] bits) {
		this();
		this.bits = bits.clone();
	}

	public void set(String name, Object value) throws IOException {
		int i = NAMES.indexOf(name.toLowerCase());
		// A value that is not a Boolean gets the same unknown-name message in this stub, while the
		// library class reports a wrong value type separately.
		if (i < 0 || !(value instanceof Boolean)) {
			throw new IOException("Attribute name not recognized by CertAttrSet:KeyUsage: " + name);
		}
		if (i >= bits.length) {
			bits = Arrays.copyOf(bits, i + 1);
		}
		bits[i] = (Boolean) value;
	}

	public boolean[] getBits() {
		return bits.clone();
	}

	ASN1Encodable value() {
		int mask = 0;
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				mask |= 1 << (i < 8 ? 7 - i : 23 - i);
			}
		}
		return new KeyUsage(mask);
	}

	public String getName() {
		return "KeyUsage";
	}
}
