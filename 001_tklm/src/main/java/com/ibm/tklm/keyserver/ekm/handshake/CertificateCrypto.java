/*
 * Declares the certificate, key and cryptographic operations a handshake session relies on, plus
 * the connect and response timeouts it applies; HandshakeContext holds one instance and returns it
 * from getCrypto.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

import javax.crypto.SecretKey;

/**
 * The certificate and crypto services a protocol session uses (implemented by
 * spike/CertificateCryptoProvider).
 */
public interface CertificateCrypto {
	int getConnectTimeout();

	int getResponseTimeout();

	/**
	 * Certificate checks report an int result rather than throwing.
	 */
	int checkCertificate(Certificate certificate);

	int checkCertificateChain(Certificate[] certChain);

	/**
	 * Converts raw encoded certificates, one byte array each, into Certificate objects, and is
	 * declared to throw when that fails.
	 */
	Certificate[] getCertificateChain(byte[][] certChain) throws Exception;

	ArrayList getCertificateAuthorities() throws Exception;

	byte[] encrypt(String nature, byte[] src, byte[] stream, byte[] key, byte[] mac, byte[] tag) throws Exception;

	byte[] decrypt(String nature, byte[] src, byte[] stream, byte[] key, byte[] mac, byte[] tag) throws Exception;

	byte[] hmac(String nature, byte[] src, byte[] key, int offset, int macLength) throws Exception;

	byte[] sign(String nature, byte[] src, Certificate cert) throws Exception;

	boolean verifySignature(String nature, byte[] sig, byte[] src, PublicKey key) throws Exception;

	SecretKey createSecretKey(byte[] aliasKey, String keyGenName) throws Exception;

	boolean verifyIssuer(byte encodingMethod, byte[] digestedByte, Certificate cert) throws Exception;
}
