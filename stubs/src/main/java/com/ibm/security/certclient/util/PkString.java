// Stand-in for the maker's string utility: splits on a literal delimiter with String.split.
package com.ibm.security.certclient.util;

import java.util.regex.Pattern;

public class PkString {
	public static String[] split(String s, String delimiter) {
		return s.split(Pattern.quote(delimiter));
	}
}
