/*
 * Carries only a message id, passed unchanged to KLMException, so no underlying cause is attached.
 */
package com.ibm.tklm.common.exception.migration;

import com.ibm.tklm.common.exception.KLMException;

/** Migration of a hardware keystore failed. */
public class MigrateHWKeystoreException extends KLMException {

	private static final long serialVersionUID = 1L;

	public MigrateHWKeystoreException(String messageID) {
		super(messageID);
	}
}
