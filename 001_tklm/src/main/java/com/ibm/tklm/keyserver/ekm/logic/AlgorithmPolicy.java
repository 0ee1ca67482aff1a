/*
 * Decides whether an algorithm type byte is allowed, using a process-wide flag table indexed by
 * the unsigned type value, and also offers hex encoding and decoding helpers. Static initializers
 * fill two string tables through unscramble and buildString when the class loads. getInstance
 * creates one cached instance, and its constructor reads a mode string from the properties. That
 * string selects the restricted preset, the permissive preset, or a list of names whose positions
 * in the names table switch flags on. isAllowed, isPermissive and the setters then read or swap
 * the shared static allowed reference.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.util.Vector;

public class AlgorithmPolicy {

	/*******************
	 * BEGIN obfuscated string table.
	 *******************/

	private static final String[] strings = new String[22];
	static {
		// Each entry is decoded once, when the class loads; properties and traceName read from
		// this array, so it must be filled before those fields are set.
		strings[0] = buildString(unscramble(""));
		strings[1] = buildString(unscramble(""));
		strings[2] = buildString(unscramble(""));
		strings[3] = buildString(unscramble(""));
		strings[4] = buildString(unscramble(""));
		strings[5] = buildString(unscramble(""));
		strings[6] = buildString(unscramble(""));
		strings[7] = buildString(unscramble(""));
		strings[8] = buildString(unscramble(""));
		strings[9] = buildString(unscramble(""));
		strings[10] = buildString(unscramble(""));
		strings[11] = buildString(unscramble(""));
		strings[12] = buildString(unscramble(""));
		strings[13] = buildString(unscramble(""));
		strings[14] = buildString(unscramble(""));
		strings[15] = buildString(unscramble(""));
		strings[16] = buildString(unscramble(""));
		strings[17] = buildString(unscramble(""));
		strings[18] = buildString(unscramble(""));
		strings[19] = buildString(unscramble(""));
		strings[20] = buildString(unscramble(""));
		strings[21] = buildString(unscramble(""));
	}

	/***************************** 
	 * END obfuscated string table
	 *****************************/

	// Class only instantiated once. 
	private static int		initCount	= 0;			// Used when initializing.
	
	// Set when the mode string lists individual entries.
	private static boolean customized = false;
	
	// Objects for trace support.
	private static KMSDebug debug = null;

	// Used to read the operational mode string.
	private static PropertyResource properties = new PropertyResource(strings[21]);
	
	// Singleton instance created by getInstance().
	private static AlgorithmPolicy instance = null;
	
	// Vector holding allowed names.
	public static final Vector allowedNames = new Vector(20,20);  // Filled in by the constructor for a customized mode string.
	/**
	 * Shared zero-length arrays exposed as public constants.
	 */
	public static final byte[] emptyBytes1 = new byte[] {};
	public static final byte[] emptyBytes2 = new byte[] {};
	public static final byte[] emptyBytes3 = new byte[] {};

	// Operational mode string read from the properties.
	private String modeName = null;

	// String used to distinguish trace entries related to this class.
	private final String traceName = strings[3];
	
	private String label = null;
		
	/**
	 * A name's position here is the flag index it turns on in allowed; the last entry reuses
	 * strings[8], the mode value that selects the permissive preset.
	 */
	private static final String[] names = new String[17];
	static {
		names[0] = buildString(unscramble(""));
		names[1] = buildString(unscramble(""));
		names[2] = buildString(unscramble(""));
		names[3] = buildString(unscramble(""));
		names[4] = buildString(unscramble(""));
		names[5] = buildString(unscramble(""));
		names[6] = buildString(unscramble(""));
		names[7] = buildString(unscramble(""));
		names[8] = buildString(unscramble(""));
		names[9] = buildString(unscramble(""));
		names[10] = buildString(unscramble(""));
		names[11] = buildString(unscramble(""));
		names[12] = buildString(unscramble(""));
		names[13] = buildString(unscramble(""));
		names[14] = buildString(unscramble(""));
		names[15] = buildString(unscramble(""));
		names[16] = strings[8];
	}
	
	private AlgorithmPolicy(KMSDebug debug) 
	{
		this.debug = debug;
		// Only the first construction reads the mode; initCount stays at 1 afterwards, so a second
		// construction leaves the flags as they are.
		if (initCount == 0) {
			initCount++;
			modeName = properties.getOemString(strings[6]);
			if (modeName.equalsIgnoreCase(strings[4])) {
				// allowed is pointed at the preset array itself, which lets isAllowed and
				// isPermissive test the mode by reference.
				allowed = restrictedFlags;
			} else {
				if (modeName.equalsIgnoreCase(strings[8])) {
					allowed = permissiveFlags;
				} else {
					// Any other mode string is treated as a list of algorithm names that add to
					// the six types already set in allowed.
					if (!modeName.equalsIgnoreCase(strings[4])) {
						customized = true;
						String toks[] = modeName.split("");
						for (int i=0;i<toks.length;i++) {
							// Tokens are trimmed and lowercased before lookup, so names that
							// differ only in spacing or case are stored in allowedNames in the
							// same form.
							toks[i] = toks[i].trim().toLowerCase();
							debug.trace(strings[1],traceName,strings[5],toks[i]);
							debug.trace(strings[1],traceName,strings[5],toks[i]);
							Integer index = indexOfName(toks[i]);
							debug.trace(strings[1],traceName,strings[9],index.toString());	
							// indexOfName returns 17 on a miss and allowed has 15 entries, so a
							// miss is traced and skipped; so are matches at indexes 15 and 16,
							// while a match at 3 sets allowed[3] and records the name.
							if (index.intValue() < allowed.length )
							{
								allowed[index.intValue()] =  1;
								allowedNames.add(toks[i]);
							} else {
								debug.trace(strings[1],traceName,strings[5],strings[7]+toks[i]);
							}
						}	
					}
				}
			}
		}	
	}
	
	private AlgorithmPolicy() {
		
	}
	
	
	/**
	 * Linear, case-insensitive scan that returns the first matching position, or names.length (17)
	 * when nothing matches; the do-while is safe because names is never empty.
	 */
	private Integer indexOfName(String target) {
		debug.entry(strings[1],traceName,strings[2]);
		int i = 0;
		do {
			if (target.equalsIgnoreCase(names[i]))
			{
				Integer idx = new Integer(i);
				debug.trace(strings[1],traceName,strings[2],strings[0]+idx.toString());
				debug.exit(strings[1],traceName,strings[2]);
				return (idx);
			}
			i++;
		} while (i < names.length);
		Integer idx = new Integer(i);
		debug.trace(strings[1],traceName,strings[2],strings[0]+idx.toString());
		debug.exit(strings[1],traceName,strings[2]);
		return (idx);
	}
	
	// Checks the flag stored for the given type byte.
	public boolean isAllowed(byte algType,char algName[]) {
		debug.entry(strings[1],traceName,strings[10]);
		// With the permissive preset in place, every type byte passes, including values beyond the
		// table's 15 entries.
		if (allowed == permissiveFlags) {
			return true;
		}
		debug.trace(strings[1],traceName,strings[10],strings[15]+algType);
		// The byte is read as 0 to 255, so (byte)0x81 becomes 129; any value at or above the table
		// length is denied instead of indexing past the array.
		if (toUnsigned(algType) >= allowed.length) {
			debug.trace(strings[1],traceName,strings[10],strings[13]+allowed.length+strings[12]+toUnsigned(algType));
			debug.trace(strings[1],traceName,strings[10],strings[11]);
			debug.exit(strings[1],traceName,strings[10]);
			return false;
		}
		// Only a stored 1 allows the type; under the restricted preset, just type 0 passes.
		if (allowed[toUnsigned(algType)] == 1) {
			debug.trace(strings[1],traceName,strings[10],strings[16]);
			debug.exit(strings[1],traceName,strings[10]);
			return true;
		}
		debug.trace(strings[1],traceName,strings[10],strings[14]);
		debug.exit(strings[1],traceName,strings[10]);
		return false;
	}
	
	/**
	 * Swaps the shared static table, so every caller sees the change, and isPermissive becomes
	 * true.
	 */
	public void setPermissive() {
		this.allowed = permissiveFlags;
	}
	
	/**
	 * After this, only type 0 is allowed; customized keeps its earlier value.
	 */
	public void setRestricted() {
		this.allowed = restrictedFlags;
	}
	
	/**
	 * A null debug is rejected with KLMException; later calls return the cached instance and
	 * ignore their own debug argument.
	 */
	public static AlgorithmPolicy getInstance(KMSDebug debug) throws KLMException {
		if (debug == null) {
			throw new KLMException(strings[19]);
		}
		if (instance != null) {
			return instance;
		}
		instance = new AlgorithmPolicy(debug);
		return instance;
	}
	
	/**
	 * Masks off sign extension, so -1 becomes 255 and 0x7F stays 127.
	 */
	public static int toUnsigned(byte b) {
		return (b & 0xFF);	
	}
	
	/**
	 * Returns the live public vector rather than a copy; it holds entries only when the
	 * constructor parsed a name list.
	 */
	public Vector getAllowedNames() {
		return allowedNames;
	}
	
	public boolean isPermissive() {
		if (allowed == permissiveFlags) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only after the constructor took the name-list branch; switching presets does not reset
	 * it.
	 */
	public boolean isCustomized() {
		if (customized) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each byte becomes two characters, taken from the table at its high nibble and then its low
	 * nibble; 0xA7 (167) gives table[10] then table[7]. The table needs at least 16 characters,
	 * null input returns null, and an empty array returns an empty string.
	 */
	public static String encodeWithTable(final byte[] srcBytes) {
		if (srcBytes == null) {
			return null;
		}
		final String table = strings[20];
        final StringBuffer toReturn = new StringBuffer();
        int val;
        char a, b;
        for (int i = 0; i < srcBytes.length; i++) {
            val = srcBytes[i] & 0xff;     // gets the unsigned byte value.
            a = table.charAt(val / 16);
            b = table.charAt(val % 16);
            toReturn.append(a).append(b);
        }
        return toReturn.toString();
    }
	
	/**
	 * Writes lowercase hex, two digits per byte, so {0x0F, (byte)0xA0} gives "0fa0".
	 */
	public static String toHexString(byte[] block) {
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		StringBuffer buf = new StringBuffer(block.length * 2);
		for (int i = 0; i < block.length; i++) {
			buf.append(hexChars[(block[i] & 0xF0) >>> 4]);
			buf.append(hexChars[block[i] & 0x0F]);
		}
		return buf.toString();
	}

	/**
	 * Accepts upper-case or lower-case digits. With an odd length, the first character stands
	 * alone as a low nibble, so "abc" gives {0x0a, 0xbc}: 'a' is stored at once, then 'b' and 'c'
	 * are paired.
	 */
	public static byte[] fromHexString(String s) throws NumberFormatException {
		int nibble0 = 0;
		int nibble1 = 1;
		byte current = 0;
		int pos = 0;
		int i = s.length();
		// calculate the byte array length.
		byte[] b = new byte[(i + 1) / 2];
		// if the input string length is odd.
		if (i % 2 == 1) {
			// the first character is a low nibble
			nibble1 = 0;
		}
		for (int j = 0; j < i; j++) {
			char ch = s.charAt(j);
			if (ch >= '0' && ch <= '9') {
				nibble0 = ch - '0';
			} else {
				if (ch >= 'A' && ch <= 'F') {
					nibble0 = ch - 'A' + 10;
				} else {
					if (ch >= 'a' && ch <= 'f') {
						nibble0 = ch - 'a' + 10;
					} else {
						// The message includes the offending character, and bytes decoded so far
						// are discarded.
						throw new NumberFormatException(strings[18]+ch+strings[17]);
					}
				}
			}
			// A nonzero nibble1 marks a high nibble, which starts a new byte by overwriting
			// current; a low nibble completes the byte and stores it.
			if (nibble1 != 0) {
				current = (byte) (nibble0 << 4);
			} else {
				// first nibble is the MSB [xxxx] [0000]
				// second nibble is the LSB [0000] [yyyy]
				current += (byte) nibble0;
				b[pos++] = current;
			}
			nibble1 = nibble1 == 0 ? 1 : 0;
		}
		return b;
	}

	
	/**
	 * Arrays of two or more characters come back unchanged; a single character is XORed with 0x53.
	 */
	private static char[] unscramble(final String source) {
		char[] ca = source.toCharArray();
		int length;
		do {
			length = ca.length;
			if (length >= 2) {
				return ca;
			}
		} while (length == 0);
		ca[0] ^= 0x53;
		return ca;
	}
    
	/**
	 * XORs each character with a key chosen by its position modulo 5 (113, 91, 74, 94, 83), so
	 * index 7 uses 74; the result is interned.
	 */
	private static String buildString(final char[] ca) {
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 91;
				break;
			case 2:
				key = 74;
				break;
			case 3:
				key = 94;
				break;
			default:
				key = 83;
				break;
			}
			ca[i] = (char) (ca[i] ^ key);
			i++;
		} while (i < ca.length);
		return new String(ca).intern();
	}
	
	
	
	private static final int ZERO = 0;
	private static final int ONE = (ZERO+1);
	private static final int TWO = (ONE+1);
	private static final int BYTE_MASK = 0xFF;

	/**
	 * Starting table, in which types 0 to 5 are allowed; it is the table used, and extended, when
	 * the mode lists names.
	 */
	private static byte[] allowed = new byte[] 
	                                  {1,1,1,1,1,1,0,0,0,0,0,0,0,0,0};	
	
	/**
	 * Preset in which only type 0 is allowed.
	 */
	public static final byte[] restrictedFlags = new byte[] 
	                        { 1,0,0,0,0, 0,0,0,0,0,    
                            0,0,0,0,0};
	/**
	 * Preset with all 15 flags set, although isAllowed accepts every type once this array is in
	 * use.
	 */
	public static final byte[] permissiveFlags = new byte[] 
	                          { 1,1,1,1,1, 1,1,1,1,1,
			                    1,1,1,1,1};

}
