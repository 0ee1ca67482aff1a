package com.ibm.tklm.common.vobjects.kmip;

/**
 * A KMIP Cryptographic Usage Mask: a set of usage bits.
 */
public class UsageSet {

	private int mask;

	public UsageSet(int mask) {
		this.mask = mask;
	}

	/** The bits as a binary string, most significant first. */
	public UsageSet(String bits) {
		this(Integer.parseInt(bits, 2));
	}

	public int getAsInt() {
		return mask;
	}

	public String toString() {
		return Integer.toBinaryString(mask);
	}
}
