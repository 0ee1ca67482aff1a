/*
 * Keeps, for a named user-interface template, one AttributeDefinition per field name, each holding
 * whether the field is enabled and visible and its default value.
 */
package com.ibm.tklm.common.vobjects;

import java.util.HashMap;
import java.util.Map;

/**
 * A template of the user interface: for each field whether it is enabled and visible, and its
 * default.
 */
public class KLMUITemplate extends KLMTemplate {
	private String name;
	private Map<String, AttributeDefinition> attributeDefinitions = new HashMap<String, AttributeDefinition>();

	public void setName(String name) {
		this.name = name;
	}

	public AttributeDefinition getAttributeDefinition(String name) {
		return attributeDefinitions.get(name);
	}

	public void setAttributeDefinition(AttributeDefinition attributeDefinition) {
		// Keyed by the name set on the definition, so a second definition with the same name
		// replaces the first, and one whose name was never set is stored under the null key, which
		// HashMap allows.
		attributeDefinitions.put(attributeDefinition.name, attributeDefinition);
	}

	public static class AttributeDefinition {
		private String name;
		private Boolean isEnabled;
		private Boolean isVisible;
		private String defaultValue;

		public void setName(String name) {
			this.name = name;
		}

		public void setIsEnabled(Boolean isEnabled) {
			this.isEnabled = isEnabled;
		}

		public void setIsVisible(Boolean isVisible) {
			this.isVisible = isVisible;
		}

		public void setDefault(String defaultValue) {
			this.defaultValue = defaultValue;
		}
	}
}
