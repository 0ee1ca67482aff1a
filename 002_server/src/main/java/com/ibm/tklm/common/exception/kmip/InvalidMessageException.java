/*
 * KMIP failure with only the implicit constructor, which calls KMIPException's no-argument one.
 */
package com.ibm.tklm.common.exception.kmip;

public class InvalidMessageException extends KMIPException {

	private static final long serialVersionUID = 1L;
}
