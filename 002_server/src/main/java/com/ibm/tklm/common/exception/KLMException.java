package com.ibm.tklm.common.exception;

import java.util.Locale;
import java.util.MissingResourceException;

import com.ibm.tklm.common.nls.PropertyResource;

/**
 * Base of the checked exceptions: carries a message id of the bundle and its parameters; text that is no
 * id of the bundle is shown as it is.
 */
public class KLMException extends Exception {

	private static final long serialVersionUID = 1L;

	private String messageID;
	private Object[] tokens;
	private int minor;

	public KLMException() {
		super();
	}

	public KLMException(String messageID) {
		super(messageID);
		this.messageID = messageID;
	}

	public KLMException(String messageID, Object... tokens) {
		this(messageID);
		this.tokens = tokens;
	}

	public KLMException(Throwable cause) {
		super(cause);
		if (cause instanceof KLMException) {
			messageID = ((KLMException) cause).getMessageID();
			tokens = ((KLMException) cause).getTokens();
		} else if (cause != null) {
			messageID = cause.getLocalizedMessage();
		}
	}

	public KLMException(String messageID, Throwable cause) {
		super(messageID, cause);
		this.messageID = messageID;
	}

	public KLMException(String messageID, Object[] tokens, Throwable cause) {
		this(messageID, cause);
		this.tokens = tokens;
	}

	/** Key server form: major and minor code of the protocol failure; callers read the minor code. */
	public KLMException(int major, int minor, String messageID) {
		this(messageID);
		this.minor = minor;
	}

	public KLMException(int major, int minor, String messageID, Object[] tokens) {
		this(major, minor, messageID);
		this.tokens = tokens;
	}

	public String getMessageID() {
		return messageID;
	}

	public Object[] getTokens() {
		return tokens;
	}

	public int getMinor() {
		return minor;
	}

	public String getMessage() {
		return getMessage(Locale.getDefault());
	}

	public String getLocalizedMessage() {
		return getMessage();
	}

	public String getMessage(Locale locale) {
		if (messageID == null) {
			return super.getMessage();
		}
		try {
			return new PropertyResource(locale, "com.ibm.tklm.messages.").getFormattedString(messageID, getTokens());
		} catch (MissingResourceException e) {
			return messageID;
		}
	}
}
