package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * Base of the padded key blobs: the block and pad sizes a subclass sets, encoded as its header.
 */
public class AbstractBlob {
	protected int blockSize;
	protected int padSize;

	protected byte[] getEncoded() throws Exception {
		return new byte[] { (byte) blockSize, (byte) padSize };
	}
}
