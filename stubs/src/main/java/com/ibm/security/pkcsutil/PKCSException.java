// Stand-in for the maker's PKCS exception: a PKCS structure could not be built or read.
package com.ibm.security.pkcsutil;

public class PKCSException extends Exception {
	private static final long serialVersionUID = 1L;

	public PKCSException(String message, Throwable cause) {
		super(message, cause);
	}
}
