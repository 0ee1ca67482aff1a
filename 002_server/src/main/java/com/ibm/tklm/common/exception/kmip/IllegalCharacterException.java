/*
 * KMIP failure whose only constructor is the implicit no-argument one.
 */
package com.ibm.tklm.common.exception.kmip;

public class IllegalCharacterException extends KMIPException {

	private static final long serialVersionUID = 1L;
}
