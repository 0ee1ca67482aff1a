package com.ibm.tklm.common.vobjects.kmip;

/**
 * The keys of an attribute value written as text ("KEY value, ...").
 */
public enum KMIPAttributeKeywords {
	VALUE, TYPE, MODE, PAD, HASH, ROLE, NAMESPACE, INFO, NAME, LINKED_OBJECT_ID
}
