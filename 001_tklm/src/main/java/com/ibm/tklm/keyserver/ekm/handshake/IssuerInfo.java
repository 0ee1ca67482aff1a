package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The encoded issuer name a client finished message carries.
 */
class IssuerInfo extends TypedField {
	byte[] getValue() {
		return value;
	}
}
