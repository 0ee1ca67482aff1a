package com.ibm.tklm.common.exception;

/** The lock could not be taken. */
public class KLMLockException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KLMLockException(String messageID) {
		super(messageID);
	}
}
