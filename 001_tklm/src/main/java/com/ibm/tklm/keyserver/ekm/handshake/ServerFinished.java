/*
 * Builds the server's finished message in one of two ways: new, from the crypto helper, EC key
 * pair and cipher suite, or parsed from a buffer at an offset. Both constructors hand all work to
 * CertificateMessage2.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * The server's finished message.
 */
class ServerFinished extends CertificateMessage2 {
	ServerFinished(CertificateCrypto crypto, ECPrivateKey privateKey, ECPublicKey publicKey, int cipherSuite,
			boolean server) {
		super(crypto, privateKey, publicKey, cipherSuite, server);
	}

	ServerFinished(CertificateCrypto crypto, byte[] data, int offset, ECPrivateKey privateKey, ECPublicKey publicKey,
			int cipherSuite) throws CryptoException {
		super(crypto, data, offset, privateKey, publicKey, cipherSuite);
	}

	ExpirationBlock getFinishedField() {
		// Fetches the field stored under the ExpirationBlock class and casts it to that type.
		return (ExpirationBlock) field(ExpirationBlock.class);
	}
}
