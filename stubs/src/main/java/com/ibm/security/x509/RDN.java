// Stand-in for the maker's JDK relative distinguished name: wraps javax.naming.ldap.Rdn; the
// RFC forms come from the JDK's X500Principal.
package com.ibm.security.x509;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class RDN {
	private final Rdn rdn;

	RDN(Rdn rdn) {
		this.rdn = rdn;
	}

	public String toRFC1779String() {
		return new X500Principal(rdn.toString(), X500Name.KEYWORDS).getName(X500Principal.RFC1779, X500Name.OIDS);
	}

	public String toRFC2253String() {
		return toRFC2253String(false);
	}

	public String toRFC2253String(boolean canonical) {
		X500Principal p = new X500Principal(rdn.toString(), X500Name.KEYWORDS);
		return canonical ? p.getName(X500Principal.CANONICAL) : p.getName(X500Principal.RFC2253, X500Name.OIDS);
	}

	public String toString() {
		return rdn.toString();
	}
}
