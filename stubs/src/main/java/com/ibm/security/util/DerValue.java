// Stand-in for the maker's JDK DER value class: one tag-length-value item; the encodings of its
// contents are read and written by BouncyCastle ASN.1 (see DerInputStream, DerOutputStream).
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DerValue {
	public static final byte tag_Integer = 0x02;
	public static final byte tag_Null = 0x05;
	public static final byte tag_Sequence = 0x30;
	public static final byte tag_Set = 0x31;
	public static final byte TAG_CONTEXT = (byte) 0x80;

	final byte tag;
	final byte[] value;
	final DerInputStream data;

	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		this.value = value.clone();
		this.data = new DerInputStream(this.value);
	}

	public DerValue(byte[] encoded) throws IOException {
		this(new DerInputStream(encoded).getDerValue());
	}

	/**
	 * Reads the whole stream and keeps its first value, while the public class reads only that
	 * value and leaves later data in the stream.
	 */
	public DerValue(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		in.transferTo(all);
		DerValue v = new DerValue(all.toByteArray());
		this.tag = v.tag;
		this.value = v.value;
		this.data = v.data;
	}

	private DerValue(DerValue v) {
		this(v.tag, v.value);
	}

	public static byte createTag(byte tagClass, boolean form, byte val) {
		return (byte) (tagClass | (form ? 0x20 : 0) | val);
	}

	public byte getTag() {
		return tag;
	}

	public DerInputStream getData() {
		return data;
	}

	public boolean getBoolean() throws IOException {
		return new DerInputStream(toByteArray()).getBoolean();
	}

	public byte[] toByteArray() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.write(tag, value);
		return out.toByteArray();
	}
}
