// Stand-in for the maker's JDK to-be-signed certificate fields: holds them by name until
// X509CertImpl hands them to BouncyCastle's certificate builder.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class X509CertInfo {
	public static final String VERSION = "version";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String ALGORITHM_ID = "algorithmID";
	public static final String ISSUER = "issuer";
	public static final String VALIDITY = "validity";
	public static final String SUBJECT = "subject";
	public static final String KEY = "key";
	public static final String EXTENSIONS = "extensions";

	final Map<String, Object> fields = new HashMap<String, Object>();

	public void set(String name, Object value) throws CertificateException, IOException {
		fields.put(name, value);
	}
}
