package com.ibm.tklm.common.exception;

/** The key algorithm does not fit the device type; tokens: the device type. */
public class InvalidAlgorithmTypeException extends KLMException {

	private static final long serialVersionUID = 1L;

	public InvalidAlgorithmTypeException(Object[] tokens) {
		super("CTGKM0951E", tokens);
	}
}
