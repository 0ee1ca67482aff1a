package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A handshake message without fields: sent by a server, read by a client.
 */
class HelloMessage extends FieldRecord {
	HelloMessage(boolean server) {
	}

	HelloMessage(byte[] data, int offset) throws CryptoException {
		super(data, offset);
	}
}
