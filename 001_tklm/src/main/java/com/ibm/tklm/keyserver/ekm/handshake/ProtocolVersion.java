package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The protocol version: its length byte and value bytes.
 */
class ProtocolVersion extends TypedField {
	// sets the length byte
	void a(byte length) {
		b(length);
	}

	void setLength(short length) {
		b((byte) length);
	}

	short getLength() {
		return type;
	}

	byte[] getValue() {
		return value;
	}
}
