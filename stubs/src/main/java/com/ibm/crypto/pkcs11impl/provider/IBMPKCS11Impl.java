// Stand-in for the maker's PKCS#11 provider "IBMPKCS11Impl": this machine has no PKCS#11 device,
// so the provider offers no services and the PKCS11IMPLKS key store stays unavailable.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Provider;

public final class IBMPKCS11Impl extends Provider {
	private static final long serialVersionUID = 1L;

	public IBMPKCS11Impl() {
		super("IBMPKCS11Impl", "17", "IBMPKCS11Impl stand-in without a PKCS#11 device");
	}
}
