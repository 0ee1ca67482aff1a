// Stand-in for the maker's certificate-client exception: a message key and an optional cause.
package com.ibm.security.certclient.base;

public class PkException extends Exception {
	private static final long serialVersionUID = 1L;

	public PkException(String message) {
		super(message);
	}

	public PkException(Throwable cause) {
		super(cause);
	}

	public PkException(String message, Throwable cause) {
		super(message, cause);
	}
}
