/*
 * Value object for one stored template: its text, type, application name, id, name and version.
 * Text, type, application name and name can be read back, while the id and version are only set.
 */
package com.ibm.tklm.server.db.vobjects;

public class TklmTemplate {
	private String template;
	private String templateType;
	private String applicationName;
	private String templateId;
	private String templateName;
	/**
	 * An int, so it is 0 until setVersion is called.
	 */
	private int version;
	public String getTemplateType() {
		return templateType;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public String getTemplateName() {
		return templateName;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
