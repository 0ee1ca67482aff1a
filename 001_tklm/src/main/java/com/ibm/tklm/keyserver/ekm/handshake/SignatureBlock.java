package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A typed field of a handshake message.
 */
class SignatureBlock extends TypedField {
	byte[] getHashValue() {
		return value;
	}
}
