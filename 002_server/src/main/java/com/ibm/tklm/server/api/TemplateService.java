/*
 * Passes each template operation (generate, update, delete, search and lookup) straight to the
 * provider given at construction, adding no checks or caching, so results, nulls and KLMExceptions
 * come from the provider unchanged.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;

import java.util.Collection;

public class TemplateService implements KLMService {

    
    /**
     * Set only by the constructor and never reassigned; if it is null, every method fails with a
     * NullPointerException.
     */
    private TemplateServiceSpi spi;
    /**
     * package private constructor
     * 
     * @param spi the provider that performs the template operations
     */
    TemplateService(TemplateServiceSpi spi) {
        this.spi = spi;
    }


	public KLMTemplate generateTemplate(Collection<String> attrSet) throws KLMException{
		return spi.generateTemplate(attrSet);
	}

	public boolean updateTemplate(String dn, KLMTemplate klmTemplate) throws KLMException{
		return spi.updateTemplate(dn, klmTemplate);
	}

	public boolean deleteTemplate(String dn) throws KLMException{
		return spi.deleteTemplate(dn);
	}

	public Collection<KLMTemplate> searchTemplates(String searchAttrs) throws KLMException{
		return spi.searchTemplates(searchAttrs);
	}

	public KLMTemplate getTemplate(String certId) throws KLMException{
		return spi.getTemplate(certId);
	}

	/**
	 * Narrows the single-argument lookup by also matching the template name.
	 */
	public KLMTemplate getTemplate(String certId, String name) throws KLMException{
		return spi.getTemplate(certId, name);
	}

	public Collection<KLMTemplate> getTemplates(String certId) throws KLMException{
		return spi.getTemplates(certId);
	}

}
