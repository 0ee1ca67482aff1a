// Stand-in for the maker's DN normaliser: the RFC 2253 form of a DN, by the JDK's X500Principal
// (through X500Name); null or empty stays as given.
package com.ibm.security.certclient.util;

import java.io.IOException;

import com.ibm.security.x509.X500Name;

public class PkNormalize {
	public String normalize(String dn) throws IOException {
		return dn == null || dn.length() == 0 ? dn : new X500Name(dn).getRFC2253Name();
	}
}
