// Stand-in for the maker's certificate-client rejection: a request refused for the given reason.
package com.ibm.security.certclient.base;

public class PkRejectionException extends PkException {
	private static final long serialVersionUID = 1L;

	public PkRejectionException(String message) {
		super(message);
	}

	public PkRejectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
