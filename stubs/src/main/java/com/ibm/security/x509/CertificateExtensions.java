// Stand-in for the maker's JDK certificate extensions set: extensions by name, encoded as
// BouncyCastle's Extensions.
package com.ibm.security.x509;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Extensions;

import com.ibm.security.util.DerInputStream;

public class CertificateExtensions {
	final Map<String, Extension> map = new LinkedHashMap<String, Extension>();

	public CertificateExtensions() {
	}

	public CertificateExtensions(DerInputStream in) throws IOException {
		Extensions exts = Extensions.getInstance(in.getDerValue().toByteArray());
		for (ASN1ObjectIdentifier id : exts.getExtensionOIDs()) {
			org.bouncycastle.asn1.x509.Extension e = exts.getExtension(id);
			String oid = id.getId();
			map.put(oid, new Extension(AlgorithmId.oid(oid), e.isCritical(), e.getParsedValue()));
		}
	}

	public Enumeration<Object> getElements() {
		return Collections.enumeration(new ArrayList<Object>(map.values()));
	}

	public void set(String name, Object obj) throws IOException {
		if (!(obj instanceof Extension)) {
			throw new IOException("Unknown extension type.");
		}
		map.put(name.substring(name.lastIndexOf('.') + 1), (Extension) obj);
	}

	Extensions toBC() throws IOException {
		org.bouncycastle.asn1.x509.Extension[] out = new org.bouncycastle.asn1.x509.Extension[map.size()];
		int i = 0;
		for (Extension e : map.values()) {
			out[i++] = e.toBC();
		}
		return new Extensions(out);
	}

	public void encode(OutputStream out, boolean isCertReq) throws CertificateException, IOException {
		// An empty set writes no bytes here, while the public class still writes an empty
		// SEQUENCE, wrapped in [3] when isCertReq is false.
		if (map.isEmpty()) {
			return;
		}
		out.write((isCertReq ? toBC() : new DERTaggedObject(true, 3, toBC())).getEncoded("DER"));
	}
}
