package com.ibm.tklm.common.exception;

/** No device of the given serial number; tokens: the serial number. */
public class DeviceNotFoundException extends KLMException {

	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException(Object[] tokens) {
		super("CTGKM0950E", tokens);
	}
}
