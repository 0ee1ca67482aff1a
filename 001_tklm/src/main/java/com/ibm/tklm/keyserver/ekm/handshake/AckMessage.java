package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A handshake message without fields: sent by a server, read by a client.
 */
class AckMessage extends FieldRecord {
	AckMessage(boolean server) {
	}

	AckMessage(byte[] data, int offset) throws CryptoException {
		super(data, offset);
	}
}
