/*
 * Declares KLMTemplate operations: generating a template from attribute strings, updating and
 * deleting one by name, and searching by an attribute string. It also fetches templates by name,
 * by application name and type, or all those for an application. Every method declares
 * KLMTemplateException.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.vobjects.KLMTemplate;

import java.util.Collection;

/*
 * Key and certificate templates.
 */
public abstract class TemplateServiceSpi {
	public abstract KLMTemplate generateTemplate(Collection<String> attributes) throws KLMTemplateException;
	/**
	 * updateTemplate and deleteTemplate report their outcome as a boolean.
	 */
	public abstract boolean updateTemplate(String templateName, KLMTemplate template) throws KLMTemplateException;
	public abstract boolean deleteTemplate(String templateName) throws KLMTemplateException;
	public abstract Collection<KLMTemplate> searchTemplates(String attributes) throws KLMTemplateException;
	public abstract KLMTemplate getTemplate(String templateName) throws KLMTemplateException;
	public abstract KLMTemplate getTemplate(String applicationName, String templateType) throws KLMTemplateException;
	public abstract Collection<KLMTemplate> getTemplates(String applicationName) throws KLMTemplateException;
}
