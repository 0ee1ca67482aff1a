package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A failure of the key handshake, with the reason code the reply carries.
 */
public class CryptoException extends Exception {
	private final byte reason;
	private final int code;

	public CryptoException(String message, String className, String methodName, byte reason) {
		super(message + " " + className + "." + methodName);
		this.reason = reason;
		this.code = 0;
	}

	public CryptoException(String message, byte reason, int code) {
		super(message);
		this.reason = reason;
		this.code = code;
	}

	// the reason code
	public byte getReason() {
		return reason;
	}

	// the state or minor code given with it
	public int getCode() {
		return code;
	}
}
