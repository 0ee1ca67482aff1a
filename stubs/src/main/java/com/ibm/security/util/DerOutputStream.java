// Stand-in for the maker's JDK DER writer: a byte stream whose put* methods append the DER
// encodings made by BouncyCastle ASN.1.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;

public class DerOutputStream extends ByteArrayOutputStream {

	private void put(ASN1Encodable item) throws IOException {
		write(item.toASN1Primitive().getEncoded("DER"));
	}

	public void putInteger(int i) throws IOException {
		put(new ASN1Integer(i));
	}

	public void putBoolean(boolean b) throws IOException {
		put(ASN1Boolean.getInstance(b));
	}

	public void putNull() throws IOException {
		put(DERNull.INSTANCE);
	}

	public void putOctetString(byte[] b) throws IOException {
		put(new DEROctetString(b));
	}

	public void putGeneralString(String s) throws IOException {
		put(new DERGeneralString(s));
	}

	public void putIA5String(String s) throws IOException {
		put(new DERIA5String(s));
	}

	public void putUTCTime(Date d) throws IOException {
		put(new DERUTCTime(d));
	}

	public void putOID(ObjectIdentifier oid) throws IOException {
		put(oid.oid);
	}

	public void putSequence(DerValue[] seq) throws IOException {
		DerOutputStream body = new DerOutputStream();
		for (DerValue v : seq) {
			body.write(v.toByteArray());
		}
		write(DerValue.tag_Sequence, body);
	}

	public void write(byte tag, DerOutputStream out) throws IOException {
		write(tag, out.toByteArray());
	}

	public void write(byte tag, byte[] contents) throws IOException {
		write(tag);
		int len = contents.length;
		if (len < 0x80) {
			write(len);
		} else {
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				write(len >>> (8 * i));
			}
		}
		write(contents);
	}
}
