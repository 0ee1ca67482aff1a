/*
 * Lends out reusable Vector objects from a growable pool held in two parallel static arrays, where
 * inUse[i] tells whether pool[i] is lent out. The constructor allocates both arrays, so it must
 * run before getVector or returnVector, and each later construction replaces both arrays.
 * getVector lends a free vector or grows the pool; returnVector marks a vector free and empties
 * it.
 */
package com.ibm.tklm.keyserver.ekm.datacollection;

import java.util.Vector;

public class VectorPoolManager {

	static Vector pool[];
	static boolean inUse[];
	static {
		errorPrefix = pooler("");
	}

	// Decodes an obfuscated string constant
	private static String pooler(String s) {
		// XORs each character with one of five key characters chosen by its index mod 5, then
		// interns the result.
		char[] ac = s.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			char c;
			switch (i % 5) {
			case 0:
				c = '3';
				break;

			case 1:
				c = 'Y';
				break;

			case 2:
				c = 'A';
				break;

			case 3:
				c = '9';
				break;

			default:
				c = 'j';
				break;
			}
			ac[i] = (char) (ac[i] ^ c);
		}
		return new String(ac).intern();
	}

	public VectorPoolManager(int initialSize) {
		pool = new Vector[initialSize];
		inUse = new boolean[initialSize];
		int i = 0;

		for (i = pool.length - 1; i >= 0; i--) {
			pool[i] = new Vector();
			inUse[i] = false;
		}

	}

	public static synchronized Vector getVector() {

		// The scan runs from the highest index down, so the highest free slot is lent first.
		for (int i = inUse.length - 1; i >= 0; i--) {
			if (!inUse[i]) {
				inUse[i] = true;
				return pool[i];
			}
		}

		// No slot was free, so both arrays grow by ten: for example, a full pool of 4 becomes 14,
		// slots 4 to 13 get fresh vectors, and slot 13 is lent out.
		boolean[] tempInUse = new boolean[inUse.length + 10];
		System.arraycopy(inUse, 0, tempInUse, 0, inUse.length);
		inUse = tempInUse;
		Vector[] temp = new Vector[pool.length + 10];
		System.arraycopy(pool, 0, temp, 0, pool.length);
		int i = pool.length;
		pool = temp;
		while (i < pool.length) {
			pool[i] = new Vector();
			inUse[i] = false;
			i++;
		}
		inUse[pool.length - 1] = true;
		return pool[pool.length - 1];

	}

	public static synchronized void returnVector(Vector vector) {
		for (int i = inUse.length - 1; i >= 0; i--) {
			// The match is by identity, so only a vector from this pool is accepted; any other
			// vector, including null, reaches the RuntimeException.
			if (pool[i] == vector) {
				inUse[i] = false;
				vector.setSize(0);
				return;
			}
		}
		throw new RuntimeException(errorPrefix + vector);
	}
	private static final String errorPrefix;
}
