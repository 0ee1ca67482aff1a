/*
 * Holds the KMIP Cryptographic Algorithm attribute. It stores an AlgorithmType position and turns
 * it back into the enum name for reading and for prefix tests.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;

public class Algorithm extends Attribute {

	public Algorithm(AlgorithmValue value) {
		super(Types.CRYPTOGRAPHIC_ALGORITHM, value);
	}

	public AlgorithmValue getValue() {
		return (AlgorithmValue) super.getValue();
	}

	/** The algorithm of this name (an AlgorithmType name). */
	public Algorithm(String name) {
		// "AES" is stored as 3. A name that is not an exact constant makes valueOf throw
		// IllegalArgumentException.
		this(new AlgorithmValue(AlgorithmType.valueOf(name).ordinal()));
	}

	/**
	 * Tests the enum name. "TRIPLE_DES".startsWith("TRIPLE") is true, but startsWith("DES") is
	 * false for TRIPLE_DES.
	 */
	public boolean startsWith(String prefix) {
		return getValue().getValue().startsWith(prefix);
	}

	public static class AlgorithmValue implements AVI {
		/**
		 * The position in AlgorithmType. Nothing checks it, so an out-of-range number fails in
		 * getValue.
		 */
		private int value;

		public AlgorithmValue(int value) {
			this.value = value;
		}

		/** The AlgorithmType name. */
		public String getValue() {
			return AlgorithmType.values()[value].name();
		}

		public String toString() {
			return getValue();
		}
	}
}
