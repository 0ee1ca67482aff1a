package com.ibm.tklm.keyserver.ekm.handshake;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A handshake message made of typed fields: its kind, then each field. A message read from a
 * peer keeps the bytes it was read from.
 */
abstract class FieldRecord extends AbstractRecord {
	protected Vector fields = new Vector();
	protected byte[] received;

	FieldRecord() {
	}

	FieldRecord(byte[] data, int offset) throws CryptoException {
		if (data == null || offset < 0 || offset >= data.length) {
			throw new CryptoException(getClass().getName(), (byte) 85, 99);
		}
		received = new byte[data.length - offset];
		System.arraycopy(data, offset, received, 0, received.length);
		kind = received[0];
	}

	void add(TypedField field) {
		fields.add(field);
	}

	public int getRecordSize() {
		try {
			return getEncodedBytes().length;
		} catch (Exception e) {
			return 0;
		}
	}

	public int getRecordCount() {
		return fields.size();
	}

	public byte[] getEncodedBytes() throws Exception {
		if (received != null) {
			return received;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(kind);
		for (int i = 0; i < fields.size(); i++) {
			out.write(((TypedField) fields.get(i)).encode());
		}
		return out.toByteArray();
	}

	public void validate() {
	}

	// the first field of the kind, or null
	TypedField field(Class kind) {
		for (int i = 0; i < fields.size(); i++) {
			if (kind.isInstance(fields.get(i))) {
				return (TypedField) fields.get(i);
			}
		}
		return null;
	}

	// all fields of the kind
	Object[] fields(Class kind, Object[] into) {
		java.util.Vector all = new java.util.Vector();
		for (int i = 0; i < fields.size(); i++) {
			if (kind.isInstance(fields.get(i))) {
				all.add(fields.get(i));
			}
		}
		return all.toArray(into);
	}
}
