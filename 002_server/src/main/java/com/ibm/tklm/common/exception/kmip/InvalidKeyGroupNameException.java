/*
 * KMIP failure raised with a message id only, which is passed to KMIPException.
 */
package com.ibm.tklm.common.exception.kmip;

public class InvalidKeyGroupNameException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public InvalidKeyGroupNameException(String messageID) {
		super(messageID);
	}
}
