/*
 * Stand-in for the host's password helper of the user-management service: the password as UTF-8 bytes.
 */
package com.ibm.websphere.wim.util;

import java.nio.charset.StandardCharsets;

public class PasswordUtil {

	public static byte[] getByteArrayPassword(String password) {
		return password.getBytes(StandardCharsets.UTF_8);
	}
}
