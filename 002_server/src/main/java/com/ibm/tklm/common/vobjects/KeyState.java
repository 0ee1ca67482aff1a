package com.ibm.tklm.common.vobjects;

/**
 * Key and certificate states, numbered as the KMIP states (LIMITED_ACTIVE is KMIP Deactivated).
 */
public class KeyState {
	public static final int UNKNOWN = 0;
	public static final int PREACTIVE = 1;
	public static final int ACTIVE = 2;
	public static final int LIMITED_ACTIVE = 3;
	public static final int COMPROMISED = 4;
	public static final int DESTROYED = 5;
	public static final int DESTROYED_COMPROMISED = 6;
}
