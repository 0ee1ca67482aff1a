// Stand-in for the maker's CMP InfoTypeAndValue (RFC 4210): type id-it-revPassphrase and its value.
package com.ibm.security.cmp;

import java.io.IOException;

public class InfoTypeAndValue {
	private final String infoType = "1.3.6.1.5.5.7.4.12";
	private final RevPassphraseInfoValue infoValue;

	public InfoTypeAndValue(RevPassphraseInfoValue infoValue) throws IOException {
		this.infoValue = infoValue;
	}
}
