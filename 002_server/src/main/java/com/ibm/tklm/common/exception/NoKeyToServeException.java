package com.ibm.tklm.common.exception;

/** The key server has no key it may serve the device. */
public class NoKeyToServeException extends KLMException {

	private static final long serialVersionUID = 1L;

	public NoKeyToServeException(String messageID) {
		super(messageID);
	}
}
