/*
 * Sends a short text through EncryptionManager's stream encrypt and then decrypt, using one
 * password and one password-based algorithm name, and expects the original text back.
 */
package com.ibm.tklm.common.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EncryptionManagerTest {

	@Test
	public void backupStreamDecryptsWithTheSamePassword() throws Exception {
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		EncryptionManager.encrypt(new ByteArrayInputStream("key material".getBytes()), encrypted, "passw0rd".toCharArray(), "PBEWithMD5AndTripleDES");
		ByteArrayOutputStream clear = new ByteArrayOutputStream();
		// The encrypted bytes are the only link between the two calls, so decrypt must find in
		// them everything it needs besides the password and the algorithm.
		EncryptionManager.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), clear, "passw0rd".toCharArray(), "PBEWithMD5AndTripleDES");
		assertEquals("key material", clear.toString());
	}
}
