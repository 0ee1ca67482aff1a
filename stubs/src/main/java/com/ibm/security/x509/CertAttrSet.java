// Stand-in for the maker's JDK certificate attribute set: the extensions known by name.
package com.ibm.security.x509;

public interface CertAttrSet {
	String getName();
}
