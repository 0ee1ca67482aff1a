/*
 * A template failure built the way KLMException builds its exceptions.
 */
package com.ibm.tklm.common.exception;

/** A template operation failed. */
public class KLMTemplateException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KLMTemplateException(String messageID) {
		super(messageID);
	}

	public KLMTemplateException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	/**
	 * A KLMException cause passes its id and tokens on; any other cause gives its localized
	 * message as the id.
	 */
	public KLMTemplateException(Throwable cause) {
		super(cause);
	}

	public KLMTemplateException(String messageID, Throwable cause) {
		super(messageID, cause);
	}
}
