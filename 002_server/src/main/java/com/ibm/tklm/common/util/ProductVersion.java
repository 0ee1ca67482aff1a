package com.ibm.tklm.common.util;

/** A dotted version number ("2.5.0.1"), compared part by part as numbers; missing parts count as 0. */
public class ProductVersion implements Comparable<ProductVersion> {

	private final int[] parts;

	public ProductVersion(String version) {
		String[] texts = version.trim().split("[.\\s]");
		parts = new int[texts.length];
		for (int i = 0; i < texts.length; i++) {
			parts[i] = texts[i].matches("\\d+") ? Integer.parseInt(texts[i]) : 0;
		}
	}

	private int part(int i) {
		return i < parts.length ? parts[i] : 0;
	}

	public int compareTo(ProductVersion other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			if (part(i) != other.part(i)) {
				return part(i) < other.part(i) ? -1 : 1;
			}
		}
		return 0;
	}

	/** Same release (first three parts), whatever the service pack or fix. */
	public boolean isWithinServicePack(ProductVersion other) {
		return part(0) == other.part(0) && part(1) == other.part(1) && part(2) == other.part(2);
	}
}
