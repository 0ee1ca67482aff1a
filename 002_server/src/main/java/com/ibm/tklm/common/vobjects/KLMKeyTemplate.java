package com.ibm.tklm.common.vobjects;

import java.util.Collection;

public class KLMKeyTemplate extends KLMTemplate {
	public KLMKeyTemplate(int p0, String p1, int p2, int p3, int p4, int p5, Collection<String> p6, String p7) {
	}
	private int keysize;
	private String keyType;
	private String keyAlg;
	public void setKeysize(int keysize) {
		this.keysize = keysize;
	}
	public int getKeysize() {
		return keysize;
	}
	public int getRetirementDays() {
		return 0;
	}
	public String getKeyAlg() {
		return keyAlg;
	}
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	public String getKeyType() {
		return keyType;
	}
	public String getKeyAlg(String p0) {
		return null;
	}
	public int getActivationDays() {
		return 0;
	}
	public void setKeyAlg(String keyAlg) {
		this.keyAlg = keyAlg;
	}
}
