package com.ibm.tklm.mbeanclient;

/** Key states, numbered as KMIP numbers them. */
public class KLMConstants {

	public static final int KeyState_PREACTIVE = 1;
	public static final int KeyState_COMPROMISED = 4;
}
