/*
 * KMIP failure without constructors of its own; it is created with no message.
 */
package com.ibm.tklm.common.exception.kmip;

public class ObjectArchivedException extends KMIPException {

	private static final long serialVersionUID = 1L;
}
