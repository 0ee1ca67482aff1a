package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A 12-byte record of the kind its type byte names, as KeyRecord parses it.
 */
public class HashField extends KeyRecord {
	public HashField(byte[] data) throws Exception {
		super(data);
	}
}
