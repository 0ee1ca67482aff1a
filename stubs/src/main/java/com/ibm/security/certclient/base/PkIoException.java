// Stand-in for the maker's certificate-client I/O exception: wraps the cause as an IOException.
package com.ibm.security.certclient.base;

import java.io.IOException;

public class PkIoException extends IOException {
	private static final long serialVersionUID = 1L;

	public PkIoException(Throwable cause) {
		super(cause);
	}
}
