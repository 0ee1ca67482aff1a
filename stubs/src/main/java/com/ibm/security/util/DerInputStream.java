// Stand-in for the maker's JDK DER reader: walks tag-length-value items of a byte array and hands
// the decoding of each item to BouncyCastle ASN.1.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1GeneralString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1UTCTime;

public class DerInputStream {
	private final byte[] buf;
	private int pos;
	private final int end;

	public DerInputStream(byte[] data) {
		this(data, 0, data.length);
	}

	public DerInputStream(byte[] data, int offset, int len) {
		this.buf = data;
		this.pos = offset;
		this.end = offset + len;
	}

	public int peekByte() throws IOException {
		if (pos >= end) {
			throw new IOException("out of data");
		}
		return buf[pos];
	}

	public int available() {
		return end - pos;
	}

	public DerValue getDerValue() throws IOException {
		int p = pos;
		byte tag = (byte) peekByte();
		p++;
		if (p >= end) {
			throw new IOException("no length");
		}
		int len = buf[p++] & 0xff;
		if (len > 0x80) {
			int n = len & 0x7f;
			if (n > 4 || p + n > end) {
				throw new IOException("bad length");
			}
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (buf[p++] & 0xff);
			}
		} else if (len == 0x80) {
			// This stub rejects indefinite-length items and lengths written in more than four
			// length bytes.
			throw new IOException("indefinite length");
		}
		if (len < 0 || p + len > end) {
			throw new IOException("short data");
		}
		byte[] v = new byte[len];
		System.arraycopy(buf, p, v, 0, len);
		pos = p + len;
		return new DerValue(tag, v);
	}

	byte[] next() throws IOException {
		return getDerValue().toByteArray();
	}

	public byte[] getOctetString() throws IOException {
		return ASN1OctetString.getInstance(next()).getOctets();
	}

	public String getGeneralString() throws IOException {
		return ASN1GeneralString.getInstance(next()).getString();
	}

	public BigInteger getBigInteger() throws IOException {
		return ASN1Integer.getInstance(next()).getValue();
	}

	public boolean getBoolean() throws IOException {
		return ASN1Boolean.getInstance(next()).isTrue();
	}

	public void getNull() throws IOException {
		ASN1Null.getInstance(next());
	}

	public Date getUTCTime() throws IOException {
		try {
			return ASN1UTCTime.getInstance(next()).getAdjustedDate();
		} catch (java.text.ParseException e) {
			throw new IOException(e);
		}
	}

	public DerValue[] getSet(int startLen) throws IOException {
		DerValue set = getDerValue();
		if (set.getTag() != DerValue.tag_Set) {
			throw new IOException("not a SET");
		}
		// startLen only sets the list's initial capacity. The number of items comes from the
		// contents of the SET.
		List<DerValue> items = new ArrayList<DerValue>(startLen);
		while (set.getData().available() > 0) {
			items.add(set.getData().getDerValue());
		}
		return items.toArray(new DerValue[0]);
	}
}
