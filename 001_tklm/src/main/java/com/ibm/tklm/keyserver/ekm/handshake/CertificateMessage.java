package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A handshake message without fields: sent by a server, read by a client.
 */
class CertificateMessage extends FieldRecord {
	CertificateMessage(boolean server) {
	}

	CertificateMessage(byte[] data, int offset) throws CryptoException {
		super(data, offset);
	}
}
