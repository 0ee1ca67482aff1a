package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The protocol version: its length byte and value bytes.
 */
class ProtocolVersion extends TypedField {
	// sets the length byte
	void setLengthByte(byte length) {
		setType(length);
	}

	void setLength(short length) {
		setType((byte) length);
	}

	short getLength() {
		return type;
	}

	byte[] getValue() {
		return value;
	}
}
