package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The opening message of a client, with the lists it offers.
 */
class ClientHello extends FieldRecord {
	private MessageBuilder offered = new MessageBuilder();

	ClientHello(MessageBuilder offered) {
		this.offered = offered;
	}

	ClientHello(byte[] data, int offset) throws CryptoException {
		super(data, offset);
	}

	// the offered lists
	MessageBuilder getOffered() {
		return offered;
	}
}
