package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A typed field of a handshake message.
 */
class CertificateEntry extends TypedField {
	byte getEntryType() {
		return type;
	}

	byte[] getEntryBytes() {
		return value;
	}
}
