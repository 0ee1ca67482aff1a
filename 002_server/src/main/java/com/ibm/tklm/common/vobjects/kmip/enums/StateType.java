package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP State: the position is the KMIP value.
 */
public enum StateType {
	UNUSED, PRE_ACTIVE, ACTIVE, DEACTIVATED, COMPROMISED, DESTROYED, DESTROYED_COMPROMISED
}
