package com.ibm.tklm.common.exception;

/** No template of the given name. */
public class TemplateNotFoundException extends KLMTemplateException {

	private static final long serialVersionUID = 1L;

	public TemplateNotFoundException(String messageID) {
		super(messageID);
	}
}
