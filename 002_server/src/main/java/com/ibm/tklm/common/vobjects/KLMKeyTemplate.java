package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * The template keys are made with: key size, algorithm and key type besides the day counts.
 */
public class KLMKeyTemplate extends KLMTemplate {
	private int keysize;
	private String keyAlg;
	private String keyType;

	public KLMKeyTemplate(int keysize, String keyAlg, int activationDays, int expirationDays, int compromiseDays,
			int retirementDays, Collection<String> policies, String applicationName) {
		super(activationDays, expirationDays, compromiseDays, retirementDays, policies, applicationName);
		this.keysize = keysize;
		this.keyAlg = keyAlg;
	}

	public int getKeysize() {
		return keysize;
	}

	public void setKeysize(int keysize) {
		this.keysize = keysize;
	}

	public String getKeyAlg() {
		return keyAlg;
	}

	/** The algorithm name to ask the provider for; the same for every provider. */
	public String getKeyAlg(String provider) {
		return keyAlg;
	}

	public void setKeyAlg(String keyAlg) {
		this.keyAlg = keyAlg;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
