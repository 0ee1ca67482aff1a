/*
 * A resource named in audit lines, printed as type:name followed by its attributes in insertion
 * order, for example key:k1 {state=active}.
 */
package com.ibm.tklm.common.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/** The resource of an audited operation: its name and type. */
public class ResourceInfo {

	private final String name;
	private final String type;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public ResourceInfo(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public void setAttribute(String attributeName, String value) {
		// A repeated name replaces the value but keeps its first position.
		attributes.put(attributeName, value);
	}

	public String toString() {
		return type + ":" + name + (attributes.isEmpty() ? "" : " " + attributes);
	}
}
