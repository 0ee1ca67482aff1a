/*
 * getInstance reads the config on every call and builds an instance. Its byte methods run the
 * static stream methods over in-memory streams, and the string methods add hex encoding on top.
 * The stream format is a 4-byte length, then the encoded cipher parameters, then the ciphertext.
 * encrypt writes this format and decrypt reads it back; both go through cipher(), which derives
 * the key from the password.
 */
package com.ibm.tklm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.ibm.tklm.common.config.Config;

/**
 * Password-based encryption. The stored data (keys, passwords, certificates) is encrypted with the
 * password and algorithm of the config keys tklm.encryption.password and tklm.encryption.pbe.algorithm;
 * streams (backup files) with the password and algorithm given. The encrypted form starts with the
 * algorithm parameters (salt, iteration count, IV), so the same password and algorithm decrypt it.
 */
public class EncryptionManager {

	/**
	 * Used when tklm.encryption.pbe.algorithm is absent from the config.
	 */
	private static final String DEFAULT_ALGORITHM = "PBEWithMD5AndTripleDES";

	private final char[] password;
	private final String algorithm;

	private EncryptionManager(char[] password, String algorithm) {
		this.password = password;
		this.algorithm = algorithm;
	}

	public static EncryptionManager getInstance() throws EncryptionException {
		try {
			Config config = Config.getInstance();
			Object password = config.get("tklm.encryption.password");
			Object algorithm = config.get("tklm.encryption.pbe.algorithm");
			return new EncryptionManager(String.valueOf(password).toCharArray(), algorithm == null ? DEFAULT_ALGORITHM : algorithm.toString());
		} catch (Exception e) {
			// Any failure while reading the config becomes an EncryptionException.
			throw new EncryptionException(e);
		}
	}

	/** The folder of the keystores under the root. */
	public static String getKeystoreDir() {
		return TKLMUtil.getConfigLocation() + File.separator + "keystore";
	}

	public byte[] encrypt(byte[] data) throws EncryptionException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Only IOException needs wrapping here, because the stream method already throws
			// EncryptionException itself.
			encrypt(new ByteArrayInputStream(data), out, password, algorithm);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
		return out.toByteArray();
	}

	public byte[] decrypt(byte[] data) throws EncryptionException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			decrypt(new ByteArrayInputStream(data), out, password, algorithm);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
		return out.toByteArray();
	}

	/** Encrypts text; the result is written in hexadecimal. */
	public String encrypt(String text) throws EncryptionException {
		// Each encrypted byte becomes two uppercase hex digits; for example, 40 bytes give 80
		// characters.
		return TKLMUtil.byteArrayToHexString(encrypt(text.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String hex) throws EncryptionException {
		return new String(decrypt(TKLMUtil.hexStringToByteArray(hex)), StandardCharsets.UTF_8);
	}

	public static void encrypt(InputStream in, OutputStream out, char[] password, String algorithm) throws IOException, EncryptionException {
		byte[] salt = new byte[8];
		// A fresh 8-byte salt on each call, with 10000 iterations, makes equal input encrypt
		// differently; decrypt takes the salt and count from the header.
		new java.security.SecureRandom().nextBytes(salt);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, password, algorithm, new PBEParameterSpec(salt, 10000), null);
		DataOutputStream header = new DataOutputStream(out);
		byte[] parameters = cipher.getParameters().getEncoded();
		// writeInt puts the length as 4 big-endian bytes; for example, 20 parameter bytes are
		// written as 00 00 00 14, followed by those 20 bytes.
		header.writeInt(parameters.length);
		header.write(parameters);
		// DataOutputStream does not buffer, so the header is already in out before the ciphertext
		// follows.
		CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
		in.transferTo(cipherOut);
		// Closing writes the final padded block and also closes the caller's stream.
		cipherOut.close();
	}

	public static void decrypt(InputStream in, OutputStream out, char[] password, String algorithm) throws IOException, EncryptionException {
		DataInputStream header = new DataInputStream(in);
		// A stream shorter than 4 bytes, or shorter than the stated length, ends in EOFException.
		byte[] parameters = new byte[header.readInt()];
		header.readFully(parameters);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, algorithm, null, parameters);
		// Reads the rest as ciphertext; out is flushed but left open, unlike in encrypt.
		new CipherInputStream(in, cipher).transferTo(out);
		out.flush();
	}

	private static Cipher cipher(int mode, char[] password, String algorithm, PBEParameterSpec spec, byte[] encodedParameters) throws EncryptionException {
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			javax.crypto.SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
			// Encryption passes a fresh spec; decryption passes null and rebuilds the parameters
			// from the header bytes.
			if (spec != null) {
				cipher.init(mode, key, spec);
			} else {
				// The parameters are decoded under the given algorithm name, so decryption needs
				// the same algorithm that was used to encrypt.
				AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm);
				parameters.init(encodedParameters);
				cipher.init(mode, key, parameters);
			}
			return cipher;
		} catch (Exception e) {
			// Unknown algorithms, bad parameter bytes and key derivation errors all surface as
			// EncryptionException.
			throw new EncryptionException(e);
		}
	}
}
