// Stand-in for the maker's JDK X.500 name: parsing, encoding and the RFC 1779/2253 forms are done
// by the JDK's X500Principal; the RDNs are read through javax.naming.ldap.LdapName (index 0 is the
// last RDN of the string, as in the encoding order).
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

public class X500Name implements GeneralNameInterface {
	static final Map<String, String> KEYWORDS = Map.of("POSTALCODE", "2.5.4.17");
	static final Map<String, String> OIDS = Map.of("2.5.4.17", "POSTALCODE", "1.2.840.113549.1.9.1",
			"EMAILADDRESS", "2.5.4.5", "SERIALNUMBER");

	private final X500Principal principal;
	private final LdapName rdns;

	public X500Name(String dn) throws IOException {
		try {
			principal = new X500Principal(dn == null ? "" : dn, KEYWORDS); // null: the empty name, as the JDK's own X500Name
			rdns = new LdapName(getRFC2253Name());
		} catch (IllegalArgumentException | InvalidNameException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public X500Principal asX500Principal() {
		return principal;
	}

	public String getName() {
		return toString();
	}

	public String getCommonName() {
		for (int i = rdns.size() - 1; i >= 0; i--) {
			if (rdns.getRdn(i).getType().equalsIgnoreCase("CN")) {
				return rdns.getRdn(i).getValue().toString();
			}
		}
		return null;
	}

	public int size() {
		return rdns.size();
	}

	public RDN getRDN(int index) {
		return new RDN(rdns.getRdn(index));
	}

	public String getRFC1779Name() {
		return principal.getName(X500Principal.RFC1779, OIDS);
	}

	public String getRFC2253Name() {
		return principal.getName(X500Principal.RFC2253, OIDS);
	}

	public String getRFC2253CanonicalName() {
		return principal.getName(X500Principal.CANONICAL);
	}

	public int getType() {
		return org.bouncycastle.asn1.x509.GeneralName.directoryName;
	}

	public boolean equals(Object o) {
		return o instanceof X500Name && principal.equals(((X500Name) o).principal);
	}

	public int hashCode() {
		return principal.hashCode();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = rdns.size() - 1; i >= 0; i--) {
			sb.append(getRDN(i)).append(i > 0 ? ", " : "");
		}
		return sb.toString();
	}
}
