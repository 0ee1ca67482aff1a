// Stand-in for the maker's CRMF EncryptedValue (RFC 4211): holds its six fields.
package com.ibm.security.crmf;

import com.ibm.security.x509.AlgorithmId;

public class EncryptedValue {
	private final AlgorithmId intendedAlg;
	private final AlgorithmId symmAlg;
	private final byte[] encSymmKey;
	private final AlgorithmId keyAlg;
	private final byte[] valueHint;
	private final byte[] encValue;

	public EncryptedValue(AlgorithmId intendedAlg, AlgorithmId symmAlg, byte[] encSymmKey, AlgorithmId keyAlg,
			byte[] valueHint, byte[] encValue) {
		this.intendedAlg = intendedAlg;
		this.symmAlg = symmAlg;
		this.encSymmKey = encSymmKey;
		this.keyAlg = keyAlg;
		this.valueHint = valueHint;
		this.encValue = encValue;
	}
}
