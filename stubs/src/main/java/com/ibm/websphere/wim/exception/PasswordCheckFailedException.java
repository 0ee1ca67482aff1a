/*
 * Stand-in for the host's exception of a failed sign-in (unknown user or wrong password), thrown by
 * LocalServiceProvider.login.
 */
package com.ibm.websphere.wim.exception;

public class PasswordCheckFailedException extends Exception {

	public PasswordCheckFailedException(String message) {
		super(message);
	}
}
