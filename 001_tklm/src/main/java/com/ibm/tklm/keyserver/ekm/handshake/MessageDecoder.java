package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * What a finished handshake hands to the key record it establishes.
 */
interface MessageDecoder {
	KeyParams getCipherAttribute();

	KeyParams getAlgorithmAttribute();

	KeyParams getTypeAttribute();

	byte[] getFirstSeed();

	byte[] getSecondSeed();

	int getStatus();

	int getRevision();

	int getSize();

	byte[] getSalt();

	short getIvLength();

	short getKeyLength();

	short getTrailerLength();

	CertificateCrypto getCrypto();
}
