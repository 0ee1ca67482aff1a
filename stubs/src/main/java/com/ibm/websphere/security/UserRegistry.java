/*
 * Stand-in for the host's user registry (JNDI "UserRegistry"): the users file <tklm.root>/config/users.properties,
 * one line a user: name=salt:hash:group,group... with salt and hash in Base64 and the hash
 * PBKDF2WithHmacSHA256 (10000 rounds, 256 bits) of the UTF-8 password. Read on every call. The sign-in
 * (LocalServiceProvider) and the authorization table (ConfigService) read it through here.
 */
package com.ibm.websphere.security;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserRegistry {

	/**
	 * The groups of a user; empty for an unknown user.
	 */
	public List getGroupsForUser(String userName) throws IOException {
		List<String> fields = readUsers().get(userName);
		return fields == null ? new ArrayList() : new ArrayList(fields.subList(2, fields.size()));
	}

	/**
	 * Each user with its fields: salt, hash, then its groups.
	 */
	public static Map<String, List<String>> readUsers() throws IOException {
		Properties users = new Properties();
		try (Reader reader = new FileReader(new File(System.getProperty("tklm.root"), "config/users.properties"), StandardCharsets.UTF_8)) {
			users.load(reader);
		}
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (String user : users.stringPropertyNames()) {
			result.put(user, Arrays.asList(users.getProperty(user).trim().split("\\s*[:,]\\s*")));
		}
		return result;
	}

	public static boolean checkPassword(String userName, byte[] password) throws IOException, GeneralSecurityException {
		List<String> fields = readUsers().get(userName);
		if (fields == null) {
			return false;
		}
		PBEKeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), Base64.getDecoder().decode(fields.get(0)), 10000, 256);
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return MessageDigest.isEqual(hash, Base64.getDecoder().decode(fields.get(1)));
	}
}
