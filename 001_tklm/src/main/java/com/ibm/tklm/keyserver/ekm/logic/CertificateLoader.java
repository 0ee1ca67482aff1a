/*
 * Turns each byte array in contents into an X509Certificate with a CertificateFactory and appends
 * it to the static certificates list. The list is shared by all instances. Building an instance
 * runs loadCertificates, and getCertificate then returns the first entry. Each call to
 * loadCertificates parses every entry again and appends it, so the list grows with every
 * construction.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertificateLoader {

	/**
	 * One encoded certificate per entry; the certificates list takes them in this order.
	 */
	private static final byte[][] contents = {

	};

	/**
	 * Index 1 is passed as the certificate type and index 0 as the provider name to
	 * CertificateFactory.getInstance.
	 */
	private static final String[] strings = {
		unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
	};

	private static String className = unmaskString(unmaskChars(""));

	private static ArrayList certificates = new ArrayList();

	/**
	 * Any exception from loading is printed and swallowed, so construction still succeeds and the
	 * list may be empty or only partly filled.
	 */
	public CertificateLoader() throws KLMException {
		try {
			loadCertificates();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadCertificates() throws IOException, CertificateException {

		CertificateFactory factory;
		
		try {
			// If the named provider is not installed, the factory is looked up again by type
			// alone, using whatever provider supplies it.
			factory = CertificateFactory.getInstance(strings[1], strings[0]);
		} catch (NoSuchProviderException e) {
			factory = CertificateFactory.getInstance(strings[1]);
		}
		
		X509Certificate certificate = null;
		ByteArrayInputStream inStream = null;

		for (int i = 0; i < contents.length; i++) {

			inStream = new ByteArrayInputStream(contents[i]);
			certificate = (X509Certificate) factory.generateCertificate(inStream);
			certificates.add(certificate);
			inStream.close();
		}
	}

	X509Certificate getCertificate() {
		// If no certificate was loaded, get(0) throws IndexOutOfBoundsException.
		return (X509Certificate) certificates.get(0);
	}

	public static void main(String[] args) throws Exception {
		CertificateLoader loader = new CertificateLoader();
		loader.getCertificate();
	}

	// First masking stage: a one-char value has its char flipped; an empty value never returns.
	private static char[] unmaskChars(String stringVal) {
		char[] charValue = stringVal.toCharArray();
		int length;
		do {
			length = charValue.length;
			if (length >= 2) {
				return charValue;
			}
		} while (length == 0);
		charValue[0] ^= 0x2d;
		return charValue;
	}

	// Second masking stage: XOR each char with a mask chosen by its position modulo five.
	private static String unmaskString(char[] unmaskedChars) {
		int arrayLength = unmaskedChars.length;
		int cryptoBlock = 0;
		boolean checkEnd = arrayLength > 1;
		// checkEnd starts false for arrays shorter than two, so index 0 is processed before the
		// first end test. Masks repeat every five positions, so position 5 gets 19 again and
		// position 6 gets 52.
		while (true) {
			if (checkEnd && arrayLength <= cryptoBlock) {
				return new String(unmaskedChars).intern();
			}
			int maskIndex;
			switch (cryptoBlock % 5) {
			case 0:
				maskIndex = 19;
				break;
			case 1:
				maskIndex = 52;
				break;
			case 2:
				maskIndex = 37;
				break;
			case 3:
				maskIndex = 4;
				break;
			default:
				maskIndex = 45;
				break;
			}
			unmaskedChars[cryptoBlock] = (char) (unmaskedChars[cryptoBlock] ^ maskIndex);
			cryptoBlock++;
			checkEnd = true;
		}
	}

}
