// Stand-in for the maker's CMP revocation passphrase value (RFC 4210): the encrypted passphrase.
package com.ibm.security.cmp;

import java.io.IOException;

import com.ibm.security.crmf.EncryptedValue;

public class RevPassphraseInfoValue {
	private final EncryptedValue value;

	public RevPassphraseInfoValue(EncryptedValue value) throws IOException {
		this.value = value;
	}
}
