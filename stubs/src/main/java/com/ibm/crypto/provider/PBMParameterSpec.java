// Stand-in for the maker's CMP password-based MAC parameters (RFC 4210): salt, one-way function,
// iteration count and MAC algorithm.
package com.ibm.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

import com.ibm.security.x509.AlgorithmId;

public class PBMParameterSpec implements AlgorithmParameterSpec {
	private final byte[] salt;
	private final AlgorithmId owf;
	private final int iterationCount;
	private final AlgorithmId mac;

	public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
		this.salt = salt.clone();
		this.owf = owf;
		this.iterationCount = iterationCount;
		this.mac = mac;
	}
}
