// Stand-in for the maker's PKCS#11 key type: a key held in a PKCS#11 token (never made here, as
// the IBMPKCS11Impl stand-in has no device).
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Key;

import javax.security.auth.Destroyable;

public interface PKCS11Key extends Key {
	boolean getToken();

	Destroyable getObject();
}
