package com.ibm.tklm.common.vobjects.kmip.enums;

/**
 * KMIP Revocation Reason Code: the position is the KMIP value.
 */
public enum ReasonCodeType {
	UNUSED, UNSPECIFIED, KEY_COMPROMISE, CA_COMPROMISE, AFFILIATION_CHANGED, SUPERSEDED, CESSATION_OF_OPERATION, PRIVILEGE_WITHDRAWN
}
