package com.ibm.tklm.common.exception;

/** A configuration value is missing, wrong or cannot be saved. */
public class KLMConfigException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KLMConfigException(String messageID) {
		super(messageID);
	}

	public KLMConfigException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KLMConfigException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}
}
