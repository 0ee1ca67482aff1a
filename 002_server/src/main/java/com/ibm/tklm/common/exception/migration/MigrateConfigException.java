/*
 * Carries only a message id, passed unchanged to KLMException; there is no form that takes a cause
 * or tokens.
 */
package com.ibm.tklm.common.exception.migration;

import com.ibm.tklm.common.exception.KLMException;

/** Migration of the configuration failed. */
public class MigrateConfigException extends KLMException {

	private static final long serialVersionUID = 1L;

	public MigrateConfigException(String messageID) {
		super(messageID);
	}
}
