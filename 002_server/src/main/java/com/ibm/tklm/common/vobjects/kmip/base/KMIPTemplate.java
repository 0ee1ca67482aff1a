package com.ibm.tklm.common.vobjects.kmip.base;

import java.util.Map;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;

/**
 * A KMIP template: a named set of attributes.
 */
public class KMIPTemplate extends KMIPObject {
	private int version;

	public Map<String, Attribute> getAttributeMap() {
		return super.getAttributeMap();
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
