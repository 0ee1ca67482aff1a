package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A field of a handshake message: a type byte and its value bytes.
 */
class TypedField {
	protected byte type;
	protected byte[] value;

	// sets the type
	void setType(byte type) {
		this.type = type;
	}

	// sets the value
	void setValue(byte[] value) {
		this.value = value;
	}

	// the type
	byte getType() {
		return type;
	}

	// the value
	byte[] getBytes() {
		return value;
	}

	byte[] encode() {
		byte[] data = value == null ? new byte[0] : value;
		byte[] out = new byte[3 + data.length];
		out[0] = type;
		out[1] = (byte) (data.length >> 8);
		out[2] = (byte) data.length;
		System.arraycopy(data, 0, out, 3, data.length);
		return out;
	}

	void setData(byte[] value) {
		this.value = value;
	}

	int getCode() {
		return type;
	}
}
