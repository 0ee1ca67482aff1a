package com.ibm.tklm.common.util;

import java.nio.charset.StandardCharsets;

/** Passwords that old config files keep out of plain sight. */
public class SmudgedBytes {

	/** The clear text of the stored password bytes, read as UTF-8. */
	public static String getClearTextPWstring(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
