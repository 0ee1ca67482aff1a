/*
 * Builds the TklmTemplate value object for TemplateMetaDataEntity.create, through one lazily
 * created shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

class TemplateMetaDataFactory {

    private static TemplateMetaDataFactory factory = null;

    public static TemplateMetaDataFactory getInstance() {
	if (factory == null) {
	    factory = new TemplateMetaDataFactory();
	}

	return factory;
    }

    TklmTemplate create(KLMTemplate template) {
	return new TklmTemplate();
    }
}
