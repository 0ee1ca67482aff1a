package com.ibm.tklm.common.exception;

/** The backup ran but its record could not be updated. */
public class CannotUpdateLastBackupInfoException extends KLMException {

	private static final long serialVersionUID = 1L;
}
