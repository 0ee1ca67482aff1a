package com.ibm.tklm.common.vobjects;

public class KLMUITemplate extends KLMTemplate {
	private String name;
	private String applicationName;
	private AttributeDefinition attributeDefinition;
	public void setName(String name) {
		this.name = name;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public AttributeDefinition getAttributeDefinition(String p0) {
		return null;
	}
	public void setAttributeDefinition(AttributeDefinition attributeDefinition) {
		this.attributeDefinition = attributeDefinition;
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
