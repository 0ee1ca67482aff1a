package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A typed field of a handshake message.
 */
class SignatureEntry extends TypedField {
	byte getSignatureType() {
		return type;
	}

	byte[] getSignatureBytes() {
		return value;
	}

	void setSignature(byte[] signature) {
		this.value = signature;
	}
}
